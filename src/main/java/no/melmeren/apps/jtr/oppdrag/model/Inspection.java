/*
 * Holds the inspection part of an assignment: text fields for the inspected section, videos, and
 * observations keyed by string. getSortedObservations orders the observations by type and
 * position. getEnvironmentForObservation walks that order to find the environment in effect before
 * a given observation.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inspection extends AssignmentPart {

    public String from = "";

    public String to = "";

    public String weather = "";

    public String dimension = "";

    public String material = "";

    public String direction = "";

    public String pipe_type = "";

    public String preparation = "";

    public String camera = "";

    public String remark = "";

    public String conclusion = "";

    public String gnr = "";

    public String bnr = "";

    /**
     * A single-video field kept alongside the videos map.
     */
    @Deprecated
    public Video video = null;

    public Map<String, Video> videos = new LinkedHashMap<>();

    public Map<String, Observation> observations = new LinkedHashMap<>();

    public transient int observationsRevision = 1;

    /**
     * Fixes the part type, so every Inspection is marked as Type.inspection from construction.
     */
    public Inspection() {
        this.type = Type.inspection;
    }

    /**
     * Sort key: SI gets -1 so it goes first, IA and IF get Float.MAX_VALUE so they go last, and
     * every other type uses its position. For example, IA at 0.0, a plain observation at 2.0 and
     * SI at 5.0 sort as SI, plain, IA. Collections.sort is stable, so equal keys keep map order.
     */
    public List<Observation> getSortedObservations() {
        List<Observation> obsList = new ArrayList<>(observations.values());

        Collections.sort(obsList, (obs1, obs2) -> {
            float key1 = "SI".equals(obs1.type) ? -1 :
                    ("IA".equals(obs1.type) || "IF".equals(obs1.type)) ? Float.MAX_VALUE : obs1.position;
            float key2 = "SI".equals(obs2.type) ? -1 :
                    ("IA".equals(obs2.type) || "IF".equals(obs2.type)) ? Float.MAX_VALUE : obs2.position;
            return Float.compare(key1, key2);
        });
        return obsList;
    }

    /**
     * Starts at "BL". Each SI or OG observation sorted before the given one replaces it with that
     * observation's secondary. The match is by identity, so an observation not in the map sees
     * every SI or OG.
     */
    public String getEnvironmentForObservation(Observation observation) {
        String environment = "BL";
        for (Observation obs : getSortedObservations()) {
            if (observation == obs)
                break;

            if ("SI".equals(obs.type) || "OG".equals(obs.type))
                environment = obs.secondary;
        }
        return environment;
    }
}
