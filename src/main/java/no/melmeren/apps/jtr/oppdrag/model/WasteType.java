package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.List;

public class WasteType {
    /**
     * A string, since work logs keep it in WorkLog.WasteTypeDesc.id.
     */
    public String id;
    public String name;
    public List<Integer> disposalLocationIds = new ArrayList<>();
}
