/*
 * Renames tanks in the tank agreements held on the device. It does not stop at the first hit:
 * every tank in every agreement whose code equals currentCode, ignoring case, gets
 * replacementCode, so duplicate codes are all renamed. The result tells whether anything changed.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.TankAgreement;

/**
 * Gives a tank a new code, e.g. when its QR label is replaced. The tank is found by its current
 * code, ignoring case.
 */
public class ChangeTankCodeMutation extends Mutation implements Mutation.TankAgreementListApplicable {

    public String currentCode;
    public String replacementCode;

    public ChangeTankCodeMutation(String currentCode, String replacementCode) {
        this.currentCode = currentCode;
        this.replacementCode = replacementCode;
    }

    @Override
    public boolean applyToTankAgreementList(List<TankAgreement> tankAgreements) {
        boolean changed = false;
        // A null list leaves changed false.
        if (tankAgreements != null) {
            for (TankAgreement tankAgreement : tankAgreements) {
                if (tankAgreement.tanks == null) {
                    continue;
                }
                for (TankAgreement.Tank tank : tankAgreement.tanks) {
                    // Tanks with a null code are skipped. A null currentCode matches nothing,
                    // since equalsIgnoreCase returns false for null.
                    if (tank.code != null && tank.code.equalsIgnoreCase(currentCode)) {
                        tank.code = replacementCode;
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }
}
