package no.melmeren.apps.jtr.oppdrag.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.trello.rxlifecycle4.android.ActivityEvent;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;

/**
 * Superclass of every screen. A screen that requires login goes to LoginActivity as soon as the
 * login state says logged out, for example after a logout or a 401 from the backend.
 */
public class BaseActivity extends RxAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (requiresLogin()) {
            ((JtrApplication) getApplication()).getLoginStateObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(state -> {
                        if (!state.loggedIn && !isFinishing()) {
                            // The whole task is replaced, so Back does not return to this screen
                            Intent intent = new Intent(this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
        }
    }

    protected boolean requiresLogin() {
        return true;
    }

    /**
     * Replaces the action bar's content with the given layout and returns the inflated view.
     */
    protected View showCustomActionBar(int layoutResId, boolean showBackButton) {
        View view = getLayoutInflater().inflate(layoutResId, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(showBackButton);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The error icon shows a failed sync (network), the backend icon a 5xx answer. Any view may be
     * null. The indicators follow the sync until the screen is destroyed.
     */
    protected void setupModelSyncIndicators(View lastSyncErrorIcon, View lastSyncErrorBackendIcon, View synchronizingIndicator) {
        ((JtrApplication) getApplication()).getModelSyncManager().getCurrentlySynchronizingSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(status -> {
                    if (lastSyncErrorIcon != null) {
                        lastSyncErrorIcon.setVisibility(status.lastSyncError && !status.lastSyncErrorBackend ? View.VISIBLE : View.GONE);
                    }
                    if (lastSyncErrorBackendIcon != null) {
                        lastSyncErrorBackendIcon.setVisibility(status.lastSyncError && status.lastSyncErrorBackend ? View.VISIBLE : View.GONE);
                    }
                    if (synchronizingIndicator != null) {
                        synchronizingIndicator.setVisibility(status.currentlySynchronizing ? View.VISIBLE : View.INVISIBLE);
                    }
                });
    }

    /**
     * Copies on a background thread behind a progress dialog; the progress is the destination's
     * length against fileSize. The callback gets the SHA-1 of the copy on the main thread.
     */
    protected void copyFileAsyncWithDialog(Uri uri, Long fileSize, File destination, Consumer<String> onCopied) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Kopierer filen...");
        dialog.setCancelable(false);
        boolean sizeKnown = fileSize != null && fileSize > 0;
        if (sizeKnown) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
        }
        dialog.show();

        Disposable progress = Observable.interval(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    if (sizeKnown) {
                        dialog.setProgress((int) Math.min(100, destination.length() * 100 / fileSize));
                    }
                });

        Observable.fromCallable(() -> FileUtil.copyUriToFileAndCalculateSha1(this, uri, destination))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    progress.dispose();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                })
                .subscribe(onCopied, throwable -> {
                    Toast.makeText(this, "Kunne ikke kopiere filen", Toast.LENGTH_LONG).show();
                    Log.e("BaseActivity", "Failed to copy uri to file", throwable);
                });
    }

    /**
     * Returns "<baseName>.<extension>", or "<baseName>_2.<extension>", "_3" and so on when the
     * name is taken.
     */
    protected String findNextName(Set<String> existingNames, String baseName, String extension) {
        if (baseName == null || baseName.isEmpty()) {
            baseName = "video";
        }
        String name = baseName + "." + extension;
        for (int i = 2; existingNames.contains(name); i++) {
            name = baseName + "_" + i + "." + extension;
        }
        return name;
    }

    /**
     * Content URIs ask their provider; other URIs go by the extension.
     */
    public String getMimeTypeFromUri(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Gives 0 when the size is unknown.
     */
    public Long getFileSizeFromUri(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        return 0L;
    }
}
