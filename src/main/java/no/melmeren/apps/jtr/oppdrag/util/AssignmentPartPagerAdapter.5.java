package no.melmeren.apps.jtr.oppdrag.util;
import android.graphics.Point;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.NorkartFacility;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentPartWasteDisposalMutation;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

/**
 * Pager adapter for an assignment's parts. It also hosts the tank-location map dialog and forwards
 * the recorded lifecycle state to its map view.
 */
public class AssignmentPartPagerAdapter extends PagerAdapter {
    private JtrApplication application;
    private String assignmentUuid;
    private Assignment assignment;
    private AssignmentActivity activity;
    private List<AssignmentPart> assignmentParts;
    /**
     * Non-null only while a location dialog is open. It is set to null again on dismiss.
     */
    MapView mapView = null;
    GoogleMap map = null;
    NorkartWMSFeatureInfo.Feature selectedFeature = null;
    LatLng updatedLocation = null;
    Bundle savedInstanceState = null;
    /**
     * Lifecycle state replayed onto the dialog's map view when it opens and undone when it closes.
     */
    boolean created = false;
    boolean started = false;
    boolean resumed = false;
    boolean isNewLocationPlaced;
    boolean isUpdatingLocation;

    /**
     * Rebuilds the disposal list for one part. Existing rows are removed first, so a refill never
     * duplicates entries. A missing list view or a null map leaves nothing to do.
     */
    private void fillWasteDisposalListView(View view, WasteDisposalsContainingAssignmentPart part) {
        ViewGroup list = view.findViewById(R.id.waste_disposal_list);
        if (list != null) {
            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            Map<String, WasteDisposal> waste_disposals = part.waste_disposals;
            list.removeAllViews();
            if (waste_disposals != null) {
                for (Map.Entry<String, WasteDisposal> wasteDisposalEntry : waste_disposals.entrySet()) {
                    WasteDisposal wasteDisposal = wasteDisposalEntry.getValue();
                    ViewGroup item = (ViewGroup) inflater.inflate(R.layout.item_waste_disposal, list, false);
                    // Each row is tagged with its disposal uuid.
                    item.setTag(wasteDisposal.uuid);
                    ((TextView) item.findViewById(R.id.text)).setText(
                            (wasteDisposal.waste_type_name != null && wasteDisposal.waste_type_name.length() > 0 ? wasteDisposal.waste_type_name : "Ukjent type") +
                                    " levert p\u00e5 " +
                                    (wasteDisposal.disposal_location_name != null && wasteDisposal.disposal_location_name.length() > 0 ? wasteDisposal.disposal_location_name : "Ukjent sted") +
                                    " - " +
                                    (wasteDisposal.amount != null && wasteDisposal.amount.length() > 0 ? wasteDisposal.amount + " tonn" : "ukjent mengde") +
                                    (wasteDisposal.comment != null && wasteDisposal.comment.length() > 0 ? " (" + wasteDisposal.comment + ")" : "")
                    );
                    list.addView(item);

                    // Button subscriptions end when the row detaches, so removeAllViews also
                    // releases them.
                    RxView.clicks(item.findViewById(R.id.edit_button))
                            .takeUntil(RxView.detaches(item))
                            .subscribe(click -> showWasteDisposalEditorDialog(view, part.uuid, wasteDisposal));

                    RxView.clicks(item.findViewById(R.id.delete_button))
                            .takeUntil(RxView.detaches(item))
                            .subscribe(click -> {
                                // Each piece of the name is left out when its field is null or
                                // empty. The title then still reads as a sentence.
                                String name = wasteDisposal.waste_type_name != null && wasteDisposal.waste_type_name.length() > 0 ? " av " + wasteDisposal.waste_type_name : "";
                                name += wasteDisposal.disposal_location_name != null && wasteDisposal.disposal_location_name.length() > 0 ? " p\u00e5 " + wasteDisposal.disposal_location_name : "";
                                new AlertDialog.Builder(view.getContext())
                                        .setTitle("Vil du slette deponeringen" + name + "?")
                                        .setPositiveButton("Slett", (dialogInterface, i) -> {
                                            dialogInterface.dismiss();
                                            // The delete goes through the sync manager. This
                                            // handler does not touch the row itself.
                                            application.getModelSyncManager().applyMutation(
                                                    new DeleteAssignmentPartWasteDisposalMutation(assignmentUuid, part.uuid, wasteDisposal.uuid)
                                            );
                                        })
                                        .setNegativeButton("Avbryt", (dialogInterface, i) -> dialogInterface.cancel())
                                        .show();
                            });
                }
            }
        }
    }

