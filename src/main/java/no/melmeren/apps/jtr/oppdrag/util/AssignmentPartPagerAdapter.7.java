package no.melmeren.apps.jtr.oppdrag.util;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteObservationMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteVideoMutation;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

public class AssignmentPartPagerAdapter extends PagerAdapter {

    private AssignmentActivity activity;
    /**
     * Maps legacy observation type codes to current ones. It is consulted before
     * observationTypeMap.
     */
    private final Map<String, String> oldObservationTypeConversions = new HashMap<>();
    private final Map<String, ObservationType> observationTypeMap;
    private JtrApplication application;
    private String assignmentUuid;
    /**
     * Inspection uuid to the video rows currently shown for that part. updateVideoList keeps it in
     * step with inspection.videos.
     */
    private Map<String, List<VideoViewInfo>> uuidToVideoViewInfosMap = new HashMap<>();
    MapView mapView = null;
    GoogleMap map = null;
    Bundle savedInstanceState = null;
    boolean created = false;
    boolean started = false;
    boolean resumed = false;

    class EditObservationFormState {
        public no.melmeren.apps.jtr.oppdrag.model.ObservationType type = null;
        String grade = "";
        public Float position = null;
        String remark = "";
        String clock = "";
        String secondary = "";
        String tertiary = "";

        boolean isFirstRun = true;

        private EditObservationFormState() {}
    }

    public static class VideoViewInfo {
        public String uuid;
        public View view;
        public EditText editText;
        public String lastKnownName;
        public View videoEditObservationButton;
        public File videoFile;

        public VideoViewInfo(String uuid, View view, EditText editText, String lastKnownName, View videoEditObservationButton, File videoFile) {
            this.uuid = uuid;
            this.view = view;
            this.editText = editText;
            this.lastKnownName = lastKnownName;
            this.videoEditObservationButton = videoEditObservationButton;
            this.videoFile = videoFile;
        }
    }

