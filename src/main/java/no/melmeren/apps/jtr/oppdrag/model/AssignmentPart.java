/*
 * Abstract base for the tabs of an assignment. Shared fields are uuid, title, type, and maps of
 * images and attachments. The nested Gson adapter reads the "type" string and builds the matching
 * subclass; when writing, it uses the part's runtime class. Three transient counters stay out of
 * the JSON and start at 1 on each new object.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tab of an assignment. The "type" decides the subclass, see AssignmentPartTypeAdapter.
 */
public abstract class AssignmentPart {

    /**
     * Constant names match the JSON type strings and getPartClass's cases; a new type needs a
     * constant, a subclass and a case.
     */
    public enum Type {
        inspection,
        flushing,
        pumping,
        waste_disposal,
        tank_report
    }

    public String uuid;
    public String title = "";
    public Type type;
    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    public Map<String, ImageAnnotated> images = new LinkedHashMap<>();
    public Map<String, Attachment> attachments = new LinkedHashMap<>();

    /**
     * transient keeps these out of Gson's JSON, so a part read from JSON starts again at 1.
     */
    public transient int revision = 1;
    public transient int imagesRevision = 1;
    public transient int attachmentsRevision = 1;

    /**
     * Gson adapter for fields declared as AssignmentPart: reads "type" and builds the matching
     * subclass, and writes each part with the fields of its own class.
     */
    public static class AssignmentPartTypeAdapter implements JsonSerializer<AssignmentPart>, JsonDeserializer<AssignmentPart> {

        @Override
        public JsonElement serialize(AssignmentPart src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            // Serializing as the runtime subclass writes its own fields as well as the shared
            // ones.
            return context.serialize(src, src.getClass());
        }

        @Override
        public AssignmentPart deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A JSON null yields a null part rather than an error.
            if (json == null || json.isJsonNull())
                return null;
            JsonObject object = json.getAsJsonObject();
            JsonElement typeElement = object.get("type");
            // A missing or null "type" gives a null name, which fails just below.
            String typeName = typeElement != null && !typeElement.isJsonNull() ? typeElement.getAsString() : null;
            Class<? extends AssignmentPart> partClass = getPartClass(typeName);
            // An unknown type stops parsing: "type":"foo" throws "Unknown assignment part type:
            // foo".
            if (partClass == null)
                throw new JsonParseException("Unknown assignment part type: " + typeName);
            // Deserializes as the concrete class, since the abstract base cannot be built.
            return context.deserialize(json, partClass);
        }

        private static Class<? extends AssignmentPart> getPartClass(String typeName) {
            if (typeName == null)
                return null;
            // Maps each type string to its class, e.g. "waste_disposal" to WasteDisposalPart;
            // anything else gives null.
            switch (typeName) {
                case "inspection": return Inspection.class;
                case "flushing": return Flushing.class;
                case "pumping": return Pumping.class;
                case "waste_disposal": return WasteDisposalPart.class;
                case "tank_report": return TankReportPart.class;
                default: return null;
            }
        }
    }
}