    /**
     * Linear search over the adapter's parts. Returns null when no uuid matches.
     */
    private AssignmentPart getAssignmentPartByUuid(String partUuid) {
        for (AssignmentPart part : assignmentParts) {
            if (part.uuid.equals(partUuid))
                return part;
        }
        return null;
    }

    private void showNorkartLocationDialog(String partUuid, boolean canUpdateLocation) {
        boolean hasNorkartIntegration = application.hasModule("norkart_integration");

        AssignmentPart part = getAssignmentPartByUuid(partUuid);
        WasteDisposalsContainingAssignmentPart wasteDisposalsContainingPart = part instanceof WasteDisposalsContainingAssignmentPart ? (WasteDisposalsContainingAssignmentPart) part : null;

        // Only parts of the waste-disposal type have a tank position. An unknown uuid or another
        // part type opens nothing.
        if (part != null && wasteDisposalsContainingPart != null) {
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_location, null);
            mapView = view.findViewById(R.id.mapview);
            AppCompatImageButton toggleTypeButton = view.findViewById(R.id.button_norkart_toggle_type);
            Button goToAddressButton = view.findViewById(R.id.button_norkart_go_to_address);
            Button goToLocationButton = view.findViewById(R.id.button_norkart_go_to_location);
            Button updateLocationButton = view.findViewById(R.id.button_norkart_update_location);
            Button selectLocationButton = view.findViewById(R.id.button_norkart_select_location);
            Button abortLocationButton = view.findViewById(R.id.button_norkart_abort_location);
            Button reportMissingFeatureButton = view.findViewById(R.id.button_norkart_report_missing_feature);

            goToAddressButton.setVisibility(assignment.address1 != null && assignment.address1.length() > 0 ? View.VISIBLE : View.GONE);
            // Going to the stored location needs both coordinates present and non-empty.
            goToLocationButton.setVisibility(wasteDisposalsContainingPart.tank_lat != null && wasteDisposalsContainingPart.tank_lat.length() > 0 && wasteDisposalsContainingPart.tank_lon != null && wasteDisposalsContainingPart.tank_lon.length() > 0 ? View.VISIBLE : View.GONE);

            updateLocationButton.setVisibility(canUpdateLocation ? View.VISIBLE : View.GONE);
            selectLocationButton.setVisibility(View.GONE);
            abortLocationButton.setVisibility(View.GONE);
            reportMissingFeatureButton.setVisibility(View.GONE);

            // These fields are shared by every dialog this adapter opens, so each dialog starts
            // from a clean state.
            isNewLocationPlaced = false;
            isUpdatingLocation = false;
            updatedLocation = null;

            RxView.clicks(goToAddressButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        // Geocoding blocks, so it runs on the io scheduler, and the result is
                        // handled on the main thread. Only one match is requested.
                        Geocoder geocoder = new Geocoder(activity);
                        String address = assignment.address1 + (assignment.address2 != null ? "," + assignment.address2 : "");
                        Observable.fromCallable(() -> {
                                    return geocoder.getFromLocationName(address, 1);
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .takeUntil(RxView.detaches(view))
                                .subscribe(
                                        addresses -> {
                                            // An empty result, or a match without coordinates,
                                            // does nothing and shows no message.
                                            if (addresses.size() > 0 && addresses.get(0).hasLatitude() && addresses.get(0).hasLongitude()) {
                                                double lat = addresses.get(0).getLatitude();
                                                double lng = addresses.get(0).getLongitude();
                                                placeTankMarker(new LatLng(lat, lng), true, true);
                                            }
                                        },
                                        error -> {
                                            Toast.makeText(activity, "Kunne ikke sl\u00e5 opp " + address, Toast.LENGTH_SHORT).show();
                                        }
                                );
                    });

            RxView.clicks(goToLocationButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        placeTankMarker(wasteDisposalsContainingPart, true, true);
                    });

            RxView.clicks(updateLocationButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        isUpdatingLocation = true;
                        abortLocationButton.setVisibility(View.VISIBLE);
                    });