    private void updateVideoList(View view, Inspection inspection) {
        // An inspection with a single legacy video and no videos map is converted into the videos
        // map with one entry keyed by its uuid, carrying name, uuid, sha1 and extension.
        if((inspection.video != null && inspection.video.uuid != null) && ((inspection.videos == null || inspection.videos.size() == 0))) {
            // We have an "old-style" inspection with only one video and no videos mapping. Migrate!
            Map<String, Object> videoMigrationPropertiesMap = new HashMap<>();
            videoMigrationPropertiesMap.put("name", inspection.video.name);
            videoMigrationPropertiesMap.put("uuid", inspection.video.uuid);
            videoMigrationPropertiesMap.put("sha1", inspection.video.sha1);
            videoMigrationPropertiesMap.put("extension", inspection.video.extension);

            Map<String, Object> videosMigrationMap = new HashMap<>();
            videosMigrationMap.put(inspection.video.uuid, videoMigrationPropertiesMap);

            Map<String, Object> videosMigrationWrapperMap = new HashMap<>();
            videosMigrationWrapperMap.put("videos", videosMigrationMap);

            Map<String, Object> inspectionUpdateMap = new HashMap<>();
            inspectionUpdateMap.put(inspection.uuid, videosMigrationWrapperMap);

            // The update has the shape parts -> inspection uuid -> videos -> video uuid ->
            // properties. The rename below uses the same nesting with only "name".
            application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", inspectionUpdateMap));
            // Nothing is drawn on this call. Rows appear only on a later call where
            // inspection.videos is filled.
            return;
        }

        // Use a LinkedHashMap for inspection.videos to ensure insert order is preserved in memory
        if(inspection.videos == null) {
            inspection.videos = new LinkedHashMap<>();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(view.getContext());
        ViewGroup videoList = view.findViewById(R.id.video_list);
        // A list for inspection.uuid must already be in uuidToVideoViewInfosMap, or the loop below
        // throws NullPointerException. Rows are added to and removed from this list in place.
        List<VideoViewInfo> videoViewInfosForPart = uuidToVideoViewInfosMap.get(inspection.uuid);
        Set<String> existingUuids = new HashSet<>();

        // Remove through the iterator so that dropping rows for deleted videos does not throw
        // ConcurrentModificationException.
        for (Iterator iterator = videoViewInfosForPart.iterator(); iterator.hasNext(); ) {
            VideoViewInfo videoViewInfo = (VideoViewInfo) iterator.next();
            if (!inspection.videos.containsKey(videoViewInfo.uuid)) {
                videoList.removeView(videoViewInfo.view);
                iterator.remove();
                continue;
            }
            // Uuids still present are recorded so the next loop inflates rows only for new videos,
            // in the map's iteration order.
            existingUuids.add(videoViewInfo.uuid);
            // Only overwrite the field when the stored name differs and the row view has no focus,
            // so text the user is typing is not replaced by a model refresh.
            if (!inspection.videos.get(videoViewInfo.uuid).name.equals(videoViewInfo.lastKnownName) && !videoViewInfo.view.isFocused()) {
                videoViewInfo.editText.setText(inspection.videos.get(videoViewInfo.uuid).name);
                // The local file can disappear after the row is built, so its presence is checked
                // again whenever the name is refreshed.
                videoViewInfo.videoEditObservationButton.setVisibility(videoViewInfo.videoFile.exists() ? View.VISIBLE : View.GONE);
            }
        }
        for (Map.Entry<String, Video> videoEntry : inspection.videos.entrySet()) {
            if (!existingUuids.contains(videoEntry.getKey())) {
                final Video video = videoEntry.getValue();
                View videoItemView = layoutInflater.inflate(R.layout.item_video, videoList, false);
                EditText videoFilenameEditText = videoItemView.findViewById(R.id.video_filename_edittext);
                View videoDeleteButton = videoItemView.findViewById(R.id.video_delete_button);
                View videoObservationEditorButton = videoItemView.findViewById(R.id.video_observation_editor_button);

                videoFilenameEditText.setText(videoEntry.getValue().name);

                // Update and add row to view
                videoList.addView(videoItemView);

                // The local file is named uuid + "." + extension in the video directory, for
                // example "ab12.mp4".
                File videoFile = new File(application.getFileLocationForVideos(), video.uuid + '.' + video.extension);

                final VideoViewInfo videoViewInfo = new VideoViewInfo(videoEntry.getKey(), videoItemView, videoFilenameEditText, video.name, videoObservationEditorButton, videoFile);
                videoViewInfosForPart.add(videoViewInfo);

                // Subscribe to updates
                RxTextView.textChanges(videoFilenameEditText).takeUntil(RxView.detaches(videoFilenameEditText)).subscribe(charSequence -> {
                    String newText = charSequence.toString();
                    if (!newText.equals(videoViewInfo.lastKnownName)) {
                        // The stored and sent name is the sanitized form, not the raw text typed.
                        videoViewInfo.lastKnownName = FileUtil.sanitizeFilename(newText);

                        Map<String, Object> updatePropertiesMap = new HashMap<>();
                        updatePropertiesMap.put("name", videoViewInfo.lastKnownName);

                        Map<String, Object> videosMigrationMap = new HashMap<>();
                        videosMigrationMap.put(video.uuid, updatePropertiesMap);

                        Map<String, Object> videosUpdateWrapperMap = new HashMap<>();
                        videosUpdateWrapperMap.put("videos", videosMigrationMap);

                        Map<String, Object> partUpdateMap = new HashMap<>();
                        partUpdateMap.put(inspection.uuid, videosUpdateWrapperMap);

                        application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partUpdateMap));
                    }
                });
                RxView.clicks(videoDeleteButton).takeUntil(RxView.detaches(videoDeleteButton)).subscribe(o -> {
                    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(view.getContext());
                    alertDialogBuilder
                            .setTitle("Vil du slette videoelementet med navn " + video.name + "?")
                            .setPositiveButton("Slett", (dialog, which) -> {
                                dialog.dismiss();
                                application.getModelSyncManager().applyMutation(new DeleteVideoMutation(assignmentUuid, inspection.uuid, videoEntry.getValue().uuid));
                            })
                            .setNegativeButton("Avbryt", (dialog, which) -> dialog.cancel());

                    alertDialogBuilder.show();
                });

                // The click handler is attached only if the file exists when the row is created.
                // It checks again on click because the file can be removed locally later, and then
                // shows an explanation instead of the editor.
                if (videoFile.exists()) {
                    RxView.clicks(videoObservationEditorButton).takeUntil(RxView.detaches(videoObservationEditorButton)).subscribe(o -> {
                        if (videoFile.exists()) {
                            showVideoObservationEditorDialog(inspection, view, video);
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
                            alertDialogBuilder
                                    .setTitle("Videofilen er ikke lenger tilgjengelig")
                                    .setMessage("På grunn av plassmangel på enheten er denne videofilen slettet lokalt, og denne funksjonen kan dessverre ikke brukes lenger.")
                                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());

                            alertDialogBuilder.show();
                        }
                    });
                } else {
                    videoObservationEditorButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The container is always cleared, and a null map leaves it empty. The click index follows the
     * map's iteration order, which matches the order of imagesMap.values() passed to the browser.
     */
    private void fillImagesContainer(final Map<String, ImageAnnotated> imagesMap, LayoutInflater layoutInflater, ViewGroup imagesContainer) {
        imagesContainer.removeAllViews();
        if (imagesMap != null) {
            int counter = -1;
            for (Map.Entry<String, ImageAnnotated> imagesEntry : imagesMap.entrySet()) {
                counter++;
                // Copy the counter into a local that is effectively final so each click lambda
                // keeps its own index.
                int position = counter;
                ImageAnnotated image = imagesEntry.getValue();
                ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.imageitem_rounded_framed_light, imagesContainer, false);
                imagesContainer.addView(imageView);
                File imageFile = image.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());
                Picasso.get().load(imageFile).into(imageView);
                RxView.clicks(imageView).takeUntil(RxView.detaches(imageView)).subscribe(o -> activity.runImageBrowser(imagesMap.values(), position));
            }
        }
    }

