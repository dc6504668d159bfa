package no.melmeren.apps.jtr.oppdrag.comm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;

/**
 * Crash or error report sent to the backend.
 */
public class ErrorReport {

    public String thread_name;

    // Written as class, message and stack trace text, since Gson cannot walk a Throwable itself
    @JsonAdapter(ThrowableSerializer.class)
    public Throwable throwable;

    public Object custom_data;

    public static class ThrowableSerializer implements JsonSerializer<Throwable> {

        @Override
        public JsonElement serialize(Throwable src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("class", src.getClass().getName());
            json.addProperty("message", src.getMessage());
            // Includes the causes
            StringWriter stackTrace = new StringWriter();
            src.printStackTrace(new PrintWriter(stackTrace));
            json.addProperty("stack_trace", stackTrace.toString());
            return json;
        }
    }
}
