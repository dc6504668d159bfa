/*
 * Runs PreviewActivity under Robolectric against the local HTTP backend from AppTestCase, whose
 * tenant 1 state backendUp seeds before the tests. The first test writes one report photo onto the
 * device and expects the preview to upload it, load the backend's report page with the session
 * headers, and give up with a dialog when an image exists nowhere. The second swaps the backend
 * for a server on the same port that holds the image check until the activity is destroyed, then
 * checks that the late failure shows no dialog; it restarts and reseeds the backend when done. The
 * third drives the recipients dialog and reads the sent mail from the backend's outbox. The tests
 * and the server threads share the backend's tenant state, so the tests touch it only while
 * holding the backend's lock.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import no.melmeren.apps.jtr.oppdrag.activity.PreviewActivity;

/** The report preview (J45) and sending the report by email (J46), against the stand-in backend. */
public class PreviewTest extends AppTestCase {

    /**
     * Keys of assignments in tenant 1's backend state.
     */
    private static final String INSPECTION = "c7abdf6a-b039-4078-9241-1a2a41bbd4bb";
    private static final String PUMPING = "2e520ad2-c4f0-4902-9feb-aec65e54aa2e";
    private static final String POST_RENEWAL = "6d965828-8199-4832-9285-62be7a763db8";
    /**
     * The content itself does not matter; the backend names the uploaded blob by its SHA-1.
     */
    private static final byte[] PHOTO = "photo taken on this device".getBytes(StandardCharsets.UTF_8);
    /**
     * Relative to the app's image directory; the same string goes in imageOriginalFilename, so the
     * app can find the file on the device.
     */
    private static final String PHOTO_PATH = "assignment_" + PUMPING + "/photo.jpg";
    private static String photoSha1;

