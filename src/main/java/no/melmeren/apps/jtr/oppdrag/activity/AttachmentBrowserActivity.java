/*
 * Browses a list of attachments passed in as JSON in the launching intent, showing the name, type,
 * size and position of one at a time. The list, the index and the edit flag are read once in
 * onCreate and then shared by every click handler. showAttachment is the one place that moves
 * currentIndex and refreshes the views, and both navigation and delete go through it. Open builds
 * a view intent for a local or a backend copy, and a confirmed delete updates the sync manager,
 * the list in memory and the activity result together.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding4.view.RxView;

import java.io.File;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;

/**
 * Shows the attachments one at a time. Opening hands the file to another app; deleting (only when
 * the assignment is editable) queues the delete and returns the remaining attachments under
 * "jtr_attachments".
 */
public class AttachmentBrowserActivity extends BaseActivity {

    /**
     * Cast once in onCreate; it supplies the Gson instance, the attachment directory and the sync
     * manager that every later step uses.
     */
    private JtrApplication application;

    /**
     * Deserialized from the "jtr_attachments" extra and then changed in place by deletes, so the
     * result built after a delete holds what remains.
     */
    private List<Attachment> attachments;
    /**
     * Index of the shown attachment; after onCreate only showAttachment writes it, and it keeps it
     * within 0..size-1.
     */
    private int currentIndex;
    private boolean editable;

    private TextView nameTextView;
    private TextView infoTextView;
    private TextView positionTextView;
    private View previousButton;
    private View nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (JtrApplication) getApplication();

        // The TypeToken carries the generic List<Attachment> type to Gson, which a plain
        // List.class would lose.
        attachments = application.getGson().fromJson(getIntent().getStringExtra("jtr_attachments"),
                new TypeToken<List<Attachment>>(){}.getType());
        // Defaults to 0; an out-of-range value is clamped by the first showAttachment call.
        currentIndex = getIntent().getIntExtra("initial_selected_index", 0);
        editable = getIntent().getBooleanExtra("assignment_editable", false);

        setContentView(R.layout.activity_attachment_browser);

        nameTextView = findViewById(R.id.attachment_name_textview);
        infoTextView = findViewById(R.id.attachment_info_textview);
        positionTextView = findViewById(R.id.position_textview);
        previousButton = findViewById(R.id.previous_button);
        nextButton = findViewById(R.id.next_button);
        View deleteButton = findViewById(R.id.delete_button);

        // GONE rather than INVISIBLE, so a read-only screen reserves no space for the button.
        deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);

        // Navigation passes an index one step away and leaves clamping to showAttachment, so a
        // click at either end just redisplays the same attachment.
        RxView.clicks(previousButton).compose(bindToLifecycle()).subscribe(o -> showAttachment(currentIndex - 1));
        RxView.clicks(nextButton).compose(bindToLifecycle()).subscribe(o -> showAttachment(currentIndex + 1));
        RxView.clicks(findViewById(R.id.open_button)).compose(bindToLifecycle()).subscribe(o -> openAttachment(attachments.get(currentIndex)));
        // The attachment is captured when the dialog opens, so confirming deletes exactly the one
        // named in the title.
        RxView.clicks(deleteButton).compose(bindToLifecycle()).subscribe(o -> {
            Attachment attachment = attachments.get(currentIndex);
            new AlertDialog.Builder(this)
                    .setTitle("Vil du slette vedlegget " + attachment.name + "?")
                    .setPositiveButton("Slett", (dialog, which) -> deleteAttachment(attachment))
                    .setNegativeButton("Avbryt", null)
                    .show();
        });

        showAttachment(currentIndex);
    }

    private void showAttachment(int index) {
        // Clamps into range: with 3 attachments, -1 becomes 0 and 3 becomes 2. The list must be
        // non-empty here, which is why deleteAttachment finishes instead of calling this once it
        // is empty.
        currentIndex = Math.max(0, Math.min(attachments.size() - 1, index));
        Attachment attachment = attachments.get(currentIndex);

        nameTextView.setText(attachment.name);
        // Whether this file exists on the device decides whether a size can be shown.
        File file = attachment.getAttachmentOriginalFile(application.getFileLocationForAttachments());
        String extension = FileUtil.getExtension(attachment.attachmentOriginalFilename).toUpperCase();
        // Size is rounded up to whole kilobytes: 1 byte gives (1+1023)/1024 = 1 kB, 1024 bytes
        // give 1 kB, 1025 bytes give 2 kB. Without a local file only the extension is shown.
        infoTextView.setText(file.isFile() ? extension + ", " + (file.length() + 1023) / 1024 + " kB" : extension);
        // Position is 1-based, so index 0 of 3 reads "1 / 3".
        positionTextView.setText((currentIndex + 1) + " / " + attachments.size());
        previousButton.setEnabled(currentIndex > 0);
        nextButton.setEnabled(currentIndex < attachments.size() - 1);
    }

    /**
     * A file on the device goes through the FileProvider; one that is only on the backend is
     * opened from there.
     */
    private void openAttachment(Attachment attachment) {
        File file = attachment.getAttachmentOriginalFile(application.getFileLocationForAttachments());
        String extension = FileUtil.getExtension(attachment.attachmentOriginalFilename);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (file.isFile()) {
            Uri uri = FileProvider.getUriForFile(this, "no.xplorit.zapit.rapportering.fileprovider", file);
            // The MIME type is looked up from the lower-cased extension.
            intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
            // Without this flag the receiving app could not read the content URI handed out by the
            // FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // A backend copy is addressed by the SHA-1 of the original file plus its extension,
            // under media/attachment/ of the app_backend base URL.
            intent.setData(Uri.parse(getResources().getString(R.string.app_backend) + "media/attachment/"
                    + attachment.attachmentOriginalFileSha1 + "." + extension));
        }
        // When no installed app handles the type or URL, ActivityNotFoundException is raised, and
        // it becomes a toast instead of a crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Fant ingen app som kan åpne vedlegget", Toast.LENGTH_LONG).show();
        }
    }

    private void deleteAttachment(Attachment attachment) {
        // The delete is queued with the sync manager before the local list changes.
        application.getModelSyncManager().applyAttachmentDeleteFromAttachmentBrowser(attachment);
        attachments.remove(attachment);

        // The result is replaced on every delete, so the caller gets the latest list however the
        // screen is left.
        Intent result = new Intent();
        result.putExtra("jtr_attachments", application.getGson().toJson(attachments,
                new TypeToken<List<Attachment>>(){}.getType()));
        setResult(RESULT_OK, result);

        // Finishing on an empty list keeps showAttachment from indexing into nothing. Otherwise
        // the same index is shown again, clamped if needed: deleting item 3 of 3 at index 2 shows
        // index 1.
        if (attachments.isEmpty()) {
            finish();
        } else {
            showAttachment(currentIndex);
        }
    }
}
