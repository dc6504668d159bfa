/*
 * A disposal location with its waste type ids, empty rather than null.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.List;

public class DisposalLocation {
    public int id;
    public String name;
    public List<String> wasteTypeIds = new ArrayList<>();
}
