package no.melmeren.apps.jtr.oppdrag.model;

/**
 * The single part of a waste disposal assignment: images and waste disposals only.
 */
public class WasteDisposalPart extends WasteDisposalsContainingAssignmentPart {

    public WasteDisposalPart() {
        this.type = Type.waste_disposal;
    }
}
