package no.melmeren.apps.jtr.oppdrag.sync;

/**
 * Sets the user online or offline for the current tenant. Nothing changes on the device: the new
 * status comes back in the user capabilities of the next sync.
 */
public class ChangeUserStatusMutation extends Mutation {

    public boolean online;
    /**
     * Milliseconds since the epoch when the user made the change.
     */
    public long time;

    public ChangeUserStatusMutation(boolean online, long time) {
        this.online = online;
        this.time = time;
    }
}
