package no.melmeren.apps.jtr.oppdrag.model;

/**
 * The answer to a WMS GetFeatureInfo on Norkart's connection point layer (KOPLINGER), as the
 * backend proxies it, with the linked facilities added.
 */
public class NorkartWMSFeatureInfo {

    public static class Feature {

        public static class Geometry {
            /**
             * EPSG:3857 x and y.
             */
            public double[] coordinates;
        }

        public static class Properties {
            public String KOPL_TYP;
            public String EIERNAVN;
            public String KOPL_BRU;
            public String KOPL_NAV;
            public String LOKALID;
        }

        public Geometry geometry;
        public Properties properties;
        public NorkartFacility[] facilities;
    }

    public int numberReturned;
    public Feature[] features;
}
