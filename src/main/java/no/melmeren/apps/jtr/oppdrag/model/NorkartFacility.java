package no.melmeren.apps.jtr.oppdrag.model;

/**
 * The facility the backend links to a Norkart connection point, with its area and FDV area.
 */
public class NorkartFacility {

    public static class Area {
        public String name;
        public FdvArea fdv_area;
    }

    public static class FdvArea {
        public String name;
    }

    public int id;
    public Area area;
}
