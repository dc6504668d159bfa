package backend;

/*
 * Part of the stand-in backend (see StandInBackend): renders the assignment report as HTML (the
 * preview page and the report that is "sent"), and a guarantee certificate as a one-page PDF.
 */

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.StandInBackend.str;

class Report {
    private static final Map<String, String> TITLES = new HashMap<>();
    static {
        TITLES.put("inspection", "Rørinspeksjon");
        TITLES.put("post_renewal", "Etterkontroll rørfornying");
        TITLES.put("flushing", "Spyling");
        TITLES.put("pumping", "Slamtømming");
        TITLES.put("waste_disposal", "Deponering");
        TITLES.put("tank_report", "Tankrapport");
    }
    private static final String[][] HEADER = {{"display_id", "Oppdrag"}, {"customer", "Kunde"}, {"contact", "Kontaktperson"},
            {"email", "E-post"}, {"phone", "Telefon"}, {"address1", "Adresse"}, {"address2", "Adresse 2"},
            {"po_number", "Bestillingsnr."}, {"reference", "Referanse"}, {"operator", "Operatør"},
            {"personnel", "Personell"}, {"description", "Beskrivelse"}};
    /** Part keys shown elsewhere or not at all. */
    private static final List<String> PART_SKIP = Arrays.asList("uuid", "type", "title", "images", "attachments",
            "observations", "videos", "video", "waste_disposals", "checklist_fields", "norkart_missing_tank_reports", "checklist_id");

