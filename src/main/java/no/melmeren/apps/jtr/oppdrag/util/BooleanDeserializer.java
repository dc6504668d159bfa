/*
 * Gson deserializer that turns a primitive JSON value into a Boolean. JSON booleans pass through,
 * any nonzero number is true, and a string is true only for "true" in any case or "1" after
 * trimming; objects and arrays throw.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * The backend may send booleans as true/false, as 0/1 or as strings such as "1" or "true".
 */
public class BooleanDeserializer implements JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Not a boolean: " + json);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // For example, 0.0 gives false, while 2 and -1 both give true.
            return primitive.getAsDouble() != 0;
        }
        String value = primitive.getAsString().trim();
        // Any other string, such as "yes" or "0", gives false instead of an error.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