    /** The backend knows an image of the pumping report (and one of the post-renewal report) whose file it never got. */
    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
        // Lowercase hex, the same form the test looks for in the blobs directory and the report
        // HTML.
        photoSha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(PHOTO));
        // Locks the same monitor the tests use when reading this state.
        synchronized (backend) {
            JsonObject assignments = backend.tenantState(1).getAsJsonObject("assignments");
            assignments.getAsJsonObject(PUMPING).add("images", image("b5d1a1f2-6c1e-4a47-9f39-2b1f3f5a0c11", PHOTO_PATH, photoSha1));
            // A hash for which no test writes a file, so no device can supply this image.
            assignments.getAsJsonObject(POST_RENEWAL).add("images", image("0c2e7b1a-3d4f-4e5a-8b6c-7d8e9f0a1b2c",
                    "assignment_" + POST_RENEWAL + "/lost.jpg", "0123456789abcdef0123456789abcdef01234567"));
            // One valid and one invalid address; the third test expects only the valid one among
            // the recipients.
            assignments.getAsJsonObject(INSPECTION).addProperty("extra_recipients", "ekstra@bergen-va.test, ikke-en-adresse");
        }
    }

    /**
     * Builds an images object keyed by the image uuid, with the same hash for the original,
     * annotated and thumbnail files; add() replaces any images property already there.
     */
    private static JsonObject image(String uuid, String path, String sha1) {
        return JsonParser.parseString("{\"" + uuid + "\": {\"uuid\": \"" + uuid + "\", \"imageOriginalFilename\": \"" + path
                + "\", \"imageOriginalFileSha1\": \"" + sha1 + "\", \"imageAnnotatedFileSha1\": \"" + sha1
                + "\", \"imageAnnotatedThumbnailFileSha1\": \"" + sha1 + "\", \"imageAnnotations\": []}}").getAsJsonObject();
    }

    private PreviewActivity openPreview(String assignmentUuid) {
        Intent intent = new Intent(app(), PreviewActivity.class).putExtra("assignmentUuid", assignmentUuid);
        // setup() takes the activity through create, start and resume, which begins the image
        // check.
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    private static ShadowWebView webView(PreviewActivity preview) {
        return shadowOf((WebView) preview.findViewById(R.id.webview));
    }

    private String reportUrl(String assignmentUuid) {
        // The backend string resource must end with a slash for this join to form a path.
        return app().getString(R.string.app_backend) + "report/" + assignmentUuid + "/view/preview";
    }

    /** The photo the backend misses is uploaded again from the device, then the backend's report page is loaded with the session's headers. */
    @Test
    public void previewUploadsMissingImagesAndShowsTheBackendsReport() throws Exception {
        // The file must exist before the preview opens, or the missing image could not be
        // uploaded.
        File photo = new File(app().getFileLocationForImages(), PHOTO_PATH);
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), PHOTO);
        login(USER_EMAIL, USER_PASSWORD);

        PreviewActivity preview = openPreview(PUMPING);
        // The page is loaded only after the image check, so a loaded URL marks the end of the
        // upload.
        waitFor(() -> webView(preview).getLastLoadedUrl() != null, 60);
        // The upload reached the backend, which stores it under blobs named by its SHA-1.
        assertTrue(new File(new File(backend.dataDir(), "blobs"), photoSha1).exists());
        assertEquals(reportUrl(PUMPING), webView(preview).getLastLoadedUrl());
        Map<String, String> headers = webView(preview).getLastAdditionalHttpHeaders();
        assertEquals(app().getAuthHeaders(), headers);
        // Tenant 1 is the tenant whose state was seeded.
        assertEquals("1", headers.get(JtrApplication.HTTP_HEADER_TENANT_ID));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.webview).getVisibility());
        assertTrue(((WebView) preview.findViewById(R.id.webview)).getSettings().getUserAgentString().contains("(ZAPIT_Rapportering/"));

        // ShadowWebView records loads without fetching them, so the test requests the page itself
        // with the same headers.
        HttpURLConnection page = (HttpURLConnection) new URL(webView(preview).getLastLoadedUrl()).openConnection();
        headers.forEach(page::setRequestProperty);
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("Slamtømming"));
            // The report points at the uploaded image by its hash.
            assertTrue(html.contains("media/image/" + photoSha1));
        }

        // An image that is on no device: the report can't be made, and the screen closes
        PreviewActivity lost = openPreview(POST_RENEWAL);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 60);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog, "Bilder mangler"));
        // Confirming the dialog closes the screen without loading any report.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(lost::isFinishing, 5);
        assertEquals(null, webView(lost).getLastLoadedUrl());
    }

    /** The user leaves while the backend is still asked about the images: its late answer shows nothing. */
    @Test
    public void leavingDuringTheCheckShowsNoDialogAfterwards() throws Exception {
        login(USER_EMAIL, USER_PASSWORD);
        // Waits until sync has the pumping locally, so the preview can open after the backend is
        // gone.
        waitFor(() -> app().getModelSyncManager().getAssignmentObservable(PUMPING).take(1).test().values().size() == 1, 60);
        // Frees the port for the slow server below.
        stopBackend();
        // asked: the verify request arrived; answer: the test releases it; answered: its response
        // went out.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", BACKEND_PORT), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        // Every request gets a 500 with no body; only paths ending in /verify wait for the
        // release.
        slow.createContext("/", exchange -> {
            boolean verify = exchange.getRequestURI().getPath().endsWith("/verify");
            if (verify) {
                asked.countDown();
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            if (verify) {
                answered.countDown();
            }
        });
        slow.start();
        try {
            ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class,
                    new Intent(app(), PreviewActivity.class).putExtra("assignmentUuid", PUMPING)).setup();
            waitFor(() -> asked.getCount() == 0, 30);
            // The activity is destroyed before the answer is released, so the failure arrives
            // after the screen is gone.
            controller.pause().stop().destroy();
            answer.countDown();
            answered.await();
            // answered only says the response left the server; the pause lets the client's
            // callback reach the main looper, which the next line runs.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // No dialog at all also passes.
            assertTrue(dialog == null || !shows(dialog, "Kan ikke sjekke status på oppdraget"));
        } finally {
            slow.stop(0);
            // Reseeds the backend for the tests that follow.
            backendUp();
        }
    }

    /**
     * findViewsWithText matches a substring of a view's text, ignoring case; the dialog must also
     * still be showing.
     */
    static boolean shows(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return dialog.isShowing() && !found.isEmpty();
    }

    /**
     * Reads each row's address in on-screen order.
     */
    private static List<String> rows(ViewGroup container) {
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            emails.add(((TextView) container.getChildAt(i).findViewById(R.id.email_textview)).getText().toString());
        }
        return emails;
    }

    /** The recipients are the assignment's and its valid extra ones; an added valid address goes too, an invalid one can't be added. */
    @Test
    public void sendingTheReportReachesTheBackendsOutbox() throws Exception {
        login(USER_EMAIL, USER_PASSWORD);
        PreviewActivity preview = openPreview(INSPECTION);
        View send = preview.findViewById(R.id.send_button);
        // Sending is allowed only once the preview is ready.
        waitFor(send::isEnabled, 60);
        send.performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup recipients = dialog.findViewById(R.id.recipients_container);
        // The assignment's recipients come first, then the valid extra one; the invalid one is
        // dropped.
        assertEquals(List.of("rapport@rorservice.test", "lise.berg@bergen-va.test", "ekstra@bergen-va.test"), rows(recipients));
        // Mandatory recipients can't be removed before the report is sent
        assertEquals(null, recipients.getChildAt(0).findViewById(R.id.remove_recipient_button));

        dialog.findViewById(R.id.add_recipient_button).performClick();
        EditText address = dialog.findViewById(R.id.add_recipient_edittext);
        View ok = dialog.findViewById(R.id.add_recipient_ok);
        Button sendReport = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Sending stays off while an address is being entered.
        assertFalse(sendReport.isEnabled());
        // A domain without a dot is rejected.
        address.setText("ikke@gyldig");
        assertFalse(ok.isEnabled());
        address.setText("driftsleder@bergen-va.test");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(sendReport.isEnabled());
        // An added address can be taken away again
        dialog.findViewById(R.id.add_recipient_button).performClick();
        address.setText("feil@bergen-va.test");
        ok.performClick();
        // Row 4 is the fifth: three given recipients, the first added address, then this one.
        recipients.getChildAt(4).findViewById(R.id.remove_recipient_button).performClick();
        assertEquals(List.of("rapport@rorservice.test", "lise.berg@bergen-va.test", "ekstra@bergen-va.test", "driftsleder@bergen-va.test"), rows(recipients));
        sendReport.performClick();
        waitFor(() -> shows(ShadowDialog.getLatestDialog(), "Sender rapport"), 60);

        File outbox = new File(backend.dataDir(), "outbox");
        // The backend writes each mail as a JSON file; exactly one must appear.
        waitFor(() -> outbox.list((dir, name) -> name.endsWith(".json")).length == 1, 60);
        JsonObject mail = JsonParser.parseString(new String(Files.readAllBytes(outbox.listFiles((dir, name) -> name.endsWith(".json"))[0].toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> to = new ArrayList<>();
        for (JsonElement r : mail.getAsJsonArray("to")) {
            to.add(r.getAsJsonObject().get("email").getAsString());
        }
        // The recipients, in order, exactly as the dialog listed them.
        assertEquals(List.of("rapport@rorservice.test", "lise.berg@bergen-va.test", "ekstra@bergen-va.test", "driftsleder@bergen-va.test"), to);
        synchronized (backend) {
            // The backend marks the assignment as sent.
            assertEquals("report_sent", backend.tenantState(1).getAsJsonObject("assignments").getAsJsonObject(INSPECTION).get("status").getAsString());
        }
        waitFor(() -> shows(ShadowDialog.getLatestDialog(), "Rapporten er sendt."), 60);
    }
}
