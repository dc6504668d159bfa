package no.melmeren.apps.jtr.oppdrag.model;

import java.io.File;
import java.util.Map;

/**
 * A file attached to an assignment or a part. attachmentOriginalFilename is relative to the
 * attachments directory, e.g. "assignment_<a>/part_<p>/<uuid>.pdf".
 */
public class Attachment {
    public String uuid;
    public String name;
    public String attachmentOriginalFilename;
    public String attachmentOriginalFileSha1;
    /**
     * Set when the backend generated the file from a GuaranteeCertificate.
     */
    public Integer guarantee_certificate_id;

    public File getAttachmentOriginalFile(File attachmentsDirectory) {
        return new File(attachmentsDirectory, attachmentOriginalFilename);
    }

    /**
     * Accepts an Attachment as it is, or a map of its fields (as a mutation read back from JSON
     * holds). Anything else gives null.
     */
    public static Attachment fromObject(Object object) {
        if (object instanceof Attachment)
            return (Attachment) object;
        if (!(object instanceof Map))
            return null;
        Map<?, ?> map = (Map<?, ?>) object;
        Attachment attachment = new Attachment();
        attachment.uuid = (String) map.get("uuid");
        attachment.name = (String) map.get("name");
        attachment.attachmentOriginalFilename = (String) map.get("attachmentOriginalFilename");
        attachment.attachmentOriginalFileSha1 = (String) map.get("attachmentOriginalFileSha1");
        Object certificateId = map.get("guarantee_certificate_id");
        attachment.guarantee_certificate_id = certificateId instanceof Number ? ((Number) certificateId).intValue() : null;
        return attachment;
    }
}
