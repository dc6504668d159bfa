package backend;

/*
 * Part of the stand-in backend (see StandInBackend): the app/state endpoint. Applies each synced
 * mutation to the tenant's JSON trees and answers with the sections and items whose revisions moved.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static backend.StandInBackend.obj;
import static backend.StandInBackend.str;

class SyncState {
    /** StateResponse section → the tenant key holding its data (null: computed). */
    private static final Map<String, String> SECTIONS = new LinkedHashMap<>();
    static {
        SECTIONS.put("assignment_list", null);
        SECTIONS.put("customer_list", "customers");
        SECTIONS.put("assignment_recipient_list", "assignment_recipients");
        SECTIONS.put("assignment_documents_map", "assignment_documents");
        SECTIONS.put("autocomplete_values_map", "autocomplete_values");
        SECTIONS.put("waste_disposal_lists", "waste_disposal_lists");
        SECTIONS.put("tank_agreement_list", "tank_agreements");
        SECTIONS.put("checklist_list", "checklists");
        SECTIONS.put("guarantee_certificate_list", "guarantee_certificates");
        SECTIONS.put("work_log_list", null);
        SECTIONS.put("department_list", "departments");
        SECTIONS.put("product_list", "products");
        SECTIONS.put("unit_list", "units");
    }
    private static final List<String> LIGHT_ASSIGNMENT = Arrays.asList("uuid", "type", "status", "date", "operator",
            "display_id", "user_id", "address1", "address2", "customer", "zip", "deleted_at");
    private static final List<String> LIGHT_WORK_LOG = Arrays.asList("uuid", "status", "execution_order", "created_at",
            "has_seen_info", "date", "address1", "address2", "customer", "operator", "refused_by");
    /** Delete mutation → {the map it deletes from, the field naming the entry}. */
    private static final Map<String, String[]> DELETES = new LinkedHashMap<>();
    static {
        String[] table = {"DeleteAssignmentPartMutation", "parts", "assignmentPartUuid",
                "DeleteAssignmentPartWasteDisposalMutation", "waste_disposals", "wasteDisposalUuid",
                "DeleteWasteDisposalMutation", "waste_disposals", "wasteDisposalUuid",
                "DeleteAttachmentMutation", "attachments", "attachmentUuid",
                "DeleteImageMutation", "images", "imageUuid",
                "DeleteObservationMutation", "observations", "observationUuid",
                "DeleteVideoMutation", "videos", "videoUuid",
                "DeleteWorkLogImageMutation", "images", "imageUuid",
                "DeleteWorkLogVideoMutation", "videos", "videoUuid",
                "DeleteWorkLogWasteTypeMutation", "waste_types", "wasteTypeUuid",
                "DeleteWorkLogWorkRowMutation", "work_rows", "workRowUuid",
                "DeleteWorkLogWorkDescriptionMutation", "work_descriptions", "workDescriptionUuid",
                "DeleteWorkLogOrderLineMutation", "order_lines", "orderLineUuid"};
        for (int i = 0; i < table.length; i += 3)
            DELETES.put(table[i], new String[]{table[i + 1], table[i + 2]});
    }
    /** Map entries that are replaced whole, never merged field by field. */
    private static final Set<String> REPLACE_ENTRIES = new HashSet<>(Arrays.asList("images", "attachments",
            "norkart_missing_tank_reports", "signatures"));
    /** Objects that are replaced whole. */
    private static final Set<String> REPLACE_WHOLE = new HashSet<>(Arrays.asList("department", "product"));

    private final StandInBackend backend;

    SyncState(StandInBackend backend) {
        this.backend = backend;
    }

    /** Turns a seed tenant into live state: maps by uuid, revisions, and the collections the client needs. */
    void initTenant(JsonObject t) {
        // Revisions start from the clock, so a client that kept its revisions across a restart of
        // this server never mistakes old data for current.
        t.addProperty("seq", (int) (System.currentTimeMillis() / 1000 % 100000000));
        t.add("assignments", byUuid(t.get("assignments")));
        t.add("work_logs", byUuid(t.get("work_logs")));
        t.add("chat", byUuid(t.get("chat_channels")));
        t.remove("chat_channels");
        for (String key : new String[]{"assignment_revs", "work_log_revs", "chat_revs", "revs", "processed"})
            obj(t, key);
        for (String section : SECTIONS.keySet())
            bump(t, section);
        for (Map.Entry<String, JsonElement> a : t.getAsJsonObject("assignments").entrySet()) {
            normaliseAssignment(a.getValue().getAsJsonObject());
            t.getAsJsonObject("assignment_revs").addProperty(a.getKey(), next(t));
        }
        for (Map.Entry<String, JsonElement> w : t.getAsJsonObject("work_logs").entrySet()) {
            normaliseWorkLog(w.getValue().getAsJsonObject());
            t.getAsJsonObject("work_log_revs").addProperty(w.getKey(), next(t));
        }
        for (Map.Entry<String, JsonElement> c : t.getAsJsonObject("chat").entrySet())
            chatChanged(t, c.getValue().getAsJsonObject());
    }

    private static JsonObject byUuid(JsonElement list) {
        JsonObject map = new JsonObject();
        for (JsonElement e : list.getAsJsonArray())
            map.add(str(e.getAsJsonObject(), "uuid"), e);
        return map;
    }

    private static int next(JsonObject tenant) {
        int seq = tenant.get("seq").getAsInt() + 1;
        tenant.addProperty("seq", seq);
        return seq;
    }

    private static void bump(JsonObject tenant, String section) {
        tenant.getAsJsonObject("revs").addProperty(section, next(tenant));
    }

    private static int rev(JsonObject revs, String key) {
        JsonElement e = revs == null ? null : revs.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    // ---- one request ------------------------------------------------------------------------

    /** One app/state call: the batch of the caller, applied in order, then the StateResponse. */
    JsonObject update(JsonObject tenant, JsonObject session, JsonObject request) {
        Batch batch = new Batch(tenant, session.get("user_id").getAsInt());
        try {
            batch.sendQueuedReports();
        } catch (IOException e) {
            backend.log("sending the queued reports failed: " + e);
        }
        JsonElement mutations = request.get("mutations");
        if (mutations instanceof JsonArray) {
            for (JsonElement m : mutations.getAsJsonArray()) {
                try {
                    batch.apply(m.getAsJsonObject());
                } catch (Exception e) {
                    // A bad mutation is skipped; the batch goes on and the answer stays 200
                    backend.log("mutation failed (" + e + "): " + m);
                }
            }
        }
        return response(batch, request);
    }

    private JsonObject response(Batch batch, JsonObject request) {
        JsonObject t = batch.tenant;
        JsonObject r = new JsonObject();
        r.addProperty("latest_app_version_code", backend.latestAppVersionCode);
        r.addProperty("app_download_url", backend.appDownloadUrl);
        JsonObject revs = t.getAsJsonObject("revs");
        for (Map.Entry<String, String> section : SECTIONS.entrySet()) {
            String name = section.getKey();
            int serverRev = rev(revs, name);
            r.addProperty(name + "_rev", serverRev);
            if (rev(request, name + "_rev") == serverRev) {
                r.add(name, JsonNull.INSTANCE);
            } else if (name.equals("assignment_list")) {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonElement> a : t.getAsJsonObject("assignments").entrySet()) {
                    if (str(a.getValue().getAsJsonObject(), "deleted_at").matches("0?"))
                        list.add(light(a.getValue().getAsJsonObject(), LIGHT_ASSIGNMENT));
                }
                r.add(name, list);
            } else if (name.equals("work_log_list")) {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonElement> w : t.getAsJsonObject("work_logs").entrySet()) {
                    JsonObject workLog = w.getValue().getAsJsonObject();
                    if (rev(workLog, "user_id") == batch.userId && !workLog.has("refused_by"))
                        list.add(light(workLog, LIGHT_WORK_LOG));
                }
                r.add(name, list);
            } else {
                r.add(name, t.get(section.getValue()).deepCopy());
            }
        }
        int chatTime = rev(request, "chat_channel_map_time");
        int serverChatTime = rev(revs, "chat_channel_map");
        JsonObject channels = new JsonObject();
        for (Map.Entry<String, JsonElement> c : t.getAsJsonObject("chat").entrySet()) {
            if (chatTime > serverChatTime || rev(t.getAsJsonObject("chat_revs"), c.getKey()) > chatTime)
                channels.add(c.getKey(), c.getValue().deepCopy());
        }
        r.addProperty("chat_channel_map_time", serverChatTime);
        r.add("chat_channel_map", channels);
        items(r, t, request, "assignment_revs", "assignments");
        items(r, t, request, "work_log_revs", "work_logs");
        r.add("user_capabilities", StandInBackend.capabilities(t, batch.userId));
        r.add("reverse_mutations", new JsonArray());
        return r;
    }

    /** The items the client holds at another revision, and only those; both maps never null. */
    private static void items(JsonObject r, JsonObject t, JsonObject request, String revsKey, String itemsKey) {
        JsonObject serverRevs = t.getAsJsonObject(revsKey);
        JsonObject all = t.getAsJsonObject(itemsKey);
        JsonObject revsOut = new JsonObject();
        JsonObject itemsOut = new JsonObject();
        if (request.get(revsKey) instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> e : request.getAsJsonObject(revsKey).entrySet()) {
                String uuid = e.getKey();
                if (all.has(uuid) && (e.getValue().isJsonNull() || e.getValue().getAsInt() != rev(serverRevs, uuid))) {
                    revsOut.addProperty(uuid, rev(serverRevs, uuid));
                    itemsOut.add(uuid, all.get(uuid).deepCopy());
                }
            }
        }
        r.add(revsKey, revsOut);
        r.add(itemsKey, itemsOut);
    }

    private static JsonObject light(JsonObject full, List<String> keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            if (full.has(key))
                o.add(key, full.get(key).deepCopy());
        }
        return o;
    }

    // ---- collections the client reads without a null check ----------------------------------

    private static void ensureMaps(JsonObject o, String... keys) {
        for (String key : keys)
            obj(o, key);
    }

    static void normaliseAssignment(JsonObject a) {
        ensureMaps(a, "parts", "images", "attachments", "waste_disposals");
        if (!(a.get("recipients") instanceof JsonArray))
            a.add("recipients", new JsonArray());
        for (Map.Entry<String, JsonElement> p : a.getAsJsonObject("parts").entrySet()) {
            JsonObject part = p.getValue().getAsJsonObject();
            ensureMaps(part, "images", "attachments");
            if (str(part, "type").equals("inspection")) {
                ensureMaps(part, "observations", "videos");
                for (Map.Entry<String, JsonElement> o : part.getAsJsonObject("observations").entrySet())
                    ensureMaps(o.getValue().getAsJsonObject(), "images");
            } else if (!str(part, "type").equals("flushing")) {
                ensureMaps(part, "waste_disposals", "checklist_fields", "norkart_missing_tank_reports");
            }
        }
    }

    static void normaliseWorkLog(JsonObject w) {
        ensureMaps(w, "work_types", "waste_types", "work_rows", "work_descriptions", "order_lines", "images", "videos", "signatures");
        for (Map.Entry<String, JsonElement> r : w.getAsJsonObject("work_rows").entrySet())
            ensureMaps(r.getValue().getAsJsonObject(), "waste_amounts");
        for (Map.Entry<String, JsonElement> l : w.getAsJsonObject("order_lines").entrySet())
            ensureMaps(l.getValue().getAsJsonObject(), "product");
    }

    /** Merges values into target: objects recursively, scalars and arrays overwritten. */
    static void merge(JsonObject target, JsonObject values) {
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            String key = e.getKey();
            JsonElement v = e.getValue();
            if (!v.isJsonObject() || REPLACE_WHOLE.contains(key)) {
                target.add(key, v.deepCopy());
            } else if (key.equals("parts")) {
                JsonObject parts = obj(target, key);
                for (Map.Entry<String, JsonElement> p : v.getAsJsonObject().entrySet()) {
                    JsonObject change = p.getValue().getAsJsonObject().deepCopy();
                    JsonElement type = change.remove("type");
                    if (!parts.has(p.getKey())) {
                        // A new part is made from its type; the stored type wins afterwards
                        if (type == null || type.isJsonNull())
                            throw new IllegalArgumentException("new part " + p.getKey() + " without type");
                        JsonObject part = new JsonObject();
                        part.add("type", type);
                        part.addProperty("uuid", p.getKey());
                        part.addProperty("title", "");
                        parts.add(p.getKey(), part);
                    }
                    merge(parts.getAsJsonObject(p.getKey()), change);
                }
            } else if (key.equals("checklist_fields")) {
                JsonObject fields = obj(target, key);
                for (Map.Entry<String, JsonElement> f : v.getAsJsonObject().entrySet()) {
                    JsonObject field = f.getValue().getAsJsonObject();
                    // {"value": v} patches a field that exists; a whole Field replaces the entry
                    if (field.size() == 1 && field.has("value")) {
                        if (fields.get(f.getKey()) instanceof JsonObject)
                            fields.getAsJsonObject(f.getKey()).add("value", field.get("value").deepCopy());
                    } else {
                        fields.add(f.getKey(), field.deepCopy());
                    }
                }
            } else if (REPLACE_ENTRIES.contains(key)) {
                JsonObject map = obj(target, key);
                for (Map.Entry<String, JsonElement> entry : v.getAsJsonObject().entrySet())
                    map.add(entry.getKey(), entry.getValue().deepCopy());
            } else {
                merge(obj(target, key), v.getAsJsonObject());
            }
        }
    }

    static void chatChanged(JsonObject t, JsonObject channel) {
        int seq = next(t);
        t.getAsJsonObject("chat_revs").addProperty(str(channel, "uuid"), seq);
        t.getAsJsonObject("revs").addProperty("chat_channel_map", seq);
        if (!(channel.get("messages") instanceof JsonArray))
            channel.add("messages", new JsonArray());
        for (JsonElement m : channel.getAsJsonArray("messages")) {
            if (!(m.getAsJsonObject().get("unread_by_user_ids") instanceof JsonArray))
                m.getAsJsonObject().add("unread_by_user_ids", new JsonArray());
        }
    }

    // ---- mutations --------------------------------------------------------------------------

    private class Batch {
        final JsonObject tenant;
        final int userId;
        final String userName;

        Batch(JsonObject tenant, int userId) {
            this.tenant = tenant;
            this.userId = userId;
            this.userName = str(backend.users.get(userId), "name");
        }

        void apply(JsonObject m) throws IOException {
            String kind = str(m, "mutation");
            if (kind.equals("CreateAssignmentMutation")) {
                createAssignment(m.getAsJsonObject("assignment"));
            } else if (m.has("assignmentUuid")) {
                JsonObject a = StandInBackend.assignmentIn(tenant, str(m, "assignmentUuid"));
                JsonObject before = light(a, LIGHT_ASSIGNMENT);
                applyToAssignment(kind, m, a);
                normaliseAssignment(a);
                stamp(a, before, "assignment_revs", LIGHT_ASSIGNMENT, "assignment_list");
            } else if (m.has("workLogUuid") || m.has("drivingListUuid")) {
                String uuid = m.has("workLogUuid") ? str(m, "workLogUuid") : str(m, "drivingListUuid");
                JsonObject w = tenant.getAsJsonObject("work_logs").getAsJsonObject(uuid);
                if (w == null)
                    throw new IllegalArgumentException("unknown work log " + uuid);
                JsonObject before = light(w, LIGHT_WORK_LOG);
                applyToWorkLog(kind.replace("DrivingList", "WorkLog"), m, w);
                normaliseWorkLog(w);
                stamp(w, before, "work_log_revs", LIGHT_WORK_LOG, "work_log_list");
            } else {
                applyOther(kind, m);
            }
        }

        /** A changed item: updated_at/by, a new revision, and the list's too if its entry changed. */
        private void stamp(JsonObject item, JsonObject before, String revsKey, List<String> lightKeys, String listSection) {
            String uuid = str(item, "uuid");
            item.addProperty("updated_at", System.currentTimeMillis() / 1000);
            item.addProperty("updated_by", userName);
            tenant.getAsJsonObject(revsKey).addProperty(uuid, next(tenant));
            if (!light(item, lightKeys).equals(before))
                bump(tenant, listSection);
        }

        private void createAssignment(JsonObject lightweight) {
            String uuid = str(lightweight, "uuid");
            if (tenant.getAsJsonObject("assignments").has(uuid))
                return;
            JsonObject a = lightweight.deepCopy();
            for (String key : new String[]{"customer", "contact", "email", "phone", "po_number", "reference", "description", "personnel", "extra_recipients", "address1", "address2"}) {
                if (!a.has(key) || a.get(key).isJsonNull())
                    a.addProperty(key, "");
            }
            if (!(a.get("recipients") instanceof JsonArray)) {
                JsonArray recipients = new JsonArray();
                if (!str(a, "type").equals("waste_disposal")) {
                    for (JsonElement r : tenant.getAsJsonArray("assignment_recipients")) {
                        JsonObject recipient = r.getAsJsonObject();
                        if (str(recipient, "assignment_type").equals(str(a, "type")) && recipient.has("initially_checked") && recipient.get("initially_checked").getAsBoolean()) {
                            JsonObject to = new JsonObject();
                            to.add("email", recipient.get("email"));
                            to.add("name", recipient.get("label"));
                            to.addProperty("mandatory", true);
                            recipients.add(to);
                        }
                    }
                }
                a.add("recipients", recipients);
            }
            a.addProperty("deleted_at", 0);
            normaliseAssignment(a);
            tenant.getAsJsonObject("assignments").add(uuid, a);
            stamp(a, new JsonObject(), "assignment_revs", LIGHT_ASSIGNMENT, "assignment_list");
        }

        private JsonObject part(JsonObject a, JsonObject m) {
            JsonObject part = a.getAsJsonObject("parts").getAsJsonObject(str(m, "assignmentPartUuid"));
            if (part == null)
                throw new IllegalArgumentException("unknown part " + str(m, "assignmentPartUuid"));
            return part;
        }

        private void applyToAssignment(String kind, JsonObject m, JsonObject a) throws IOException {
            switch (kind) {
                case "UpdateAssignmentValuesMutation":
                    merge(a, m.getAsJsonObject("values"));
                    break;
                // A status never goes back, so a batch sent again ends as it did the first time
                case "StartAssignmentMutation":
                    if (str(a, "status").equals("draft"))
                        a.addProperty("status", "in_progress");
                    break;
                case "CompleteAssignmentMutation":
                    if (!str(a, "status").equals("report_sent"))
                        a.addProperty("status", "completed");
                    break;
                case "SetAssignmentRecipientsMutation":
                    a.add("recipients", m.get("recipients") instanceof JsonArray ? m.get("recipients").deepCopy() : new JsonArray());
                    break;
                case "SendAssignmentReportMutation":
                    sendReport(a, m);
                    break;
                case "DeleteAssignmentMutation":
                    if (str(a, "deleted_at").matches("0?"))
                        a.addProperty("deleted_at", System.currentTimeMillis() / 1000);
                    break;
                case "DeleteVideoMutation":
                    JsonObject part = part(a, m);
                    if (part.get("video") instanceof JsonObject && str(part.getAsJsonObject("video"), "uuid").equals(str(m, "videoUuid")))
                        part.add("video", JsonNull.INSTANCE);
                    delete(a, m);
                    break;
                case "GenerateGuaranteeCertificateMutation":
                    generateCertificate(a, part(a, m), m);
                    break;
                default:
                    delete(a, m);
            }
        }

        /** Takes the report once per sendingUuid: the assignment is completed now; the mail goes out with the tenant's next state request. */
        private void sendReport(JsonObject a, JsonObject m) {
            JsonObject processed = tenant.getAsJsonObject("processed");
            String sendingUuid = str(m, "sendingUuid");
            if (processed.has(sendingUuid))
                return;
            a.add("recipients", m.get("recipients") instanceof JsonArray ? m.get("recipients").deepCopy() : new JsonArray());
            a.addProperty("status", "completed");
            StandInBackend.obj(tenant, "mail_queue").addProperty(sendingUuid, str(a, "uuid"));
            processed.addProperty(sendingUuid, true);
        }

        /** Sends the queued reports: rendered HTML and recipients into the outbox, then report_sent. */
        void sendQueuedReports() throws IOException {
            JsonObject queue = StandInBackend.obj(tenant, "mail_queue");
            for (String sendingUuid : new ArrayList<>(queue.keySet())) {
                JsonObject a = StandInBackend.assignmentIn(tenant, queue.remove(sendingUuid).getAsString());
                JsonObject before = light(a, LIGHT_ASSIGNMENT);
                File outbox = new File(backend.dataDir, "outbox");
                outbox.mkdirs();
                Files.write(new File(outbox, sendingUuid + ".html").toPath(), Report.html(tenant, a).getBytes(StandardCharsets.UTF_8));
                JsonObject mail = new JsonObject();
                JsonArray to = new JsonArray();
                for (JsonElement r : a.getAsJsonArray("recipients"))
                    to.add(r.deepCopy());
                mail.add("to", to);
                mail.addProperty("assignment", str(a, "uuid"));
                mail.addProperty("display_id", str(a, "display_id"));
                mail.addProperty("time", StandInBackend.now());
                Files.write(new File(outbox, sendingUuid + ".json").toPath(), StandInBackend.GSON.toJson(mail).getBytes(StandardCharsets.UTF_8));
                a.addProperty("status", "report_sent");
                stamp(a, before, "assignment_revs", LIGHT_ASSIGNMENT, "assignment_list");
            }
        }

        /** Makes the certificate once per (part, certificate id) and links it as an attachment of the part. */
        private void generateCertificate(JsonObject a, JsonObject part, JsonObject m) throws IOException {
            JsonElement id = m.get("guaranteeCertificateId");
            if (id == null || id.isJsonNull())
                throw new IllegalArgumentException("no certificate id");
            JsonObject attachments = obj(part, "attachments");
            for (Map.Entry<String, JsonElement> att : attachments.entrySet()) {
                if (str(att.getValue().getAsJsonObject(), "guarantee_certificate_id").equals(id.getAsString()))
                    return;
            }
            JsonObject template = null;
            for (JsonElement c : tenant.getAsJsonArray("guarantee_certificates")) {
                if (str(c.getAsJsonObject(), "id").equals(id.getAsString()))
                    template = c.getAsJsonObject();
            }
            if (template == null)
                throw new IllegalArgumentException("unknown guarantee certificate " + id);
            part.add("gnr", StandInBackend.orNull(m.get("gnr")));
            part.add("bnr", StandInBackend.orNull(m.get("bnr")));
            String sha1 = backend.storeBlob(Report.certificatePdf(str(template, "name"), a, part, str(m, "gnr"), str(m, "bnr")));
            String uuid = UUID.randomUUID().toString();
            JsonObject attachment = new JsonObject();
            attachment.addProperty("uuid", uuid);
            attachment.addProperty("name", str(template, "name") + ".pdf");
            attachment.addProperty("attachmentOriginalFilename", "assignment_" + str(a, "uuid") + "/part_" + str(part, "uuid") + "/" + uuid + ".pdf");
            attachment.addProperty("attachmentOriginalFileSha1", sha1);
            attachment.add("guarantee_certificate_id", id.deepCopy());
            attachments.add(uuid, attachment);
        }

        private void applyToWorkLog(String kind, JsonObject m, JsonObject w) {
            switch (kind) {
                case "UpdateWorkLogValuesMutation":
                    merge(w, m.getAsJsonObject("values"));
                    break;
                case "StartWorkLogMutation":
                    if (str(w, "status").equals("available"))
                        w.addProperty("status", "in_progress");
                    break;
                case "CompleteWorkLogMutation":
                    w.addProperty("status", "completed");
                    w.add("sub_order_completed", StandInBackend.orNull(m.get("subOrderCompleted")));
                    break;
                case "RefuseWorkLogMutation":
                    // Dropped from the user's list; the status stays one the client knows
                    w.addProperty("refused_by", userId);
                    break;
                case "DeleteWorkLogWasteTypeMutation":
                    for (Map.Entry<String, JsonElement> r : w.getAsJsonObject("work_rows").entrySet())
                        obj(r.getValue().getAsJsonObject(), "waste_amounts").remove(str(m, "wasteTypeUuid"));
                    delete(w, m);
                    break;
                default:
                    delete(w, m);
            }
        }

        /**
         * The Delete*Mutations: removes the entry named by the mutation from its map, in the
         * observation, part or item the mutation names.
         */
        private void delete(JsonObject item, JsonObject m) {
            String[] target = DELETES.get(str(m, "mutation").replace("DrivingList", "WorkLog"));
            if (target == null)
                throw new IllegalArgumentException("unknown mutation " + str(m, "mutation"));
            JsonObject holder = item;
            if (!str(m, "assignmentPartUuid").isEmpty() && !target[0].equals("parts"))
                holder = part(item, m);
            if (!str(m, "observationUuid").isEmpty() && !target[0].equals("observations"))
                holder = obj(obj(holder, "observations"), str(m, "observationUuid"));
            obj(holder, target[0]).remove(str(m, target[1]));
        }

        private void applyOther(String kind, JsonObject m) {
            switch (kind) {
                case "ChangeUserStatusMutation": {
                    JsonObject member = StandInBackend.member(tenant, userId);
                    long time = m.get("time").getAsLong();
                    // Only the latest status counts, so a resent older one changes nothing
                    if (!member.has("online_time") || member.get("online_time").getAsLong() <= time) {
                        member.add("user_is_online", m.get("online").deepCopy());
                        member.addProperty("online_time", time);
                    }
                    break;
                }
                case "ChangeTankCodeMutation":
                    for (JsonElement agreement : tenant.getAsJsonArray("tank_agreements")) {
                        for (JsonElement tank : agreement.getAsJsonObject().getAsJsonArray("tanks")) {
                            if (str(tank.getAsJsonObject(), "code").equalsIgnoreCase(str(m, "currentCode"))) {
                                tank.getAsJsonObject().addProperty("code", str(m, "replacementCode"));
                                bump(tenant, "tank_agreement_list");
                            }
                        }
                    }
                    break;
                case "AddChatMessageMutation": {
                    JsonObject channel = channel(m);
                    JsonArray messages = channel.getAsJsonArray("messages");
                    for (JsonElement message : messages) {
                        if (str(message.getAsJsonObject(), "uuid").equals(str(m, "messageUuid")))
                            return;
                    }
                    JsonObject message = new JsonObject();
                    message.addProperty("uuid", str(m, "messageUuid"));
                    message.add("user_id", StandInBackend.orNull(m.get("userId")));
                    message.add("user_name", StandInBackend.orNull(m.get("userName")));
                    message.add("message", StandInBackend.orNull(m.get("message")));
                    message.addProperty("created_at", System.currentTimeMillis() / 1000);
                    message.add("unread_by_user_ids", m.get("unreadBy") instanceof JsonArray ? m.get("unreadBy").deepCopy() : new JsonArray());
                    // Newest first, like the app's channel lists
                    messages.asList().add(0, message);
                    chatChanged(tenant, channel);
                    break;
                }
                case "MarkChatMessagesReadMutation": {
                    JsonObject channel = channel(m);
                    JsonPrimitive reader = new JsonPrimitive(m.get("userId").getAsInt());
                    for (JsonElement message : channel.getAsJsonArray("messages")) {
                        if (m.getAsJsonArray("messageUuids").contains(message.getAsJsonObject().get("uuid")))
                            while (message.getAsJsonObject().getAsJsonArray("unread_by_user_ids").remove(reader));
                    }
                    chatChanged(tenant, channel);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown mutation " + kind);
            }
        }

        private JsonObject channel(JsonObject m) {
            JsonObject channel = tenant.getAsJsonObject("chat").getAsJsonObject(str(m, "channelUuid"));
            if (channel == null)
                throw new IllegalArgumentException("unknown chat channel " + str(m, "channelUuid"));
            return channel;
        }
    }
}