    private void fillAttachmentsContainer(final Map<String, Attachment> attachmentMap, LayoutInflater layoutInflater, ViewGroup attachmentsContainer) {
        // Unlike the image container, a null map leaves the existing attachment views in place.
        if (attachmentMap != null) {
            attachmentsContainer.removeAllViews();
            int counter = -1;
            for (Map.Entry<String, Attachment> imagesEntry : attachmentMap.entrySet()) {
                counter++;
                int position = counter;
                Attachment attachment = imagesEntry.getValue();
                TextView attachmentTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.attachmentitem_rounded_framed_light, attachmentsContainer, false);
                attachmentsContainer.addView(attachmentTextView);
                String extension = FileUtil.getExtension(attachment.attachmentOriginalFilename);
                // The tile label is the extension from FileUtil.getExtension in upper case, for
                // example "PDF" for "report.pdf".
                attachmentTextView.setText(extension.toUpperCase());
                RxView.clicks(attachmentTextView).takeUntil(RxView.detaches(attachmentTextView)).subscribe(o -> activity.runAttachmentBrowser(attachmentMap.values(), position));
            }
        }
    }

    private void fillObservationsContainer(Inspection inspection, LayoutInflater layoutInflater, View observationView) {
        ViewGroup observationsContainer = observationView.findViewById(R.id.observations_container);
        observationsContainer.removeAllViews();
        List<Observation> values = inspection.getSortedObservations();
        for (Observation observation : values) {
            // Map old observation type codes to their current ones
            String observationTypeCode = observation.type;
            // Legacy type codes are translated before the lookup. Observations whose code still
            // has no ObservationType are not shown at all.
            if (oldObservationTypeConversions.containsKey(observationTypeCode)) {
                observationTypeCode = oldObservationTypeConversions.get(observationTypeCode);
            }
            ObservationType observationType = observationTypeMap.get(observationTypeCode);

            if (observationType == null) {
                continue;
            }

            Resources resources = observationView.getResources();
            int obsCol;
            int icon;
            // Grades "1" to "4" get their own colour and icon. A null or any other grade falls
            // back to the ungraded look.
            if (observation.grade == null) {
                obsCol = resources.getColor(R.color.observation_grading_none);
                icon = R.drawable.icon_observation_grade_none;
            } else {
                switch (observation.grade) {
                    case "1":
                        obsCol = resources.getColor(R.color.observation_grading_1);
                        icon = R.drawable.icon_observation_grade_1;
                        break;
                    case "2":
                        obsCol = resources.getColor(R.color.observation_grading_2);
                        icon = R.drawable.icon_observation_grade_2;
                        break;
                    case "3":
                        obsCol = resources.getColor(R.color.observation_grading_3);
                        icon = R.drawable.icon_observation_grade_3;
                        break;
                    case "4":
                        obsCol = resources.getColor(R.color.observation_grading_4);
                        icon = R.drawable.icon_observation_grade_4;
                        break;
                    default:
                        obsCol = resources.getColor(R.color.observation_grading_none);
                        icon = R.drawable.icon_observation_grade_none;
                }
            }
            View observationItem = layoutInflater.inflate(R.layout.observation_item, observationsContainer, false);

            String typeCode = observationType.code;
            int textCol = resources.getColor(android.R.color.white);
            float textSize = 15;
            // Start, end and aborted types override the grade colour and icon with the terminal
            // ones. Aborted shows a larger "!" in the terminal colour, and the others show no code
            // text.
            switch (observationType.code) {
                case "IF":
                case "SF":
                    obsCol = resources.getColor(R.color.observation_grading_terminal);
                    icon = R.drawable.icon_inspection_end;
                    typeCode = "";
                    break;
                case "IA":
                case "SA":
                    obsCol = resources.getColor(R.color.observation_grading_terminal);
                    icon = R.drawable.icon_inspection_aborted;
                    typeCode = "!";
                    textCol = obsCol;
                    textSize = 20;
                    break;
                case "SI":
                case "SS":
                    obsCol = resources.getColor(R.color.observation_grading_terminal);
                    icon = R.drawable.icon_inspection_start;
                    typeCode = "";
                    break;
            }
            TextView heading = observationItem.findViewById(R.id.heading_textview);
            TextView type = observationItem.findViewById(R.id.type_textview);
            TextView grade = observationItem.findViewById(R.id.grade_textview);

            type.setBackgroundResource(icon);
            type.setText(typeCode);
            type.setTextColor(textCol);
            type.setTextSize(textSize);

            if (observationType.graded) {
                grade.setText(String.valueOf(observation.grade));
            } else {
                grade.setVisibility(View.GONE);
            }

            View backgroundWrapper = observationItem.findViewById(R.id.background_container);
            backgroundWrapper.setBackgroundColor(obsCol);
            // The suffix is code, plus the grade when graded, then "-secondary" and "-tertiary"
            // when present. Example: "XY" graded 1 with tertiary "B" gives "XY1-B".
            String headingSuffix = observationType.code + (observationType.graded ? observation.grade : "");
            if (observation.secondary != null && observation.secondary.length() > 0) {
                headingSuffix += "-" + observation.secondary;
                if ("RE".equals(observationType.code) && "KL".equals(observation.secondary)) {
                    if (observation.clock != null && observation.clock.length() > 0) {
                        // Zero-pad the first clock value to two digits
                        String[] tokens = observation.clock.split("[,-]", 2);
                        for (int i = tokens[0].length(); i < 2; ++i) {
                            headingSuffix += "0";
                        }
                        headingSuffix += tokens[0];
                    }
                }
            }
            if (observation.tertiary != null && observation.tertiary.length() > 0) {
                headingSuffix += "-" + observation.tertiary;
            }
            heading.setText(observationType.label + " (" + headingSuffix + ")");
            TextView position = observationItem.findViewById(R.id.position_textview);
            // String.format uses the default locale, and any '.' is then turned into ',' so the
            // decimal comma is the same in every locale. 12.34 is shown as "12,3m".
            position.setText(String.format("%.1f", Float.valueOf(observation.position)).replace('.', ',') + 'm');
            // Editing existing observation
            if (!"SI".equals(observationType.code) && !"SS".equals(observationType.code)) {
                RxView.clicks(backgroundWrapper).takeUntil(RxView.detaches(backgroundWrapper)).subscribe(o -> {
                    // Editability is read at click time, so a change to assignmentEditable applies
                    // without rebuilding the list.
                    if (activity.assignmentEditable) {
                        showEditObservationDialog(inspection, observationView, observation);
                    } else {
                        activity.showAssignmentCompletedDialog();
                    }
                });

                // Delete button
                View deleteButton = observationItem.findViewById(R.id.delete_observation_button);
                RxView.clicks(deleteButton).takeUntil(RxView.detaches(deleteButton)).subscribe(o -> {
                    if (activity.assignmentEditable) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(observationView.getContext());
                        alertDialogBuilder
                                .setTitle("Slett observasjon?")
                                .setNegativeButton("Avbryt", (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .setPositiveButton("Slett", (dialog, which) -> {
                                    application.getModelSyncManager().applyMutation(new DeleteObservationMutation(assignmentUuid, inspection.uuid, observation.uuid));
                                    dialog.dismiss();
                                });

                        alertDialogBuilder.show();
                    } else {
                        activity.showAssignmentCompletedDialog();
                    }
                });
            } else {
                RxView.clicks(backgroundWrapper).takeUntil(RxView.detaches(backgroundWrapper)).subscribe(o -> {
                    if (activity.assignmentEditable) {
                        showEditStartInspectionDialog(inspection, observationView, observation);
                    } else {
                        activity.showAssignmentCompletedDialog();
                    }
                });

                // Start observations cannot be deleted
                View deleteButton = observationItem.findViewById(R.id.delete_observation_button);
                deleteButton.setVisibility(View.GONE);
            }
            TextView remark = observationItem.findViewById(R.id.remark_textview);
            remark.setText(observation.remark);

            ImageView observationImage = observationItem.findViewById(R.id.observation_image);
            // Only the first image in map iteration order is shown. The null check also covers
            // layouts without an observation_image view.
            if (observation.images != null && observation.images.size() > 0 && observationImage != null) {
                Iterator<ImageAnnotated> iterator = observation.images.values().iterator();
                if (iterator.hasNext()) {
                    ImageAnnotated observationImageModel = iterator.next();
                    File imageFile = observationImageModel.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());
                    Picasso.get().load(imageFile).into(observationImage);
                }
            }

            observationsContainer.addView(observationItem);
        }
    }

    /**
     * Builds the remark from the form state and returns "" when no type is chosen. DE gives "label
     * til <raw secondary>". OG appends the secondary label with its first "Til" lowercased. ME
     * gives "label fra <secondary> til <tertiary>".
     */
    private static String generateRemark(EditObservationFormState editObservationFormState) {
        String remark = "";
        if (editObservationFormState.type != null) {
            remark = editObservationFormState.type.label;
            if ("DE".equals(editObservationFormState.type.code)) {
                remark += " til " + editObservationFormState.secondary;
            } else if ("OG".equals(editObservationFormState.type.code)) {
                String rawPart = editObservationFormState.type.getSecondaryLabelFromValue(editObservationFormState.secondary);
                String slightlyModifiedPart = rawPart != null ? rawPart.replaceFirst("Til", "til") : rawPart;
                remark += " " + slightlyModifiedPart;
            } else if ("ME".equals(editObservationFormState.type.code)) {
                remark += " fra " + editObservationFormState.type.getSecondaryLabelFromValue(editObservationFormState.secondary) + " til " + editObservationFormState.type.getTertiaryLabelFromValue(editObservationFormState.tertiary);
            } else {
                // For other types, each part is appended only when it applies and is non-empty. A
                // graded type with grade "3" and clock "2" and no secondary gives "label,
                // Gradering 3, Kl 2".
                if (editObservationFormState.type.graded && editObservationFormState.grade != null && editObservationFormState.grade.length() > 0) {
                    remark += ", Gradering " + editObservationFormState.grade;
                }
                if (editObservationFormState.type.hasSecondarySelector()) {
                    // The secondary is left out of the remark for RE with "KL" and for TK with
                    // "N".
                    if (editObservationFormState.secondary != null && editObservationFormState.secondary.length() > 0 && !("RE".equals(editObservationFormState.type.code) && "KL".equals(editObservationFormState.secondary)) && !("TK".equals(editObservationFormState.type.code) && "N".equals(editObservationFormState.secondary))) {
                        remark += ", " + editObservationFormState.type.secondaryLabel + ": " + editObservationFormState.type.getSecondaryLabelFromValue(editObservationFormState.secondary);
                    }
                }
                if (editObservationFormState.type.hasTertiary()) {
                    if (editObservationFormState.tertiary != null && !editObservationFormState.tertiary.equals("")) {
                        remark += ", " + editObservationFormState.type.tertiaryLabel + ": " + editObservationFormState.type.getTertiaryLabelFromValue(editObservationFormState.tertiary);
                    }
                }
                if (editObservationFormState.type.clock) {
                    if (editObservationFormState.clock != null && editObservationFormState.clock.length( ) > 0) {
                        remark += ", Kl " + editObservationFormState.clock;
                    }
                }
            }
        }
        return remark;
    }

    /**
     * The lifecycle methods record the host state in the flags and keep the saved bundle even
     * while no map view exists. Each call is forwarded only to a map view present at that moment.
     */
    public void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        created = true;
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        started = true;
        if (mapView != null) {
            mapView.onStart();
        }
    }

    public void onResume() {
        resumed = true;
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void onPause() {
        resumed = false;
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void onStop() {
        started = false;
        if (mapView != null) {
            mapView.onStop();
        }
    }

    public void onDestroy() {
        created = false;
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
