package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class FileUtil {

    private static final int BUFFER_SIZE = 64 * 1024;

    private FileUtil() {
    }

    /**
     * Lowercase hex SHA-1 of the file's bytes.
     */
    public static String getFileSha1Digest(File file) throws IOException {
        MessageDigest digest = createSha1Digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * Copies the content behind the uri into the file and returns the SHA-1 of what was written,
     * so the source is read only once.
     */
    public static String copyUriToFileAndCalculateSha1(Context context, Uri uri, File file) throws IOException {
        MessageDigest digest = createSha1Digest();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Could not open " + uri);
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * Writes the whole stream into the file, replacing it, and closes the stream.
     */
    public static void writeInputStreamToFile(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Renames from to to, but only when from exists and to does not, so nothing is overwritten.
     */
    public static void nonDestructivelyRenameFile(File from, File to) {
        if (from.exists() && !to.exists()) {
            from.renameTo(to);
        }
    }

    /**
     * Request body holding chunk number chunkNum (from 0) of the file, chunkSize bytes long except
     * for the last chunk.
     */
    public static RequestBody getChunkRequestBody(MediaType mediaType, File file, int chunkNum, long chunkSize) {
        final long offset = chunkNum * chunkSize;
        final long length = Math.max(0, Math.min(chunkSize, file.length() - offset));
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(offset);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long remaining = length;
                    while (remaining > 0) {
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (read == -1) {
                            throw new IOException("Unexpected end of " + file);
                        }
                        sink.write(buffer, 0, read);
                        remaining -= read;
                    }
                }
            }
        };
    }

    /**
     * "/a/images/assignment_x/1.jpg" relative to "/a/images" is "assignment_x/1.jpg". A path
     * outside the base is returned unchanged.
     */
    public static String getRelativePath(String path, String basePath) {
        String base = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.startsWith(base) ? path.substring(base.length()) : path;
    }

    /**
     * Replaces characters that are not allowed in file names with '_'. Null gives "".
     */
    public static String sanitizeFilename(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /**
     * The extension without its dot ("pdf" for "report.pdf"), or "" when there is none.
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        int separator = filename.lastIndexOf('/');
        return dot > separator && dot >= 0 ? filename.substring(dot + 1) : "";
    }

    private static MessageDigest createSha1Digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
