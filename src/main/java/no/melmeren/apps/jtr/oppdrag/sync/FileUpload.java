package no.melmeren.apps.jtr.oppdrag.sync;

/**
 * A file queued for upload. filePath is relative to the directory of its kind (images,
 * signatures, attachments or videos), and sha1 is the digest of the bytes to send.
 */
public class FileUpload {

    public String filePath;
    public String sha1;

    public FileUpload(String filePath, String sha1) {
        this.filePath = filePath;
        this.sha1 = sha1;
    }
}