            RxView.clicks(selectLocationButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        // Start from the part's stored values and overlay the new coordinates. The
                        // displayed data then shows the new position before the stored part
                        // refreshes.
                        Map<String, Object> facilityData = new HashMap<>();
                        if (wasteDisposalsContainingPart != null) {
                            fillDataValuesFromWasteDisposalsContainingAssignmentPart(facilityData, wasteDisposalsContainingPart);
                        }
                        Map<String, Object> newValues = new HashMap<>();
                        // Coordinates are stored as strings, for example 59.91 becomes "59.91".
                        newValues.put("tank_lat", String.valueOf(updatedLocation.latitude));
                        newValues.put("tank_lon", String.valueOf(updatedLocation.longitude));
                        Map<String, Object> replacePart = new HashMap<>();
                        replacePart.put(partUuid, newValues);
                        application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", replacePart));
                        facilityData.putAll(newValues);
                        updateNorkartDataValues(view, facilityData);
                        // Leaving update mode hides Select and Abort. Reporting a missing feature
                        // is offered only after a manual position was chosen with the module
                        // enabled.
                        isUpdatingLocation = false;
                        selectLocationButton.setVisibility(View.GONE);
                        abortLocationButton.setVisibility(View.GONE);
                        if (hasNorkartIntegration) {
                            reportMissingFeatureButton.setVisibility(View.VISIBLE);
                        }
                    });

            RxView.clicks(abortLocationButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        isUpdatingLocation = false;
                        // Aborting discards the tapped point and moves the marker back to the
                        // stored position.
                        updatedLocation = null;
                        selectLocationButton.setVisibility(View.GONE);
                        abortLocationButton.setVisibility(View.GONE);
                        placeTankMarker(wasteDisposalsContainingPart, true, true);
                    });

            RxView.clicks(reportMissingFeatureButton)
                    .takeUntil(RxView.detaches(view))
                    .subscribe(click -> {
                        // updatedLocation is not cleared by Select, so the report uses the
                        // position just chosen.
                        showNorkartReportMissingFeatureDialog(updatedLocation, assignment, part);
                    });

            HashMap<String, Object> facilityInfoMap = new HashMap<>();
            if (wasteDisposalsContainingPart != null) {
                fillDataValuesFromWasteDisposalsContainingAssignmentPart(facilityInfoMap, wasteDisposalsContainingPart);
            }
            updateNorkartDataValues(view, facilityInfoMap);

            // map is null until this callback runs. The type toggle is wired here so it never
            // touches a null map.
            mapView.getMapAsync(googleMap -> {
                map = googleMap;
                RxView.clicks(toggleTypeButton)
                        .takeUntil(RxView.detaches(view))
                        .subscribe(click -> {
                            if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
                                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            else
                                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        });

                if (hasNorkartIntegration) {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("api_key", application.getConfiguration("NORKART_WMS_API_KEY"));
                    parameters.put("LAYERS", application.getConfiguration("NORKART_WMS_LAYERS"));
                    WMSTileProvider provider = new WMSTileProvider(application.getConfiguration("NORKART_WMS_URL"), parameters);
                    map.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
                }

                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        // With no selected feature, both adapter methods return null and the map
                        // shows its default info window.
                        if (selectedFeature != null) {
                            View popupView = activity.getLayoutInflater().inflate(R.layout.mapinfo_norkart_feature, null);
                            ((TextView)popupView.findViewById(R.id.mapinfo_norkart_owner_textview)).setText("Eier: " + selectedFeature.properties.EIERNAVN);
                            ((TextView) popupView.findViewById(R.id.mapinfo_norkart_type_textview)).setText("Type: " + selectedFeature.properties.KOPL_TYP);
                            ((TextView) popupView.findViewById(R.id.mapinfo_norkart_usage_textview)).setText("Bruk: " + selectedFeature.properties.KOPL_BRU);
                            return popupView;
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

                // Closing the popup clears the selection, so a later info-window click stores
                // nothing.
                map.setOnInfoWindowCloseListener(marker -> selectedFeature = null);
                map.setOnInfoWindowClickListener(marker -> {
                    if (selectedFeature != null) {
                        // Feature coordinates are Web Mercator: index 0 is x (longitude), index 1
                        // is y (latitude).
                        double lat = WMSUtil.convertWebMercatorYToLat(selectedFeature.geometry.coordinates[1]);
                        double lng = WMSUtil.convertWebMercatorXToLon(selectedFeature.geometry.coordinates[0]);
                        // The facility fields are reset to null first. A feature without a linked
                        // facility then clears values stored from an earlier choice instead of
                        // keeping them.
                        Map<String, Object> newValues = new HashMap<>();
                        newValues.put("norkart_facility_name", selectedFeature.properties.KOPL_NAV);
                        newValues.put("norkart_facility_id", null);
                        newValues.put("norkart_fdv_area", null);
                        newValues.put("norkart_fdv_subarea", null);
                        if (selectedFeature.facilities != null && selectedFeature.facilities.length > 0) {
                            NorkartFacility facility = selectedFeature.facilities[0];
                            newValues.put("norkart_facility_id", facility.id);
                            if (facility.area != null) {
                                newValues.put("norkart_fdv_subarea", facility.area.name);
                                if (facility.area.fdv_area != null) {
                                    newValues.put("norkart_fdv_area", facility.area.fdv_area.name);
                                }
                            }
                        }
                        newValues.put("norkart_local_id", selectedFeature.properties.LOKALID);
                        newValues.put("norkart_lat", String.valueOf(lat));
                        newValues.put("norkart_lon", String.valueOf(lng));
                        newValues.put("norkart_type", selectedFeature.properties.KOPL_TYP);
                        newValues.put("norkart_owner", selectedFeature.properties.EIERNAVN);
                        newValues.put("norkart_usage", selectedFeature.properties.KOPL_BRU);
                        // Picking a feature also moves the stored tank position to the feature's
                        // position.
                        newValues.put("tank_lat", String.valueOf(lat));
                        newValues.put("tank_lon", String.valueOf(lng));
                        Map<String, Object> replacePart = new HashMap<>();
                        replacePart.put(partUuid, newValues);
                        // Values are nested under the part's uuid, so only that part inside
                        // "parts" is updated.
                        application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", replacePart));
                        updateNorkartDataValues(view, newValues);
                    }
                });

                placeTankMarker(wasteDisposalsContainingPart, true, false);

                // In update mode, a tap only moves the marker and remembers the point. Select
                // becomes visible only after such a tap, so updatedLocation is set whenever Select
                // runs. Outside update mode, a tap queries the feature layer, but only when
                // updating is allowed and the module is enabled.
                googleMap.setOnMapClickListener(newLocation -> {
                    if (isUpdatingLocation) {
                        placeTankMarker(newLocation, false, false);
                        updatedLocation = newLocation;
                        selectLocationButton.setVisibility(View.VISIBLE);
                    } else if (canUpdateLocation && hasNorkartIntegration) {
                        // Look up the WMS feature at the tapped screen position
                        Point screenLocation = map.getProjection().toScreenLocation(newLocation);
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("api_key", "YOUR_NORKART_WMS_API_KEY");
                        parameters.put("LAYERS", "KOPLINGER");
                        parameters.put("QUERY_LAYERS", "KOPLINGER");
                        parameters.put("BBOX", WMSUtil.getFormattedBoundingBox(WMSUtil.getBoundingBox(map)));
                        parameters.put("WIDTH", String.valueOf(mapView.getWidth()));
                        parameters.put("HEIGHT", String.valueOf(mapView.getHeight()));
                        parameters.put("I", String.valueOf(screenLocation.x));
                        parameters.put("J", String.valueOf(screenLocation.y));

                        String wmsUrl = WMSUtil.getFeatureInfoUrl("https://waapi.webatlas.no/vafeltwms-XPLORIT/", parameters);

                        application.getApi().getNorkartWmsProxyGetFeatureInfo(wmsUrl)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .takeUntil(RxView.detaches(view))
                                .subscribe(
                                        featureInfo -> {
                                            // Only the first returned feature is used. A response
                                            // with no features leaves the map unchanged.
                                            if (featureInfo.numberReturned > 0) {
                                                NorkartWMSFeatureInfo.Feature.Geometry geometry = featureInfo.features[0].geometry;
                                                double lng = WMSUtil.convertWebMercatorXToLon(geometry.coordinates[0]);
                                                double lat = WMSUtil.convertWebMercatorYToLat(geometry.coordinates[1]);
                                                placeFeatureMarker(new LatLng(lat, lng), featureInfo.features[0]);
                                            }
                                        },
                                        error -> {
                                            Toast.makeText(activity, "Kunne ikke sl\u00e5 opp punkt", Toast.LENGTH_SHORT).show();
                                        }
                                );
                    }
                });
            });

            // The map view lives inside a dialog, not in the activity layout, so it gets no
            // lifecycle calls of its own. On dismiss, the steps run in reverse order: pause if it
            // was resumed, stop if it was started, then destroy. Clearing the field means a later
            // dialog never reuses a destroyed map view.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Tankens posisjon")
                    .setView(view)
                    .setNegativeButton("Lukk", (dialogInterface, i) -> dialogInterface.dismiss())
                    .setOnDismissListener(_dialog -> {
                        if (resumed) {
                            mapView.onPause();
                        }
                        if (started) {
                            mapView.onStop();
                        }
                        mapView.onDestroy();
                        mapView = null;
                    })
                    .create();

            // Window changes are made after show(), so the dialog's own setup does not replace the
            // full-width layout and resize mode.
            dialog.show();
            // Clearing both flags lets the soft keyboard open for text fields inside the custom
            // view. Without this, focused inputs get no keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // After the dialog is shown, replay the host's recorded lifecycle state onto the fresh
            // map view in order: create, then start, then resume. The map stays blank until
            // onCreate has run. getMapAsync delivers its callback only after that.
            if (created) {
                mapView.onCreate(savedInstanceState);
            }
            if (started) {
                mapView.onStart();
            }
            if (resumed) {
                mapView.onResume();
            }
        }
    }

    /**
     * Copies every stored facility and tank field, nulls included. The keys match those written by
     * the map handlers, so updateNorkartDataValues always gets the same set.
     */
    private void fillDataValuesFromWasteDisposalsContainingAssignmentPart(Map<String, Object> newValues, WasteDisposalsContainingAssignmentPart wasteDisposalsContainingPart) {
        newValues.put("norkart_facility_id", wasteDisposalsContainingPart.norkart_facility_id);
        newValues.put("norkart_facility_name", wasteDisposalsContainingPart.norkart_facility_name);
        newValues.put("norkart_fdv_area", wasteDisposalsContainingPart.norkart_fdv_area);
        newValues.put("norkart_fdv_subarea", wasteDisposalsContainingPart.norkart_fdv_subarea);
        newValues.put("norkart_local_id", wasteDisposalsContainingPart.norkart_local_id);
        newValues.put("norkart_type", wasteDisposalsContainingPart.norkart_type);
        newValues.put("norkart_owner", wasteDisposalsContainingPart.norkart_owner);
        newValues.put("norkart_usage", wasteDisposalsContainingPart.norkart_usage);
        newValues.put("norkart_lat", wasteDisposalsContainingPart.norkart_lat);
        newValues.put("norkart_lon", wasteDisposalsContainingPart.norkart_lon);
        newValues.put("tank_lat", wasteDisposalsContainingPart.tank_lat);
        newValues.put("tank_lon", wasteDisposalsContainingPart.tank_lon);
    }

    private void showNorkartReportLocationErrorDialog() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_report_location_error, null);
        new AlertDialog.Builder(activity)
                .setTitle("Rapporter avvik")
                .setView(view)
                .create();
    }
}
