package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteObservationMutation;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class AssignmentPartPagerAdapter extends PagerAdapter {
    /**
     * Mutable form values shared between prepareEditObservationForm and the subject. Empty strings
     * mean "not chosen", and null type or position means "not set".
     */
    class EditObservationFormState {
        String secondary = "";
        String tertiary = "";

        public ObservationType type = null;
        public Float position = null;
        String grade = "";
        String remark = "";
        String clock = "";
        boolean isFirstRun = true;

        private EditObservationFormState() {}
    }

    private AlertDialog editObservationDialog = null;
    private Observation editObservationObject = null;
    private String editObservationUuid = null;
    private ViewGroup editObservationImageContainer = null;
    private boolean editObservationImagesAdded = false;

    EditObservationFormState videoObservationEditorState = null;
    BehaviorSubject<EditObservationFormState> videoObservationEditorSubject = null;
    VLCVideoLayout videoObservationEditorVideoView = null;
    int videoObservationEditorPrevContainerWidth = 0;
    int videoObservationEditorPrevContainerHeight = 0;

    private AssignmentActivity activity;
    private JtrApplication application;
    private String assignmentUuid;

    /**
     * This opens a dialog that plays a video with seek controls and lets the user add observations
     * from it. Each added image is a grabbed frame that records the video uuid and the frame time.
     * Editor state is kept in the adapter's fields and cleared on Cancel, on Save and on dismiss.
     */
    private void showVideoObservationEditorDialog(Inspection inspection, View anchor, Video video) {
        anchor.getRootView().requestFocus();

        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        ScrollView dv = (ScrollView) inflater.inflate(R.layout.dialog_video_observation_editor, null);

        View videoViewContainer = dv.findViewById(R.id.video_view_container);
        videoObservationEditorVideoView = (VLCVideoLayout)dv.findViewById(R.id.video_view);
        ProgressBar videoProgress = (ProgressBar)dv.findViewById(R.id.video_progress);
        TextView videoPosition = (TextView)dv.findViewById(R.id.video_position);
        View controlVideoGotoStart = dv.findViewById(R.id.control_video_goto_start);
        View controlVideoBack30Sec = dv.findViewById(R.id.control_video_back_30sec);
        View controlVideoBack10Sec = dv.findViewById(R.id.control_video_back_10sec);
        View controlVideoPause = dv.findViewById(R.id.control_video_pause);
        View controlVideoPlay = dv.findViewById(R.id.control_video_play);
        View controlVideoForward10sec = dv.findViewById(R.id.control_video_forward_10sec);
        View controlVideoForward30sec = dv.findViewById(R.id.control_video_forward_30sec);
        View controlVideoGotoEnd = dv.findViewById(R.id.control_video_goto_end);

        View addObservationButton = dv.findViewById(R.id.add_observation_button);
        ViewGroup editObservationFormContainer = dv.findViewById(R.id.edit_observation_form_container);
        View editObservationButtons = dv.findViewById(R.id.edit_observation_buttons);
        View editObservationCancelButton = dv.findViewById(R.id.edit_observation_cancel);
        View editObservationSaveButton = dv.findViewById(R.id.edit_observation_save);

        editObservationDialog =
            new AlertDialog.Builder(anchor.getContext())
                .setTitle("Video")
                .setView(dv)
                .setPositiveButton("Lukk", (dialog, which) -> { dialog.dismiss(); })
                .setOnDismissListener(dialog -> {
                    // Images captured for a new observation are stored under editObservationUuid
                    // before anything is saved. If the dialog closes while such a form is still
                    // open, that observation is deleted so the images do not stay behind. When no
                    // image was added there is nothing to remove.
                    if (editObservationImagesAdded && editObservationObject == null && editObservationUuid != null) {
                        application.getModelSyncManager().applyMutation(
                            new DeleteObservationMutation(assignmentUuid, inspection.uuid, editObservationUuid)
                        );
                    }

                    editObservationUuid = null;
                    editObservationDialog = null;
                    editObservationImageContainer = null;

                    // The subject is null when the dialog closes without a form ever being opened.
                    if (videoObservationEditorSubject != null) {
                        videoObservationEditorSubject.onComplete();
                        videoObservationEditorSubject = null;
                        videoObservationEditorState = null;
                    }
                    editObservationObject = null;
                    editObservationUuid = null;
                    editObservationImageContainer = null;
                    editObservationImagesAdded = false;

                    videoObservationEditorVideoView = null;
                    videoObservationEditorPrevContainerWidth = 0;
                    videoObservationEditorPrevContainerHeight = 0;
                })
                .create();
        editObservationDialog.show();
        // Once these flags are cleared, text fields inside the dialog can take focus and bring up
        // the soft keyboard.
        editObservationDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        editObservationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editObservationDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // With these options VLC keeps every frame, uses TCP for RTSP, starts paused and pauses at
        // the end instead of stopping. Frame stepping and frame capture rely on the player still
        // holding a frame.
        List<String> args = new ArrayList<>();
        args.add("--no-drop-late-frames");
        args.add("--no-skip-frames");
        args.add("--rtsp-tcp");
        args.add("--network-caching=150");
        args.add("--clock-jitter=0");
        args.add("--clock-synchro=0");
        args.add("--start-paused");
        args.add("--play-and-pause");
        args.add("-vvv");

        LibVLC libVLC = new LibVLC(anchor.getContext(), args);
        final MediaPlayer mediaPlayer = new MediaPlayer(libVLC);
        // The last argument selects TextureView output. The texture_video view looked up below,
        // and frame capture, depend on it.
        mediaPlayer.attachViews(videoObservationEditorVideoView, null, false, true);
        TextureView textureView = (TextureView)videoObservationEditorVideoView.findViewById(R.id.texture_video);
        textureView.setOpaque(false);

        Media m = null;
        // A local copy of the video is used when it exists. Otherwise the video is streamed from
        // the backend download path built from the assignment and video uuids.
        File localVideoFile = new File(application.getFileLocationForVideos(), video.uuid + "." + video.extension);
        if (localVideoFile.exists()) {
            m = new Media(libVLC, Uri.parse("file://"+ localVideoFile));
        } else {
            Uri uri = Uri.parse(anchor.getContext().getResources().getString(R.string.app_backend) + "report/"+assignmentUuid+"/media/videodownload/"+ video.uuid +"."+ video.extension +"/video."+ video.extension);
            m = new Media(libVLC, uri);
        }

        // Hardware decoding is enabled but not forced, so decoding can fall back to software.
        m.setHWDecoderEnabled(true, false);
        mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_ORIGINAL);
        mediaPlayer.setMedia(m);
        mediaPlayer.setVideoTrack(0);
        mediaPlayer.play();

        // Periodically fit the video into its container (honouring the sample aspect ratio) and update progress/controls
        Observable.interval(200, TimeUnit.MILLISECONDS, Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(RxView.detaches(dv))
            .subscribe(val -> {
                IMedia.VideoTrack t = mediaPlayer.getCurrentVideoTrack();
                if (t != null) {
                    int availableWidth = videoViewContainer.getWidth();
                    float availableHeight = videoViewContainer.getHeight();
                    int videoWidth = t.width;
                    int videoHeight = t.height;

                    // This corrects for non-square pixels using the sample aspect ratio. SAR 16:15
                    // on 720x576 widens the frame to 720*16/15 = 768x576. SAR 8:9 instead
                    // heightens it to 576*9/8 = 648, giving 720x648. sarDen > 0 keeps the division
                    // defined. When sarNum equals sarDen nothing changes.
                    if (t.sarDen > 0 && t.sarNum != t.sarDen) {
                        if (t.sarNum > t.sarDen) {
                            videoWidth = videoWidth * t.sarNum / t.sarDen;
                        } else {
                            videoHeight = videoHeight * t.sarDen / t.sarNum;
                        }
                    }

                    // The container is resized to match the video's display aspect at full width.
                    // A 1080 px wide container showing 768x576 becomes 1080*576/768 = 810 px high.
                    int newContainerHeight = availableWidth * videoHeight / videoWidth;
                    // Layout params are applied only when the height changes. This avoids a
                    // relayout on every 200 ms tick.
                    if (videoObservationEditorPrevContainerHeight != newContainerHeight) {
                        ViewGroup.LayoutParams p = videoViewContainer.getLayoutParams();
                        p.height = newContainerHeight;
                        videoViewContainer.setLayoutParams(p);
                        videoObservationEditorPrevContainerHeight = newContainerHeight;
                    }

                    AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams)videoObservationEditorVideoView.getLayoutParams();
                    // The video view keeps the video's own pixel size and is scaled down or up to
                    // fit. For example, min(1080/768, 810/576) gives 1.406.
                    float scale = Math.min(availableWidth / (float)videoWidth, availableHeight / videoHeight);

                    // Params are reapplied only when the container width, the video size or the
                    // scale has changed since the last tick.
                    if (availableWidth != videoObservationEditorPrevContainerWidth || p.width != videoWidth || videoObservationEditorVideoView.getScaleX() != scale) {
                        // The view is centred at its unscaled size. The default pivot for
                        // setScaleX and setScaleY is the view's centre, so the scaled frame stays
                        // centred in the container.
                        p.x = (int)((availableWidth-videoWidth) / 2f);
                        p.y = (int)((availableHeight-videoHeight) / 2f);
                        p.width = videoWidth;
                        p.height = videoHeight;
                        videoObservationEditorVideoView.setLayoutParams(p);
                        videoObservationEditorVideoView.setScaleX(scale);
                        videoObservationEditorVideoView.setScaleY(scale);
                        videoObservationEditorPrevContainerWidth = availableWidth;
                    }
                } else {
                    Log.d("APPA", "track is null");
                }

                long videoLength = mediaPlayer.getLength();
                long videoTime = mediaPlayer.getTime();
                // A length of 0 or less means the length is not known yet. The bar stays
                // indeterminate until it is.
                if (videoLength > 0) {
                    videoProgress.setIndeterminate(false);
                    videoProgress.setMax((int)videoLength);
                    videoProgress.setProgress((int)videoTime);
                } else {
                    videoProgress.setIndeterminate(true);
                }

                if (mediaPlayer.isPlaying()) {
                    controlVideoPlay.setVisibility(View.GONE);
                    controlVideoPause.setVisibility(View.VISIBLE);
                } else {
                    controlVideoPlay.setVisibility(View.VISIBLE);
                    controlVideoPause.setVisibility(View.GONE);
                }
                // This formats milliseconds as h:mm:ss. For example, 3725000 ms becomes 1:02:05.
                // The total is appended only when the length is known.
                int s = (int)videoTime / 1000;
                int m1 = s / 60;
                s = s % 60;
                int h1 = m1 / 60;
                m1 = m1 % 60;
                String ts = String.format("%d:%02d:%02d", h1, m1, s);
                if (videoLength > 0) {
                    s = (int)videoLength / 1000;
                    m1 = s / 60;
                    s = s % 60;
                    h1 = m1 / 60;
                    m1 = m1 % 60;
                    ts += String.format(" / %d:%02d:%02d", h1, m1, s);
                }
                videoPosition.setText(ts);
            });

        RxView.clicks(controlVideoGotoStart).takeUntil(RxView.detaches(dv)).subscribe(val -> { mediaPlayer.setTime(0); });
        // Seeking back is clamped at 0, and seeking forward at the length, so setTime never gets a
        // negative position or one past the end.
        RxView.clicks(controlVideoBack30Sec).takeUntil(RxView.detaches(dv)).subscribe(val -> { mediaPlayer.setTime(Math.max(0, mediaPlayer.getTime()-30*1000)); });
        RxView.clicks(controlVideoBack10Sec).takeUntil(RxView.detaches(dv)).subscribe(val -> { mediaPlayer.setTime(Math.max(0, mediaPlayer.getTime()-10*1000)); });
        RxView.clicks(controlVideoPause).takeUntil(RxView.detaches(dv)).subscribe(val -> { mediaPlayer.pause(); });
        RxView.clicks(controlVideoPlay).takeUntil(RxView.detaches(dv)).subscribe(val -> { mediaPlayer.play(); });
        RxView.clicks(controlVideoForward10sec).takeUntil(RxView.detaches(dv)).subscribe(val -> { mediaPlayer.setTime(Math.min(mediaPlayer.getLength(), mediaPlayer.getTime()+10*1000)); });
        RxView.clicks(controlVideoForward30sec).takeUntil(RxView.detaches(dv)).subscribe(val -> { mediaPlayer.setTime(Math.min(mediaPlayer.getLength(), mediaPlayer.getTime()+30*1000)); });
        RxView.clicks(controlVideoGotoEnd).takeUntil(RxView.detaches(dv)).subscribe(val -> { mediaPlayer.setTime(mediaPlayer.getLength()); });

        RxView.clicks(addObservationButton).takeUntil(RxView.detaches(dv)).subscribe(unit -> {
            addObservationButton.setVisibility(View.GONE);
            editObservationButtons.setVisibility(View.VISIBLE);

            // Each opened form gets fresh state and a subject. The Close button is hidden while
            // the form is open, so leaving goes through Save or Cancel.
            videoObservationEditorState = new EditObservationFormState();
            videoObservationEditorSubject = BehaviorSubject.createDefault(videoObservationEditorState);
            editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

            videoObservationEditorSubject.subscribe(state -> {
                    // Save is enabled only when a type and position are set. Grade, clock,
                    // secondary and tertiary must also be filled whenever the chosen type requires
                    // them.
                    editObservationSaveButton.setEnabled(
                        state.type != null &&
                            state.position != null &&
                            (!state.type.graded || (state.grade != null && state.grade.length() > 0)) &&
                            (!state.type.clock || (state.clock != null && state.clock.length() > 0)) &&
                            (!state.type.hasSecondarySelector() || state.type.allowSecondaryEmpty || (state.secondary != null && state.secondary.length() > 0)) &&
                            (!state.type.hasTertiary() || state.type.allowTertiaryEmpty || (state.tertiary != null && state.tertiary.length() > 0))
                    );
                },
                err -> Log.e("APPA", "state update failed"),
                () -> Log.d("APPA", "state update completed")
            );

            View editObservationView = inflater.inflate(R.layout.dialog_edit_observation, editObservationFormContainer, false);
            editObservationFormContainer.addView(editObservationView);

            editObservationUuid = UUID.randomUUID().toString();
            editObservationObject = null;

            editObservationImageContainer = (ViewGroup) editObservationView.findViewById(R.id.images_container);
            editObservationImagesAdded = false;

            // The scroll is posted so it runs after the newly added form has been laid out.
            // Otherwise there is nothing yet to scroll down to.
            editObservationFormContainer.post(() -> { dv.fullScroll(ScrollView.FOCUS_DOWN); });

            prepareEditObservationForm(editObservationView, inspection, null, videoObservationEditorState, videoObservationEditorSubject);

            View addImageButton = editObservationView.findViewById(R.id.add_image_button);

            // This is tied to the button's own detach rather than the dialog's. Save and Cancel
            // remove the form, and a later form gets a new button.
            RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(u -> {
                long frameTime = mediaPlayer.getTime();
                mediaPlayer.getVLCVout();
                // The current frame is read from the TextureView. This only works because
                // attachViews was told to render into a TextureView.
                Bitmap frameBitmap = textureView.getBitmap();
                // JPEG has no alpha, and the view was made non-opaque earlier.
                frameBitmap.setHasAlpha(false);
                String newImageUuid = UUID.randomUUID().toString();
                // The image folder is keyed by editObservationUuid, which is why Cancel and
                // dismiss delete that observation when it was never saved.
                File imagePath = application.getFileLocationForImages(assignmentUuid, inspection.uuid, editObservationUuid);
                File f = new File(imagePath, newImageUuid+".jpg");
                applyAssignmentImageMutation(newImageUuid, f, frameBitmap, video.uuid, frameTime);
                // The bitmap is recycled only after every file has been written from it.
                frameBitmap.recycle();
            });
        });

        RxView.clicks(editObservationCancelButton).takeUntil(RxView.detaches(dv)).subscribe(unit -> {
            if (editObservationImagesAdded && editObservationObject == null) {
                application.getModelSyncManager().applyMutation(
                    new DeleteObservationMutation(assignmentUuid, inspection.uuid, editObservationUuid)
                );
            }

            addObservationButton.setVisibility(View.VISIBLE);
            editObservationFormContainer.removeAllViews();
            editObservationButtons.setVisibility(View.GONE);

            editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

            // The subject is non-null here because Cancel and Save are visible only after the add
            // button has created it.
            videoObservationEditorSubject.onComplete();
            videoObservationEditorSubject = null;
            videoObservationEditorState = null;
            editObservationObject = null;
            editObservationUuid = null;
            editObservationImageContainer = null;
            editObservationImagesAdded = false;

            InputMethodManager imm = (InputMethodManager)dv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dv.getWindowToken(), 0);
        });

        RxView.clicks(editObservationSaveButton).takeUntil(RxView.detaches(dv)).subscribe(u -> {
            createObservationFromState(inspection, videoObservationEditorState);
            addObservationButton.setVisibility(View.VISIBLE);
            editObservationFormContainer.removeAllViews();
            editObservationButtons.setVisibility(View.GONE);

            editObservationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

            videoObservationEditorSubject.onComplete();
            videoObservationEditorSubject = null;
            videoObservationEditorState = null;
            editObservationObject = null;
            editObservationUuid = null;
            editObservationImageContainer = null;
            editObservationImagesAdded = false;

            InputMethodManager imm = (InputMethodManager)dv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dv.getWindowToken(), 0);
        });
    }

    /**
     * This writes the frame three times. The original is saved at quality 80, then a thumbnail,
     * then the annotated image at quality 85 with no annotations. Each file is hashed with SHA-1
     * and the result is handed to sync as an upload.
     */
    private void applyAssignmentImageMutation(String uuid, File imageOriginalFile, Bitmap bitmap, String videoUuid, Long frameTime) {
        ImageAnnotated ia = new ImageAnnotated();
        ia.uuid = uuid;
        ia.videoUuid = videoUuid;
        ia.videoPos = frameTime;
        File entityFileLocation = application.getFileLocationForImages();
        ia.imageOriginalFilename = FileUtil.getRelativePath(imageOriginalFile.getPath(), entityFileLocation.getPath());
        ia.imageAnnotations = new ImageAnnotated.ImageAnnotation[0];

        try {
            try (FileOutputStream originalStream = new FileOutputStream(imageOriginalFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, originalStream);
            }
            // Each digest is taken after its try-with-resources has closed the stream, so the
            // whole file is on disk.
            ia.imageOriginalFileSha1 = FileUtil.getFileSha1Digest(imageOriginalFile);

            File thumbnailFile = ia.getImageAnnotatedThumbnailFile(entityFileLocation);
            BitmapUtil.writeBitmapThumbnailToFile(bitmap, thumbnailFile);

            try (FileOutputStream stream = new FileOutputStream(ia.getImageAnnotatedFile(entityFileLocation))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            }

            ia.imageAnnotatedThumbnailFileSha1 = FileUtil.getFileSha1Digest(ia.getImageAnnotatedThumbnailFile(entityFileLocation));
            ia.imageAnnotatedFileSha1 = FileUtil.getFileSha1Digest(ia.getImageAnnotatedFile(entityFileLocation));

            // This call is reached only if every write succeeded. On IOException the failure is
            // logged and no upload is queued.
            application.getModelSyncManager().applyAssignmentImageUploadFromImageAnnotated(ia, true);
        } catch (IOException e) {
            Log.e("AssignmentActivity", "Failed to create image/thumbnail");
        }
    }

    /**
     * This dialog creates or edits a single observation. An existing observation keeps its uuid,
     * so captured images go to its folder. A new observation gets a random uuid.
     */
    private void showEditObservationDialog(Inspection inspection, View anchor, Observation editObservation) {
        anchor.getRootView().requestFocus();

        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View dv = inflater.inflate(R.layout.dialog_edit_observation, null);
        EditObservationFormState state = new EditObservationFormState();
        BehaviorSubject<EditObservationFormState> subject = BehaviorSubject.createDefault(state);
        editObservationUuid = editObservation != null ? editObservation.uuid : UUID.randomUUID().toString();

        editObservationImageContainer = (ViewGroup) dv.findViewById(R.id.images_container);
        editObservationImagesAdded = false;

        prepareEditObservationForm(dv, inspection, editObservation, state, subject);

        View addImageButton = dv.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(unit -> {
            // The capture runs in the activity, keyed by the inspection and the current
            // editObservationUuid.
            activity.runImageCapture(inspection.uuid, editObservationUuid);
        });

        editObservationDialog =
            new AlertDialog.Builder(anchor.getContext())
                .setTitle(editObservation != null ? "Endre observasjon" : "Ny observasjon")
                .setView(dv)
                .setPositiveButton("Ok", (dialog, which) -> {
                    createObservationFromState(inspection, state);
                    dialog.dismiss();
                    Toast.makeText(anchor.getContext(),"Observasjonen ble lagret.", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("Avbryt", (dialog, which) -> { dialog.cancel(); })
                .setOnDismissListener(dialog -> {
                    // This runs after both Ok and cancel, so the shared editor fields never
                    // outlive the dialog.
                    editObservationUuid = null;
                    editObservationDialog = null;
                    editObservationImageContainer = null;
                })
                .setOnCancelListener(dialog -> {
                    // The cancel listener runs for Avbryt, back or an outside touch, but not for
                    // Ok, which only dismisses. Images captured for a new observation are deleted.
                    // For an existing observation nothing is deleted.
                    if (editObservationImagesAdded && editObservation == null) {
                        application.getModelSyncManager().applyMutation(
                            new DeleteObservationMutation(assignmentUuid, inspection.uuid, editObservationUuid)
                        );
                    }
                })
                .create();
        editObservationDialog.show();

        // This subscription is made after show() because getButton returns null until the dialog
        // is shown.
        subject.subscribe(st -> {
                editObservationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                    st.type != null &&
                    st.position != null &&
                    (!st.type.graded || (st.grade != null && st.grade.length() > 0)) &&
                    (!st.type.clock || ("RE".equals(st.type.code) && "UL".equals(st.secondary) || (st.clock != null && st.clock.length() > 0))) &&
                    (!st.type.hasSecondarySelector() || st.type.allowSecondaryEmpty || (st.secondary != null && st.secondary.length() > 0)) &&
                    (!st.type.hasTertiary() || st.type.allowTertiaryEmpty || (st.tertiary != null && st.tertiary.length() > 0))
                );
            },
            err -> Log.e("APPA", "state update failed"),
            () -> Log.d("APPA", "state update completed")
        );
    }
}