    static String html(JsonObject tenant, JsonObject a) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(esc(str(a, "display_id"))).append("</title></head><body>\n");
        h.append("<h1>").append(esc(TITLES.getOrDefault(str(a, "type"), str(a, "type")))).append(" ")
                .append(esc(str(a, "display_id"))).append("</h1>\n<p>").append(esc(str(tenant, "name")))
                .append(", ").append(date(a)).append("</p>\n<table>\n");
        for (String[] row : HEADER) {
            if (!str(a, row[0]).isEmpty())
                h.append("<tr><th>").append(row[1]).append("</th><td>").append(esc(str(a, row[0]))).append("</td></tr>\n");
        }
        h.append("</table>\n<h2>Mottakere</h2>\n<ul>\n");
        for (JsonElement r : a.getAsJsonArray("recipients"))
            h.append("<li>").append(esc(str(r.getAsJsonObject(), "name"))).append(" &lt;").append(esc(str(r.getAsJsonObject(), "email"))).append("&gt;</li>\n");
        h.append("</ul>\n");
        media(h, a);
        wasteDisposals(h, a);
        for (Map.Entry<String, JsonElement> p : a.getAsJsonObject("parts").entrySet()) {
            JsonObject part = p.getValue().getAsJsonObject();
            h.append("<h2>").append(esc(str(part, "title"))).append("</h2>\n<table>\n");
            for (Map.Entry<String, JsonElement> f : part.entrySet()) {
                if (!PART_SKIP.contains(f.getKey()) && f.getValue().isJsonPrimitive() && !f.getValue().getAsString().isEmpty())
                    h.append("<tr><th>").append(esc(f.getKey())).append("</th><td>").append(esc(f.getValue().getAsString())).append("</td></tr>\n");
            }
            if (part.get("checklist_fields") instanceof JsonObject) {
                for (Map.Entry<String, JsonElement> f : part.getAsJsonObject("checklist_fields").entrySet()) {
                    JsonObject field = f.getValue().getAsJsonObject();
                    h.append("<tr><th>").append(esc(field.has("label") ? str(field, "label") : f.getKey())).append("</th><td>")
                            .append(esc(str(field, "value"))).append("</td></tr>\n");
                }
            }
            h.append("</table>\n");
            if (part.get("observations") instanceof JsonObject) {
                h.append("<h3>Observasjoner</h3>\n<table>\n<tr><th>Posisjon</th><th>Klokke</th><th>Kode</th><th>Merknad</th><th>Klasse</th></tr>\n");
                for (JsonObject o : sortedObservations(part.getAsJsonObject("observations"))) {
                    h.append("<tr><td>").append(esc(str(o, "position"))).append(" m</td><td>").append(esc(str(o, "clock")))
                            .append("</td><td>").append(esc(str(o, "type") + " " + str(o, "secondary") + " " + str(o, "tertiary")).trim())
                            .append("</td><td>").append(esc(str(o, "remark"))).append("</td><td>").append(esc(str(o, "grade"))).append("</td></tr>\n");
                    h.append("<tr><td colspan=\"5\">");
                    media(h, o);
                    h.append("</td></tr>\n");
                }
                h.append("</table>\n");
            }
            List<JsonObject> videos = new ArrayList<>();
            if (part.get("video") instanceof JsonObject)
                videos.add(part.getAsJsonObject("video"));
            if (part.get("videos") instanceof JsonObject) {
                for (Map.Entry<String, JsonElement> v : part.getAsJsonObject("videos").entrySet())
                    videos.add(v.getValue().getAsJsonObject());
            }
            for (JsonObject v : videos) {
                h.append("<p>Video: <a href=\"../media/video/").append(esc(str(v, "uuid"))).append(".").append(esc(str(v, "extension")))
                        .append("\">").append(esc(str(v, "name"))).append("</a></p>\n");
            }
            media(h, part);
            wasteDisposals(h, part);
        }
        return h.append("</body></html>\n").toString();
    }

    /** SI first, IA and IF last, the rest by position. */
    private static List<JsonObject> sortedObservations(JsonObject observations) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> o : observations.entrySet())
            list.add(o.getValue().getAsJsonObject());
        list.sort(Comparator.comparingInt((JsonObject o) -> str(o, "type").equals("SI") ? 0 : str(o, "type").matches("IA|IF") ? 2 : 1)
                .thenComparingDouble(o -> str(o, "position").isEmpty() ? 0 : Double.parseDouble(str(o, "position"))));
        return list;
    }

    /** Thumbnails linking to the annotated images, and attachment links, of one holder. */
    private static void media(StringBuilder h, JsonObject holder) {
        if (holder.get("images") instanceof JsonObject && holder.getAsJsonObject("images").size() > 0) {
            h.append("<p>");
            for (Map.Entry<String, JsonElement> i : holder.getAsJsonObject("images").entrySet()) {
                JsonObject image = i.getValue().getAsJsonObject();
                String full = str(image, "imageAnnotatedFileSha1").isEmpty() ? str(image, "imageOriginalFileSha1") : str(image, "imageAnnotatedFileSha1");
                String thumb = str(image, "imageAnnotatedThumbnailFileSha1").isEmpty() ? full : str(image, "imageAnnotatedThumbnailFileSha1");
                h.append("<a href=\"../../../media/image/").append(esc(full)).append(".jpg\"><img width=\"200\" src=\"../../../media/image/")
                        .append(esc(thumb)).append(".jpg\"></a>\n");
            }
            h.append("</p>\n");
        }
        if (holder.get("attachments") instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> at : holder.getAsJsonObject("attachments").entrySet()) {
                JsonObject attachment = at.getValue().getAsJsonObject();
                String file = str(attachment, "attachmentOriginalFilename");
                String ext = file.lastIndexOf('.') >= 0 ? file.substring(file.lastIndexOf('.')) : "";
                h.append("<p>Vedlegg: <a href=\"../../../media/attachment/").append(esc(str(attachment, "attachmentOriginalFileSha1")))
                        .append(esc(ext)).append("\">").append(esc(str(attachment, "name"))).append("</a></p>\n");
            }
        }
    }

    private static void wasteDisposals(StringBuilder h, JsonObject holder) {
        if (!(holder.get("waste_disposals") instanceof JsonObject) || holder.getAsJsonObject("waste_disposals").size() == 0)
            return;
        h.append("<h3>Tømminger</h3>\n<table>\n<tr><th>Avfallstype</th><th>Mengde (tonn)</th><th>Mottak</th><th>Kommentar</th></tr>\n");
        for (Map.Entry<String, JsonElement> w : holder.getAsJsonObject("waste_disposals").entrySet()) {
            JsonObject d = w.getValue().getAsJsonObject();
            h.append("<tr><td>").append(esc(str(d, "waste_type_name"))).append("</td><td>").append(esc(str(d, "amount")))
                    .append("</td><td>").append(esc(str(d, "disposal_location_name"))).append("</td><td>")
                    .append(esc(str(d, "comment"))).append("</td></tr>\n");
        }
        h.append("</table>\n");
    }

    private static String date(JsonObject a) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(a.get("date").getAsLong() * 1000));
        } catch (RuntimeException e) {
            return "";
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A one-page PDF with the certificate's lines in Helvetica. */
    static byte[] certificatePdf(String name, JsonObject a, JsonObject part, String gnr, String bnr) {
        String[] lines = {name, "", "Oppdrag: " + str(a, "display_id"), "Dato: " + date(a), "Kunde: " + str(a, "customer"),
                "Adresse: " + (str(a, "address1") + " " + str(a, "address2")).trim(), "Del: " + str(part, "title"),
                "Gnr: " + gnr + "  Bnr: " + bnr, "Utført av: " + str(a, "operator")};
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 14 TL 50 780 Td\n");
        for (String line : lines)
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        text.append("ET\n");
        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.length + " >>\nstream\n" + new String(content, StandardCharsets.ISO_8859_1) + "endstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
