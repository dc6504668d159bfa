package no.melmeren.apps.jtr.oppdrag.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentPartMutation;
import no.melmeren.apps.jtr.oppdrag.sync.GenerateGuaranteeCertificateMutation;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

/**
 * Pager adapter for the parts of an assignment, such as inspections and pumpings.
 */
public class AssignmentPartPagerAdapter extends PagerAdapter {

    private AssignmentActivity activity;
    private JtrApplication application;
    private String assignmentUuid;
    private LightweightAssignment.Type assignmentType;

    /**
     * All binder maps are keyed by assignment part uuid. Instantiating a page again replaces that
     * part's binders rather than adding new ones.
     */
    private Map<String, EditTextBinder> uuidToFromFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToToFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToWeatherFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToDimensionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToMaterialFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToDirectionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTypeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToPreparationFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToCameraFieldBinderMap = new HashMap<>();
    /**
     * Shared by inspections and pumpings. Part uuids keep their entries apart.
     */
    private Map<String, EditTextBinder> uuidToRemarkFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToConclusionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToVolumeFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToVolumeUnitFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToGnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToBnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToSIDFieldBinderMap = new HashMap<>();
    private Map<String, ManholeRadioButtonsBinder> uuidToManholeRadioButtonsBinderMap = new HashMap<>();
    private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();

    /**
     * Set together. The inspection page with this uuid reopens the dialog of the named observation
     * once, then both fields return to null.
     */
    private String reopenAssignmentPartUuid = null;
    private String reopenObservationUuid = null;
    private Map<String, List<VideoViewInfo>> uuidToVideoViewInfosMap = new HashMap<>();
    private List<GuaranteeCertificate> guaranteeCertificates = new ArrayList<>();
    private Map<String, Boolean> assignmentPartUuidToVideoEditTextFocusedMap = new HashMap<>();
    GoogleMap map = null;

