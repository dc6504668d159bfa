/*
 * Holds the full work log as it moves between the backend and the device, adding the nested row,
 * description, order line, signature and order types to the list form it extends. Most collections
 * are string-keyed LinkedHashMaps, so entries come out in the order they were put in. The
 * transient counters at the end sit beside the data. The transient modifier keeps them out of any
 * serializer that honours it, so each loaded copy starts them at 1.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A work log (driving list): the work done on one order, with hours, waste, materials, order lines,
 * photos, videos and signatures. The order, sub-order, tank agreement and tank are read-only
 * information from the backend.
 */
public class WorkLog extends LightweightWorkLog {

    public static class WasteTypeDesc {
        /**
         * The WasteType id.
         */
        public String id;
        public String name;
    }

    /**
     * One row of work. The hours fields come in five numbered groups, each with a plain, a 50pct
     * and a 100pct field, and all of them are kept as text rather than numbers.
     */
    public static class WorkRow {
        public String date;
        public String note;
        public String product_no;
        public String hours_1;
        public String hours_1_50pct;
        public String hours_1_100pct;
        public String hours_2;
        public String hours_2_50pct;
        public String hours_2_100pct;
        public String hours_3;
        public String hours_3_50pct;
        public String hours_3_100pct;
        public String hours_4;
        public String hours_4_50pct;
        public String hours_4_100pct;
        public String hours_5;
        public String hours_5_50pct;
        public String hours_5_100pct;
        /**
         * Amount per waste type, keyed like waste_types.
         */
        public Map<String, String> waste_amounts = new LinkedHashMap<>();
    }

    public static class WorkDescription {
        /**
         * "-", "OV", "SP" or "AV".
         */
        public String type;
        public String material;
        public String dimension;
        public String length;
        public String from;
        public String to;
        public String note;
        public boolean extra;
        public boolean deviation;
    }

    /**
     * Price, amount and total are all text, and nothing in this class derives total from price and
     * amount, so whatever sets one must keep the others in step.
     */
    public static class OrderLine {
        public String uuid;
        public Product product;
        public String name;
        public String unit;
        public String price;
        public String amount;
        public String total;
    }

    /**
     * signed_revision is an int, like the transient revision counter of WorkLog, but nothing in
     * this class links the two.
     */
    public static class Signature {
        public String uuid;
        public int user_id;
        public String signature_file_sha1;
        public int signed_revision;
        public boolean signed_by_operator;
        public boolean signed_before_completed;
    }

    public static class OrderCustomer {
        public String name;
    }

    public static class OrderContact {
        public String name;
        public String phone;
        public String email;
    }

    public static class Order {
        public OrderCustomer customer;
        public Map<String, OrderContact> assignment_contacts;
        public String assignment_address;
        public String assignment_comment;
    }

    /**
     * A file of the sub-order, served at "media/attachment/<sha1>.<ext>".
     */
    public static class OrderAttachment {
        public String sha1;
        public String ext;
        public String original_filename;
    }

    /**
     * Codes such as type_id, repeat and the pipe-separated lists are shown through the
     * TextTranslator.
     */
    public static class SubOrder {
        public String type_id;
        public String sub_category;
        public String sub_category_2;
        public String date;
        public String date_end;
        public String repeat;
        public String repeat_weekdays;
        public String mapping_of;
        public String mapping_other_description;
        public String equipment;
        public String equipment_other_description;
        public boolean should_send_report;
        public Map<String, OrderAttachment> map_files;
        public boolean is_dimension_unknown;
        public String dimension;
        public boolean is_length_unknown;
        public String length;
        public String access_instructions;
        public boolean flushing;
        public String flushing_instructions;
        public boolean gap_measurement;
        public String additional_information;
        public Map<String, OrderAttachment> additional_files;
    }

    public String operator;
    public String customer;
    public String po_number;
    public String note;
    public boolean fixed_price;
    public boolean customer_no_report;
    public int additional_operator_count;
    /**
     * Each work type key maps to whether it is chosen, so a key may be present with false.
     */
    public Map<String, Boolean> work_types = new LinkedHashMap<>();
    /**
     * The keys here are the same keys WorkRow.waste_amounts uses, so removing a waste type leaves
     * its amounts in the rows unless they are removed too.
     */
    public Map<String, WasteTypeDesc> waste_types = new LinkedHashMap<>();
    public Map<String, WorkRow> work_rows = new LinkedHashMap<>();
    public Map<String, WorkDescription> work_descriptions = new LinkedHashMap<>();
    public Map<String, OrderLine> order_lines = new LinkedHashMap<>();
    public Map<String, ImageAnnotated> images = new LinkedHashMap<>();
    public Map<String, Video> videos = new LinkedHashMap<>();
    public Map<String, Signature> signatures = new LinkedHashMap<>();
    public Department department;
    public Order order;
    public SubOrder sub_order;
    public TankAgreement tank_agreement;
    public TankAgreement.Tank tank;
    public String updated_by;
    public long updated_at;

    /**
     * Each counter starts at 1 in every new instance and is never sent, since the modifier keeps
     * it out of serialization. revision is for the whole log; the others are for the collection in
     * their names.
     */
    public transient int revision = 1;
    public transient int imagesRevision = 1;
    public transient int signaturesRevision = 1;
    public transient int orderLinesRevision = 1;
    public transient int workDescriptionsRevision = 1;
    public transient int workTypesRevision = 1;
    public transient int workRowsRevision = 1;
    public transient int wasteTypesRevision = 1;
}
