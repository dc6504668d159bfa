package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer's agreement on regular emptying of its tanks. A tank is found by the code on its QR
 * label.
 */
public class TankAgreement {

    public static class Tank {
        public int id;
        /**
         * 5 to 7 characters of 0-9 and A-Z, matched ignoring case.
         */
        public String code;
        public String name;
        public String address;
        /**
         * "fat_separator", "oil_separator" or "other".
         */
        public String type;
        public String contact;
        public String email;
        public String phone;
        public String po_number;
        public String description;
        public String extra_recipients;
        public String volume;
        public String lat;
        public String lon;
        public Integer norkart_facility_id;
        public String norkart_facility_name;
        public String norkart_fdv_area;
        public String norkart_fdv_subarea;
        public String norkart_local_id;
        public String norkart_lat;
        public String norkart_lon;
        public String norkart_type;
        public String norkart_owner;
        public String norkart_usage;

        /**
         * The type as shown to the user, with the same texts as the tank report page.
         */
        public String getTypeString() {
            if (type == null)
                return "Ikke valgt";
            switch (type) {
                case "fat_separator": return "Fettutskiller";
                case "oil_separator": return "Oljeutskiller";
                case "other": return "Annen";
                default: return "Ukjent";
            }
        }
    }

    public int id;
    public int customer_id;
    public String name;
    public String description;
    public String active_from;
    public String active_to;
    public String phone;
    public String customer_name;
    public String contact;
    public String email;
    public String po_number;
    public String extra_recipients;
    public List<Tank> tanks = new ArrayList<>();
}
