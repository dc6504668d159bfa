package no.melmeren.apps.jtr.oppdrag.util;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewpager.widget.PagerAdapter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Flushing;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalPart;

/**
 * Pager adapter showing one page per assignment part, keyed by the part's uuid.
 */
public class AssignmentPartPagerAdapter extends PagerAdapter {
    private LightweightAssignment.Type assignmentType;
    private List<AssignmentPart> assignmentParts;
    /**
     * Position and view of each instantiated page, keyed by part uuid. These are filled by
     * instantiateItem.
     */
    private Map<String, Integer> uuidToPositionMap = new HashMap<>();
    private Map<String, View> uuidToViewMap = new HashMap<>();

    /**
     * One binder map per form field, keyed by part uuid. Each map is filled by the matching
     * per-type setup and read when a newer revision arrives.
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
    private Map<String, EditTextBinder> uuidToRemarkFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToConclusionFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToVolumeFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToVolumeUnitFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToTankCodeFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToGnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToBnrFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToSIDFieldBinderMap = new HashMap<>();
    private Map<String, ManholeRadioButtonsBinder> uuidToManholeRadioButtonsBinderMap = new HashMap<>();

    private Map<String, EditTextBinder> uuidToTemperatureFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToMeasureTimeFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToEntryOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToExitOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToSeparatorsOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToSensorCleanedFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToFilterCleanedFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToWaterLevelAtArrivalFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToFatLevelAtArrivalFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToAlarmOkFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToTestingAccessFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToSampleAcquiredFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToFatOutFieldBinderMap = new HashMap<>();
    private Map<String, SpinnerBinder> uuidToCleanedFieldBinderMap = new HashMap<>();
    private Map<String, EditTextBinder> uuidToFatLayerFieldBinderMap = new HashMap<>();

    /**
     * Per-part maps of binders and views looked up by a string key. Both are recreated empty each
     * time the part's page is instantiated.
     */
    private Map<String, Map<String, Binder>> uuidToKeyedBinderMapMap = new HashMap<>();
    private Map<String, Map<String, View>> uuidToKeyedViewMapMap = new HashMap<>();

    private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();

    /**
     * State for the observation currently being edited. When observations change, its image
     * container is refilled.
     */
    private String editObservationUuid = null;
    private ViewGroup editObservationImageContainer = null;
    private boolean editObservationImagesAdded;

