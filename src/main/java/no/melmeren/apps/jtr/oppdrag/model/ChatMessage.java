package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.List;

public class ChatMessage {
    public String uuid;
    public int user_id;
    public String user_name;
    public String message;
    /**
     * Seconds since the epoch.
     */
    public long created_at;
    /**
     * Participants who have not read the message yet.
     */
    public List<Integer> unread_by_user_ids = new ArrayList<>();
}