    /**
     * Binds an inspection page: creates field binders, fills the observation, image and attachment
     * lists, and wires the action buttons. It also reopens a pending observation dialog if this
     * inspection is the one marked.
     */
    private void instantiateInspectionItem(View layout, final Inspection inspection) {
        uuidToFromFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "from", inspection.from, layout, R.id.from_edittext, null));
        uuidToToFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "to", inspection.to, layout, R.id.to_edittext, null));
        uuidToWeatherFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "weather", inspection.weather, layout, R.id.weather_edittext, "inspection_weather"));
        uuidToDimensionFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "dimension", inspection.dimension, layout, R.id.dimension_edittext, "inspection_dimension"));
        uuidToMaterialFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "material", inspection.material, layout, R.id.material_edittext, "inspection_material"));
        uuidToDirectionFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "direction", inspection.direction, layout, R.id.direction_edittext, "inspection_direction"));
        uuidToTypeFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "pipe_type", inspection.pipe_type, layout, R.id.type_edittext, "inspection_pipe_type"));
        uuidToPreparationFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "preparation", inspection.preparation, layout, R.id.preparation_edittext, "inspection_preparation"));
        uuidToCameraFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "camera", inspection.camera, layout, R.id.camera_edittext, "inspection_camera"));
        uuidToRemarkFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "remark", inspection.remark, layout, R.id.remark_edittext, null));
        uuidToConclusionFieldBinderMap.put(inspection.uuid, new EditTextBinder(inspection.uuid, "conclusion", inspection.conclusion, layout, R.id.conclusion_edittext, null));

        LayoutInflater inflater = LayoutInflater.from(layout.getContext());

        fillObservationsContainer(inspection, inflater, layout);

        ViewGroup imagesContainer = (ViewGroup) layout.findViewById(R.id.images_container);
        fillImagesContainer(inspection.images, inflater, imagesContainer);

        ViewGroup attachmentsContainer = (ViewGroup) layout.findViewById(R.id.inspection_attachments_container);
        fillAttachmentsContainer(inspection.attachments, inflater, attachmentsContainer);

        View addObservationButton = layout.findViewById(R.id.add_observation_button);
        // takeUntil ends the subscription when the button detaches, so a recreated page does not
        // keep handlers from its earlier views.
        RxView.clicks(addObservationButton).takeUntil(RxView.detaches(addObservationButton)).subscribe(oClick -> {
            // Editability is checked at click time, so a completed assignment shows the completed
            // dialog instead of the editor.
            if (activity.assignmentEditable) {
                showEditObservationDialog(inspection, layout, null);
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        // The focus flag and video list for this part are reset before updateVideoList fills them,
        // so a re-instantiated page starts from an empty list rather than appending to the old
        // one.
        assignmentPartUuidToVideoEditTextFocusedMap.put(inspection.uuid, false);
        uuidToVideoViewInfosMap.put(inspection.uuid, new ArrayList<>());
        updateVideoList(layout, inspection);

        View uploadVideoButton = layout.findViewById(R.id.upload_video_button);
        RxView.clicks(uploadVideoButton).takeUntil(RxView.detaches(uploadVideoButton)).subscribe(oClick -> activity.runVideoCapture(inspection.uuid));

        View deleteInspectionButton = layout.findViewById(R.id.delete_inspection_button);
        RxView.clicks(deleteInspectionButton).takeUntil(RxView.detaches(deleteInspectionButton)).subscribe(oClick -> {
            if (activity.assignmentEditable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(layout.getContext());
                builder.setTitle("Vil du slette denne inspeksjonen?")
                        .setNegativeButton("Avbryt", (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton("Slett", (dialog, which) -> {
                            ModelSyncManager modelSyncManager = application.getModelSyncManager();
                            // Deletion is sent only as a sync mutation. The page is not removed
                            // here.
                            DeleteAssignmentPartMutation deleteAssignmentPartMutation = new DeleteAssignmentPartMutation(assignmentUuid, inspection.uuid);
                            modelSyncManager.applyMutation(deleteAssignmentPartMutation);
                        }).show();
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        View addImageButton = layout.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(o -> {
            if (activity.assignmentEditable) {
                activity.runImageCapture(inspection.uuid, null);
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        View addAttachmentButton = layout.findViewById(R.id.add_inspection_attachment_button);
        RxView.clicks(addAttachmentButton).takeUntil(RxView.detaches(addAttachmentButton)).subscribe(o -> activity.runAttachmentCapture(inspection.uuid));

        // Reopen the dialog of the observation marked for reopening, once
        if (reopenObservationUuid != null && inspection.uuid.equals(reopenAssignmentPartUuid)) {
            Observation reopenObservation = null;
            if (inspection.observations != null) {
                for (Map.Entry<String, Observation> observationEntry : inspection.observations.entrySet()) {
                    // Matches on the observation's own uuid field, not on the map key.
                    if (observationEntry.getValue().uuid.equals(reopenObservationUuid)) {
                        reopenObservation = observationEntry.getValue();
                        break;
                    }
                }
            }
            if (reopenObservation != null ) {
                // Observations of type SI or SS open the start-inspection dialog; every other
                // type, including null, opens the general observation dialog.
                if ("SI".equals(reopenObservation.type) || "SS".equals(reopenObservation.type)) {
                    showEditStartInspectionDialog(inspection, layout, reopenObservation);
                } else {
                    showEditObservationDialog(inspection, layout, reopenObservation);
                }
            }
            reopenObservationUuid = null;
            reopenAssignmentPartUuid = null;
        }
        View addGaranteeCertificateButton = layout.findViewById(R.id.add_guarantee_certificate_button);
        // Hidden when no certificate template exists for this assignment type, or when any
        // attachment already carries a guarantee_certificate_id. It therefore disappears once a
        // generated certificate has arrived as an attachment.
        addGaranteeCertificateButton.setVisibility(!hasGuaranteeCertificatesForAssignmentType(assignmentType) || hasGuaranteeCertificateAttachments(inspection) ? View.GONE : View.VISIBLE);
        RxView.clicks(addGaranteeCertificateButton).takeUntil(RxView.detaches(addGaranteeCertificateButton)).subscribe(o -> showAddGuaranteeCertificateDialog(inspection.uuid));
    }

    /**
     * True if any attachment of the inspection was produced from a guarantee certificate. A null
     * attachment map counts as none.
     */
    private boolean hasGuaranteeCertificateAttachments(Inspection inspection) {
        if (inspection.attachments != null) {
            for (Map.Entry<String, Attachment> attachmentEntry : inspection.attachments.entrySet()) {
                if (attachmentEntry.getValue().guarantee_certificate_id != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lets the user pick a certificate template for the current assignment type and enter gnr and
     * bnr. On confirm it stores the values on the part and queues certificate generation.
     */
    private void showAddGuaranteeCertificateDialog(String assignmentPartUuid) {

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_add_guarantee_certificate, null);
        // Filtered to the current assignment type. This local list shadows the field of the same
        // name.
        List<GuaranteeCertificate> guaranteeCertificates = getGuaranteeCertificatesForAssignmentType(assignmentType);
        String[] guaranteeCertificateNames = new String[guaranteeCertificates.size()];
        Map<String, Integer> guaranteeCertificateNameIdsMap = new HashMap<>();
        for (int i = 0; i < guaranteeCertificates.size(); ++i) {
            GuaranteeCertificate guaranteeCertificate = guaranteeCertificates.get(i);
            guaranteeCertificateNames[i] = guaranteeCertificate.name;
            guaranteeCertificateNameIdsMap.put(guaranteeCertificate.name, guaranteeCertificate.id);

        }
        AutoCompleteTextView guaranteeCertificateNameTextView = (AutoCompleteTextView) dialogView.findViewById(R.id.guarantee_certificate_spinner);
        EditText gnrTextEdit = (EditText) dialogView.findViewById(R.id.gnr_edittext);
        EditText bnrTextEdit = (EditText) dialogView.findViewById(R.id.bnr_edittext);

        setupSpinner(activity, guaranteeCertificateNameTextView, guaranteeCertificateNames, false);

        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Opprett garantibevis").setView(dialogView)
                .setNegativeButton("Avbryt", (dialogInterface, i) -> dialogInterface.dismiss())
                .setPositiveButton("Opprett", (dialogInterface, i) -> {
                    ModelSyncManager modelSyncManager = application.getModelSyncManager();
                    String gnr = gnrTextEdit.getText().toString();
                    String bnr = bnrTextEdit.getText().toString();
                    String guaranteeCertificateName = guaranteeCertificateNameTextView.getText().toString();
                    // Only an exact match with a listed name produces mutations. Any other text
                    // just closes the dialog without changes. If two certificates share a name,
                    // the one later in the list supplies the id.
                    if (guaranteeCertificateNameIdsMap.containsKey(guaranteeCertificateName)) {
                        Integer guaranteeCertificateId = guaranteeCertificateNameIdsMap.get(guaranteeCertificateName);
                        Map<String, Object> values = new HashMap<>();
                        values.put("gnr", gnr);
                        values.put("bnr", bnr);
                        Map<String, Object> parts = new HashMap<>();
                        parts.put(assignmentPartUuid, values);
                        // The gnr/bnr values are applied to the part first, and the generate
                        // mutation is queued after it with the same values.
                        modelSyncManager.applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", parts));
                        GenerateGuaranteeCertificateMutation generateGuaranteeCertificateMutation = new GenerateGuaranteeCertificateMutation(assignmentUuid, assignmentPartUuid, guaranteeCertificateId, gnr, bnr);
                        modelSyncManager.applyMutation(generateGuaranteeCertificateMutation);
                    }
                    dialogInterface.dismiss();
                }).create();
        dialog.show();
        // Placed after dialog.show() because AlertDialog creates its buttons only when shown, so
        // getButton would return null earlier. textChanges emits the current text on subscribe, so
        // the positive button starts disabled while the fields are empty. Each of the three
        // watchers rechecks all three fields, so any edit can re-enable or disable the button.
        RxTextView.textChanges(guaranteeCertificateNameTextView).takeUntil(RxView.detaches(guaranteeCertificateNameTextView)).subscribe(s -> {
            String guaranteeCertificateName = s.toString();
            String gnr = gnrTextEdit.getText().toString();
            String bnr = bnrTextEdit.getText().toString();
            Integer guaranteeCertificateId = guaranteeCertificateNameIdsMap.containsKey(guaranteeCertificateName) ? guaranteeCertificateNameIdsMap.get(guaranteeCertificateName) : null;
            boolean isEnabled = guaranteeCertificateId != null && gnr != null && gnr.length() > 0 && bnr != null && bnr.length() > 0;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnabled);
        });
        RxTextView.textChanges(gnrTextEdit).takeUntil(RxView.detaches(gnrTextEdit)).subscribe(s -> {
            String guaranteeCertificateName = guaranteeCertificateNameTextView.getText().toString();
            String gnr = s.toString();
            String bnr = bnrTextEdit.getText().toString();
            Integer guaranteeCertificateId = guaranteeCertificateNameIdsMap.containsKey(guaranteeCertificateName) ? guaranteeCertificateNameIdsMap.get(guaranteeCertificateName) : null;
            boolean isEnabled = guaranteeCertificateId != null && gnr != null && gnr.length() > 0 && bnr != null && bnr.length() > 0;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnabled);
        });
        RxTextView.textChanges(bnrTextEdit).takeUntil(RxView.detaches(bnrTextEdit)).subscribe(s -> {
            String guaranteeCertificateName = guaranteeCertificateNameTextView.getText().toString();
            String gnr = gnrTextEdit.getText().toString();
            String bnr = s.toString();
            Integer guaranteeCertificateId = guaranteeCertificateNameIdsMap.containsKey(guaranteeCertificateName) ? guaranteeCertificateNameIdsMap.get(guaranteeCertificateName) : null;
            boolean isEnabled = guaranteeCertificateId != null && gnr != null && gnr.length() > 0 && bnr != null && bnr.length() > 0;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnabled);
        });
    }

    /**
     * Returns a new list of templates for the given type. It is empty, never null, when the field
     * is null or nothing matches.
     */
    private List<GuaranteeCertificate> getGuaranteeCertificatesForAssignmentType(LightweightAssignment.Type assignmentType) {
        List<GuaranteeCertificate> results = new ArrayList<>();
        if (guaranteeCertificates != null) {
            for (GuaranteeCertificate guaranteeCertificate : guaranteeCertificates) {
                // Compares the enum constant's name() with the certificate's assignment_type
                // string, so the match is exact and case-sensitive.
                if (assignmentType.name().equals(guaranteeCertificate.assignment_type)) {
                    results.add(guaranteeCertificate);
                }
            }
        }
        return results;
    }

    /**
     * Same match as getGuaranteeCertificatesForAssignmentType, but stops at the first hit.
     */
    private boolean hasGuaranteeCertificatesForAssignmentType(LightweightAssignment.Type assignmentType) {
        if (guaranteeCertificates != null) {
            for (GuaranteeCertificate guaranteeCertificate : guaranteeCertificates) {
                if (assignmentType.name().equals(guaranteeCertificate.assignment_type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Binds a pumping page: field binders, location and image buttons, delete and rename actions,
     * optional checklist fields and waste disposal entries.
     */
    private void instantiatePumpingItem(View layout, Pumping pumping) {
        LayoutInflater.from(layout.getContext());

        uuidToManholeRadioButtonsBinderMap.put(pumping.uuid, new ManholeRadioButtonsBinder(assignmentUuid, pumping.uuid, pumping.manhole_type, layout));
        uuidToRemarkFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "remark", pumping.remark, layout, R.id.remark_edittext, null));
        uuidToVolumeFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "volume", String.valueOf(pumping.volume), layout, R.id.volume_edittext, null));

        // An empty or missing unit defaults to "m3", which is also the first spinner choice.
        String volumeUnit = pumping.volume_unit == null || pumping.volume_unit.length() == 0 ? "m3" : pumping.volume_unit;
        // Labels and stored values are the same two strings, in matching order.
        uuidToVolumeUnitFieldBinderMap.put(pumping.uuid, new SpinnerBinder(pumping.uuid, "volume_unit", volumeUnit, new String[] {"m3", "tonn"}, new String[] {"m3", "tonn"}, layout, R.id.volume_unit_spinner));

        uuidToGnrFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "gnr", pumping.gnr, layout, R.id.gnr_edittext, null));
        uuidToBnrFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "bnr", pumping.bnr, layout, R.id.bnr_edittext, null));
        uuidToSIDFieldBinderMap.put(pumping.uuid, new EditTextBinder(pumping.uuid, "SID", pumping.SID, layout, R.id.sid_edittext, null));
        uuidToDeviationCheckBoxBinderMap.put(pumping.uuid, new CheckBoxBinder(pumping.uuid, "deviation", pumping.deviation, layout, R.id.deviation_checkbox));

        View norkartShowLocationDialogButton = layout.findViewById(R.id.norkart_show_location_dialog_button);
        RxView.clicks(norkartShowLocationDialogButton).takeUntil(RxView.detaches(layout)).subscribe(oClick -> showNorkartLocationDialog(pumping.uuid, true));

        ViewGroup imagesContainer = (ViewGroup) layout.findViewById(R.id.images_container);
        LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        fillImagesContainer(pumping.images, inflater, imagesContainer);

        View addImageButton = layout.findViewById(R.id.add_image_button);
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton)).subscribe(o -> {
            if (activity.assignmentEditable) {
                activity.runImageCapture(pumping.uuid, null);
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        View deletePumpingButton = layout.findViewById(R.id.delete_pumping_button);
        RxView.clicks(deletePumpingButton).takeUntil(RxView.detaches(deletePumpingButton)).subscribe(oClick -> {
            if (activity.assignmentEditable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(layout.getContext());
                builder.setTitle("Vil du slette denne slamtømmingen?")
                        .setNegativeButton("Avbryt", (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton("Slett", (dialog, which) -> {
                            ModelSyncManager modelSyncManager = application.getModelSyncManager();
                            DeleteAssignmentPartMutation deleteAssignmentPartMutation = new DeleteAssignmentPartMutation(assignmentUuid, pumping.uuid);
                            modelSyncManager.applyMutation(deleteAssignmentPartMutation);
                        }).show();
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        View editPumpingNameButton = layout.findViewById(R.id.edit_pumping_name_button);
        // The button is hidden for non-editable assignments at instantiation. The click handler
        // checks again because the flag is read at click time.
        if (!activity.assignmentEditable) {
            editPumpingNameButton.setVisibility(View.GONE);
        }
        RxView.clicks(editPumpingNameButton).takeUntil(RxView.detaches(editPumpingNameButton)).subscribe(oClick -> {
            // The rename writes only the title into this part's entry under "parts".
            if (activity.assignmentEditable) {
                View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_edit_assignment_part_title, null);
                EditText titleEdittext = (EditText) dialogView.findViewById(R.id.assignment_part_title_edittext);
                titleEdittext.setText(pumping.title);
                AlertDialog dialog = new AlertDialog.Builder(layout.getContext()).setTitle("Endre navn").setView(dialogView)
                        .setNegativeButton("Avbryt", (dialogInterface, i) -> dialogInterface.dismiss())
                        .setPositiveButton("Endre", (dialogInterface, i) -> {
                            String title = titleEdittext.getText().toString();
                            Map<String, Object> values = new HashMap<>();
                            values.put("title", title);
                            Map<String, Object> parts = new HashMap<>();
                            parts.put(pumping.uuid, values);
                            application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", parts));
                        }).create();
                dialog.show();
                RxTextView.textChanges(titleEdittext).takeUntil(RxView.detaches(titleEdittext)).subscribe(s -> {
                    String title = s.toString();
                    // A blank title cannot be saved. The check runs on every edit, including the
                    // initial value set from pumping.title.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(title.length() > 0);
                });
            } else {
                activity.showAssignmentCompletedDialog();
            }
        });

        // The default type checkbox rows are replaced by the checklist row only when the checklist
        // id resolves to a checklist. Otherwise the default rows stay visible.
        if (pumping.checklist_id != null) {
            Checklist checklist = getChecklist(pumping.checklist_id);
            if (checklist != null) {
                layout.findViewById(R.id.type_checkbox_row_1).setVisibility(View.GONE);
                layout.findViewById(R.id.type_checkbox_row_2).setVisibility(View.GONE);
                layout.findViewById(R.id.checklist_type_row).setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.checklist_description_textview)).setText(pumping.checklist_description);
                addChecklistFields(layout, pumping, checklist);
            }
        }

        View addWasteDisposalButton = layout.findViewById(R.id.waste_disposal_add_button);
        // The list is filled before the add button is wired, so it shows existing entries before
        // any new entry can be added.
        fillWasteDisposalListView(layout, pumping);
        RxView.clicks(addWasteDisposalButton).takeUntil(RxView.detaches(layout)).subscribe(oClick -> showWasteDisposalEditorDialog(layout, pumping.uuid, null));

    }


}