    /**
     * The last revisions applied to each page, keyed by uuid. They are compared against incoming
     * parts so unchanged sections are not rebuilt.
     */
    private Map<String, Integer> uuidToLastKnownPartRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartImagesRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownObservationsRevisionMap = new HashMap<>();
    private Map<String, Integer> uuidToLastKnownPartAttachmentsRevisionMap = new HashMap<>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        AssignmentPart assignmentPart = assignmentParts.get(position);
        // Record the revisions the page is built from, so the next update leaves this page alone
        // until the part's revision changes.
        uuidToLastKnownPartRevisionMap.put(assignmentPart.uuid, assignmentPart.revision);
        uuidToLastKnownPartImagesRevisionMap.put(assignmentPart.uuid, assignmentPart.imagesRevision);
        // Every instantiation starts this part with empty keyed binder and view maps, replacing
        // any maps left from an earlier page for the same uuid.
        uuidToKeyedBinderMapMap.put(assignmentPart.uuid, new HashMap<String, Binder>());
        uuidToKeyedViewMapMap.put(assignmentPart.uuid, new HashMap<String, View>());
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        switch (assignmentPart.type) {
            case inspection:
                uuidToLastKnownPartImagesRevisionMap.put(assignmentPart.uuid, ((Inspection)assignmentPart).observationsRevision);
                view = inflater.inflate(R.layout.page_inspection, container, false);
                // The view is attached to the container before the per-type setup fills it and
                // registers its binders.
                container.addView(view);
                instantiateInspectionItem(view, (Inspection)assignmentPart);
                break;
            case flushing:
                view = inflater.inflate(R.layout.page_flushing, container, false);
                container.addView(view);
                instantiateFlushingItem(view, (Flushing) assignmentPart);
                break;
            case pumping:
                view = inflater.inflate(R.layout.page_pumping, container, false);
                container.addView(view);
                instantiatePumpingItem(view, (Pumping) assignmentPart);
                break;
            case waste_disposal:
                view = inflater.inflate(R.layout.page_waste_disposal_part, container, false);
                container.addView(view);
                instantiateWasteDisposalItem(view, (WasteDisposalPart) assignmentPart);
                break;
            case tank_report:
                view = inflater.inflate(R.layout.page_tank_report_part, container, false);
                container.addView(view);
                instantiateTankReportItem(view, (TankReportPart) assignmentPart);
                break;
        }
        // These maps are written after the switch. For a type with no case, view stays null and
        // null is stored, so isViewFromObject never matches that page.
        uuidToPositionMap.put(assignmentPart.uuid, position);
        uuidToViewMap.put(assignmentPart.uuid, view);
        // The uuid, not the view, is the page key. isViewFromObject and getItemPosition both
        // expect a uuid string.
        return assignmentPart.uuid;
    }

    /**
     * Only parts whose page is currently instantiated are refreshed. Other parts get their values
     * when their page is created. Parts missing from the list are left untouched, and the
     * adapter's own assignmentParts list is not replaced here.
     */
    public void updateAssignmentPartsInner(List<AssignmentPart> assignmentParts) {
        for (AssignmentPart assignmentPart : assignmentParts) {
            String uuid = assignmentPart.uuid;
            if (uuidToViewMap.containsKey(uuid)) {
                // Nothing is refreshed unless the part's revision differs from the last one
                // recorded for its uuid.
                if (!uuidToLastKnownPartRevisionMap.containsKey(uuid) ||
                        uuidToLastKnownPartRevisionMap.get(uuid) != assignmentPart.revision) {
                    // The new revision is stored before the refresh, so the same revision is not
                    // applied again.
                    uuidToLastKnownPartRevisionMap.put(uuid, assignmentPart.revision);
                    View view = uuidToViewMap.get(uuid);
                    switch (assignmentPart.type) {
                        case inspection:
                            Inspection inspection = (Inspection) assignmentPart;
                            LayoutInflater inflater = LayoutInflater.from(view.getContext());
                            fillObservationsContainer(inspection, inflater, view);
                            ViewGroup imagesInspectionContainer = (ViewGroup) view.findViewById(R.id.images_container);
                            // Images are rebuilt only when imagesRevision changes, separately from
                            // the part revision check.
                            if (!uuidToLastKnownPartImagesRevisionMap.containsKey(inspection.uuid) ||
                                    uuidToLastKnownPartImagesRevisionMap.get(inspection.uuid) != inspection.imagesRevision) {
                                uuidToLastKnownPartImagesRevisionMap.put(inspection.uuid, inspection.imagesRevision);
                                fillImagesContainer(inspection.images, inflater, imagesInspectionContainer);
                            }
                            ViewGroup attachmentsContainer = (ViewGroup) view.findViewById(R.id.inspection_attachments_container);
                            // Attachments are rebuilt only when attachmentsRevision changes. The
                            // certificate button is shown only if the assignment type supports
                            // guarantee certificates and none is attached yet, and it is
                            // re-evaluated only here.
                            if (!uuidToLastKnownPartAttachmentsRevisionMap.containsKey(inspection.uuid) ||
                                    uuidToLastKnownPartAttachmentsRevisionMap.get(inspection.uuid) != inspection.attachmentsRevision) {
                                uuidToLastKnownPartAttachmentsRevisionMap.put(inspection.uuid, inspection.attachmentsRevision);
                                fillAttachmentsContainer(inspection.attachments, inflater, attachmentsContainer);
                                View addCertificateButton = view.findViewById(R.id.add_guarantee_certificate_button);
                                addCertificateButton.setVisibility(
                                        hasGuaranteeCertificatesForAssignmentType(assignmentType)
                                        && !hasGuaranteeCertificateAttachments(inspection) ?
                                        View.VISIBLE : View.GONE);
                            }
                            // The per-type setup must already have put a binder for this uuid into
                            // each of these maps. A missing entry makes get return null and the
                            // call throw.
                            uuidToFromFieldBinderMap.get(inspection.uuid).updateValue(inspection.from);
                            uuidToToFieldBinderMap.get(inspection.uuid).updateValue(inspection.to);
                            uuidToWeatherFieldBinderMap.get(inspection.uuid).updateValue(inspection.weather);
                            uuidToDimensionFieldBinderMap.get(inspection.uuid).updateValue(inspection.dimension);
                            uuidToMaterialFieldBinderMap.get(inspection.uuid).updateValue(inspection.material);
                            uuidToDirectionFieldBinderMap.get(inspection.uuid).updateValue(inspection.direction);
                            uuidToTypeFieldBinderMap.get(inspection.uuid).updateValue(inspection.pipe_type);
                            uuidToPreparationFieldBinderMap.get(inspection.uuid).updateValue(inspection.preparation);
                            uuidToCameraFieldBinderMap.get(inspection.uuid).updateValue(inspection.camera);
                            uuidToRemarkFieldBinderMap.get(inspection.uuid).updateValue(inspection.remark);
                            uuidToConclusionFieldBinderMap.get(inspection.uuid).updateValue(inspection.conclusion);
                            // The edit dialog's image container is refilled only when
                            // observationsRevision changes, and only while an observation is being
                            // edited.
                            if (!uuidToLastKnownObservationsRevisionMap.containsKey(inspection.uuid) ||
                                    uuidToLastKnownObservationsRevisionMap.get(inspection.uuid) != inspection.observationsRevision) {
                                uuidToLastKnownObservationsRevisionMap.put(inspection.uuid, inspection.observationsRevision);
                                // Refresh the images of the observation currently being edited
                                if (inspection.observations != null && editObservationUuid != null) {
                                    for (Map.Entry<String, Observation> entry : inspection.observations.entrySet()) {
                                        if (entry.getKey().equals(editObservationUuid)) {
                                            Map<String, ImageAnnotated> observationImages = entry.getValue().images;
                                            fillImagesContainer(observationImages, inflater, editObservationImageContainer);
                                            if (observationImages != null && observationImages.size() > 0) {
                                                // The flag is only ever set here, never cleared. An
                                                // observation with no images leaves it unchanged.
                                                editObservationImagesAdded = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            updateVideoList(view, inspection);
                            break;
                        case flushing:
                            // A changed flushing part only has its revision recorded. Its page
                            // contents are not refreshed.
                            break;
                        case pumping:
                            Pumping pumping = (Pumping)assignmentPart;
                            uuidToRemarkFieldBinderMap.get(pumping.uuid).updateValue(pumping.remark);
                            uuidToManholeRadioButtonsBinderMap.get(pumping.uuid).updateValue(pumping.manhole_type);
                            uuidToDeviationCheckBoxBinderMap.get(pumping.uuid).updateValue(pumping.deviation);
                            uuidToVolumeFieldBinderMap.get(pumping.uuid).updateValue(pumping.volume);
                            uuidToVolumeUnitFieldBinderMap.get(pumping.uuid).updateValue(pumping.volume_unit);
                            uuidToGnrFieldBinderMap.get(pumping.uuid).updateValue(pumping.gnr);
                            uuidToBnrFieldBinderMap.get(pumping.uuid).updateValue(pumping.bnr);
                            uuidToSIDFieldBinderMap.get(pumping.uuid).updateValue(pumping.SID);
                            ViewGroup imagesPumpingContainer = (ViewGroup) view.findViewById(R.id.images_container);
                            // For pumping, waste disposal and tank report parts, images and the
                            // waste disposal list are rebuilt on every part revision change. These
                            // parts have no separate images revision check.
                            fillImagesContainer(pumping.images, LayoutInflater.from(view.getContext()), imagesPumpingContainer);
                            fillWasteDisposalListView(view, pumping);
                            // Checklist fields are refreshed only when both the checklist id and
                            // its field values are present.
                            if (pumping.checklist_id != null && pumping.checklist_fields != null) {
                                updateChecklistFields(view, pumping, getChecklist(pumping.checklist_id));
                            }
                            break ;
                        case waste_disposal:
                            WasteDisposalPart wasteDisposalPart = (WasteDisposalPart) assignmentPart;
                            ViewGroup imagesContainer = (ViewGroup) view.findViewById(R.id.images_container);
                            fillImagesContainer(wasteDisposalPart.images, LayoutInflater.from(view.getContext()), imagesContainer);
                            fillWasteDisposalListView(view, wasteDisposalPart);
                            break ;
                        case tank_report:
                            TankReportPart tankReportPart = (TankReportPart) assignmentPart;
                            uuidToRemarkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.remark);
                            uuidToDeviationCheckBoxBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.deviation);
                            uuidToVolumeFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.volume);
                            uuidToVolumeUnitFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.volume_unit);
                            uuidToTankCodeFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.tank_code);

                            uuidToTemperatureFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.temperature);
                            uuidToMeasureTimeFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.measure_time);
                            uuidToEntryOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.entry_ok);
                            uuidToExitOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.exit_ok);
                            uuidToSeparatorsOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.separators_ok);
                            uuidToSensorCleanedFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.sensor_cleaned);
                            uuidToFilterCleanedFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.filter_cleaned);
                            uuidToWaterLevelAtArrivalFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.water_level_at_arrival);
                            uuidToFatLevelAtArrivalFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.fat_level_at_arrival);
                            uuidToAlarmOkFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.alarm_ok);
                            uuidToTestingAccessFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.testing_access);
                            uuidToSampleAcquiredFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.sample_acquired);
                            uuidToFatOutFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.fat_out);
                            uuidToCleanedFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.cleaned);
                            uuidToFatLayerFieldBinderMap.get(tankReportPart.uuid).updateValue(tankReportPart.fat_layer);

                            ViewGroup imagesTankReportPartFieldContainer = (ViewGroup) view.findViewById(R.id.images_container);
                            fillImagesContainer(tankReportPart.images, LayoutInflater.from(view.getContext()), imagesTankReportPartFieldContainer);
                            fillWasteDisposalListView(view, tankReportPart);
                            if (tankReportPart.checklist_id != null && tankReportPart.checklist_fields != null) {
                                updateChecklistFields(view, tankReportPart, getChecklist(tankReportPart.checklist_id));
                            }

                            // The indicator is visible only for a non-null, non-empty
                            // norkart_local_id.
                            view.findViewById(R.id.norkart_attached_textview).setVisibility(
                                    tankReportPart.norkart_local_id != null && tankReportPart.norkart_local_id.length() > 0 ? View.VISIBLE : View.GONE);
                            break ;
                    }
                }
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return assignmentParts.get(position).title;
    }

    @Override
    public int getCount() {
        return assignmentParts.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object handed back by instantiateItem is the part's uuid, so the page view is found
        // through uuidToViewMap rather than compared directly.
        return uuidToViewMap.get(object) == view;
    }

    @Override
    public int getItemPosition(Object object) {
        // A page is kept only while its uuid is still in assignmentParts, and it moves to that
        // part's current index. Otherwise POSITION_NONE lets the pager destroy the page. The scan
        // is linear in the number of parts.
        for (int i = 0; i < assignmentParts.size(); ++i)
            if (assignmentParts.get(i).uuid.equals(object))
                return i;
        return PagerAdapter.POSITION_NONE;
    }

}
