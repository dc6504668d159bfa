package no.melmeren.apps.jtr.oppdrag.sync;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.TankAgreement;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

/**
 * A change made on the device. It is queued for the backend and applied locally at once through
 * whichever of the Applicable interfaces it implements. Each apply method returns true when it
 * changed something.
 */
public abstract class Mutation {

    // The queue files are written as plain lists, which Gson writes element by element without
    // MutationTypeAdapter, so each mutation carries the name the adapter reads back
    public final String mutation = getClass().getSimpleName();

    public interface AssignmentListApplicable {
        boolean applyToAssignmentList(List<LightweightAssignment> assignments);
    }

    public interface LightweightAssignmentApplicable {
        String getAssignmentUuid();
        boolean applyToLightweightAssignment(LightweightAssignment assignment);
    }

    // Applied only to an assignment that is loaded
    public interface AssignmentApplicable {
        String getAssignmentUuid();
        boolean applyToAssignment(Assignment assignment);
    }

    public interface WorkLogListApplicable {
        boolean applyToWorkLogList(List<LightweightWorkLog> workLogs);
    }

    public interface LightweightWorkLogApplicable {
        String getWorkLogUuid();
        boolean applyToLightweightWorkLog(LightweightWorkLog workLog);
    }

    // Applied only to a work log that is loaded
    public interface WorkLogApplicable {
        String getWorkLogUuid();
        boolean applyToWorkLog(WorkLog workLog);
    }

    public interface TankAgreementListApplicable {
        boolean applyToTankAgreementList(List<TankAgreement> tankAgreements);
    }

    public interface ChatChannelMapApplicable {
        boolean applyToChatChannelMap(Map<String, ChatChannel> chatChannelMap);
    }

    /**
     * Writes a mutation as its own fields plus "mutation": the simple class name, and reads it
     * back into that class. The driving list mutations stay in the table for queues stored by
     * older versions.
     */
    public static class MutationTypeAdapter implements JsonSerializer<Mutation>, JsonDeserializer<Mutation> {

        private static final String TYPE_KEY = "mutation";

        private static final Map<String, Class<? extends Mutation>> TYPES = new HashMap<>();

        static {
            register(AddChatMessageMutation.class);
            register(ChangeTankCodeMutation.class);
            register(ChangeUserStatusMutation.class);
            register(CompleteAssignmentMutation.class);
            register(CompleteDrivingListMutation.class);
            register(CompleteWorkLogMutation.class);
            register(CreateAssignmentMutation.class);
            register(DeleteAssignmentMutation.class);
            register(DeleteAssignmentPartMutation.class);
            register(DeleteAssignmentPartWasteDisposalMutation.class);
            register(DeleteAttachmentMutation.class);
            register(DeleteDrivingListImageMutation.class);
            register(DeleteDrivingListVideoMutation.class);
            register(DeleteDrivingListWasteTypeMutation.class);
            register(DeleteDrivingListWorkDescriptionMutation.class);
            register(DeleteDrivingListWorkRowMutation.class);
            register(DeleteImageMutation.class);
            register(DeleteObservationMutation.class);
            register(DeleteVideoMutation.class);
            register(DeleteWasteDisposalMutation.class);
            register(DeleteWorkLogImageMutation.class);
            register(DeleteWorkLogOrderLineMutation.class);
            register(DeleteWorkLogVideoMutation.class);
            register(DeleteWorkLogWasteTypeMutation.class);
            register(DeleteWorkLogWorkDescriptionMutation.class);
            register(DeleteWorkLogWorkRowMutation.class);
            register(GenerateGuaranteeCertificateMutation.class);
            register(MarkChatMessagesReadMutation.class);
            register(RefuseWorkLogMutation.class);
            register(SendAssignmentReportMutation.class);
            register(SetAssignmentRecipientsMutation.class);
            register(StartAssignmentMutation.class);
            register(StartDrivingListMutation.class);
            register(StartWorkLogMutation.class);
            register(UpdateAssignmentValuesMutation.class);
            register(UpdateDrivingListValuesMutation.class);
            register(UpdateWorkLogValuesMutation.class);
        }

        private static void register(Class<? extends Mutation> type) {
            TYPES.put(type.getSimpleName(), type);
        }

        @Override
        public JsonElement serialize(Mutation src, Type typeOfSrc, JsonSerializationContext context) {
            // Serialized as the concrete class, which has no adapter of its own
            JsonObject json = context.serialize(src, src.getClass()).getAsJsonObject();
            json.addProperty(TYPE_KEY, src.getClass().getSimpleName());
            return json;
        }

        @Override
        public Mutation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonElement typeName = json.getAsJsonObject().get(TYPE_KEY);
            Class<? extends Mutation> type = typeName != null && typeName.isJsonPrimitive() ? TYPES.get(typeName.getAsString()) : null;
            if (type == null) {
                throw new JsonParseException("Unknown mutation: " + typeName);
            }
            return context.deserialize(json, type);
        }
    }
}
