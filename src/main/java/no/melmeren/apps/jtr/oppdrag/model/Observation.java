/*
 * One recorded observation: its code fields, grade, clock value, remark, keyed images, and a float
 * position that Inspection uses as its sort key.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.Map;

public class Observation {
    public String uuid;

    public String clock;

    public String type;

    public String secondary;

    public String tertiary;

    public String grade;

    public String remark;

    public float position;

    public Map<String, ImageAnnotated> images;
}
