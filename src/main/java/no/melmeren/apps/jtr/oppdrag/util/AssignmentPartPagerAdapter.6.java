package no.melmeren.apps.jtr.oppdrag.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;

public class AssignmentPartPagerAdapter extends PagerAdapter {

	/**
	 * All maps in this group are keyed by assignment part uuid and hold one entry per live page. A
	 * new per-part map needs a matching remove in destroyItem.
	 */
	private Map<String, Integer> uuidToPositionMap = new HashMap<>();
	private Map<String, View> uuidToViewMap = new HashMap<>();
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
	 * Nested per part: the outer key is the part uuid and the inner key names a field, so one part
	 * can carry any number of keyed binders or views.
	 */
	private Map<String, Map<String, Binder>> uuidToKeyedBinderMapMap = new HashMap<>();
	private Map<String, Map<String, View>> uuidToKeyedViewMapMap = new HashMap<>();
	private Map<String, CheckBoxBinder> uuidToDeviationCheckBoxBinderMap = new HashMap<>();
	private Map<String, List<VideoViewInfo>> uuidToVideoViewInfosMap = new HashMap<>();
	/**
	 * Local activity reference.
	 */
	private AssignmentActivity activity;
	private JtrApplication application;
	/**
	 * GoogleMap showing the tank and feature markers.
	 */
	GoogleMap map = null;
	/**
	 * Tank or feature marker currently displayed in <tt>map</tt>.
	 */
	Marker mapMarker = null;
	/**
	 * Norkart feature currently selected by user. Set by {@link #placeFeatureMarker(LatLng, NorkartWMSFeatureInfo.Feature)}.
	 */
	NorkartWMSFeatureInfo.Feature selectedFeature = null;
	private String assignmentUuid;

	/**
	 * Helper for reporting a tank that has not been found.
	 */
	private void showNorkartReportMissingFeatureDialog(LatLng location, Assignment assignment, AssignmentPart norkartSyncReportingPart) {

		View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_norkart_report_missing_feature, null);

		TextView locationTextView = (TextView) dialogLayout.findViewById(R.id.missing_feature_location_textview);
		TextView addressTextView = (TextView) dialogLayout.findViewById(R.id.missing_feature_address_textview);
		EditText descriptionEditText = (EditText) dialogLayout.findViewById(R.id.missing_feature_description_edittext);
		RadioGroup typeRadioGroup = (RadioGroup) dialogLayout.findViewById(R.id.missing_feature_type_radiogroup);

		// Joined with a comma and no space, e.g. "Storgata 1" and "Oslo" give "Storgata 1,Oslo";
		// with no address2 only address1 is used.
		String address = assignment.address1 + (assignment.address2 != null ? "," + assignment.address2 : "");

		locationTextView.setText("Posisjon: "+location.latitude+","+location.longitude);
		addressTextView.setText("Adresse: "+address);

		new AlertDialog.Builder(activity)
				.setTitle("Rapporter manglende tank")
				.setView(dialogLayout)
				.setPositiveButton("Send rapport", (dialog, which) -> {
					String reportId = UUID.randomUUID().toString();

					// Stays null when neither radio button is checked, and the report is sent
					// without a type.
					String type = null;
					switch(typeRadioGroup.getCheckedRadioButtonId()) {
						case R.id.missing_feature_type_radio_fat_separator:
							type = "fat_separator";
							break;
						case R.id.missing_feature_type_radio_oil_separator:
							type = "oil_separator";
							break;
					}
					WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport report = new WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport(
							reportId,
							String.valueOf(location.latitude),
							String.valueOf(location.longitude),
							address,
							type,
							descriptionEditText.getText().toString()
							);
					// Each report is keyed by its own fresh uuid, so sending several reports adds
					// separate entries under norkart_missing_tank_reports on the reporting part.
					Map<String, WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport> reportMap = new HashMap<>();
					reportMap.put(reportId, report);
					Map<String, Object> valuesForReport = new HashMap<>();
					valuesForReport.put("norkart_missing_tank_reports", reportMap);
					Map<String, Map<String, Object>> partUpdates = new HashMap<>();
					partUpdates.put(norkartSyncReportingPart.uuid, valuesForReport);
					application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partUpdates));

					dialog.dismiss();
				})
				.setNegativeButton("Avbryt", (dialog, which) -> dialog.cancel())
				.create().show();
	}

	/**
	 * Helper for updating the UI so that the tank coordinates and other metadata from
	 * the supplied map correspond to the tank coordinates and metadata actually displayed to the user.
	 *
	 * @param infoLayout Layout that contains tank coordinate and metadata UI fields.
	 */
	private void updateNorkartDataValues(View infoLayout, Map<String, Object> data) {
		TextView norkartFacilityIdTextView = (TextView) infoLayout.findViewById(R.id.norkart_facility_id_textview);
		TextView norkartFacilityNameTextView = (TextView) infoLayout.findViewById(R.id.norkart_facility_name_textview);
		TextView norkartLocalIdTextView = (TextView) infoLayout.findViewById(R.id.norkart_local_id_textview);
		TextView norkartTypeTextView = (TextView) infoLayout.findViewById(R.id.norkart_type_textview);
		TextView norkartOwnerTextView = (TextView) infoLayout.findViewById(R.id.norkart_owner_textview);
		TextView norkartUsageTextView = (TextView) infoLayout.findViewById(R.id.norkart_usage_textview);
		TextView norkartCoordinateTextView = (TextView) infoLayout.findViewById(R.id.norkart_coordinate_textview);
		TextView tankCoordinateTextView = (TextView) infoLayout.findViewById(R.id.tank_coordinate_textview);
		// Missing keys show as empty text, so a page that is reused is cleared of earlier values.
		norkartFacilityIdTextView.setText(data.get("norkart_facility_id") != null ? data.get("norkart_facility_id").toString() : "");
		norkartFacilityNameTextView.setText(data.get("norkart_facility_name") != null ? data.get("norkart_facility_name").toString() : "");
		norkartLocalIdTextView.setText(data.get("norkart_local_id") != null ? data.get("norkart_local_id").toString() : "");
		norkartTypeTextView.setText(data.get("norkart_type") != null ? data.get("norkart_type").toString() : "");
		norkartOwnerTextView.setText(data.get("norkart_owner") != null ? data.get("norkart_owner").toString() : "");
		norkartUsageTextView.setText(data.get("norkart_usage") != null ? data.get("norkart_usage").toString() : "");
		String lat = data.get("norkart_lat") != null ? data.get("norkart_lat").toString() : "";
		String lon = data.get("norkart_lon") != null ? data.get("norkart_lon").toString() : "";
		// The coordinate is only shown when both halves are present, e.g. lat 59.91 and lon 10.75
		// give "59.91,10.75"; one missing value clears the field.
		if (lat.length() > 0 && lon.length() > 0) {
			norkartCoordinateTextView.setText(lat + "," + lon);
		}
		else {
			norkartCoordinateTextView.setText("");
		}
		String tankLat = data.get("tank_lat") != null ? data.get("tank_lat").toString() : "";
		String tankLon = data.get("tank_lon") != null ? data.get("tank_lon").toString() : "";
		if (tankLat.length() > 0 && tankLon.length() > 0) {
			tankCoordinateTextView.setText(tankLat + "," + tankLon);
		}
		else {
			tankCoordinateTextView.setText("");
		}
	}

	/**
	 * Place (or replace) tank marker using tank coordinates from the supplied assignment part.
	 */
	private void placeTankMarker(WasteDisposalsContainingAssignmentPart assignmentPart, boolean centerMap, boolean animateCamera) {
		// Empty or null coordinates remove the marker instead of placing one, so a part without a
		// position shows no tank.
		if (assignmentPart.tank_lat != null && assignmentPart.tank_lat.length() > 0 &&
				assignmentPart.tank_lon != null && assignmentPart.tank_lon.length() > 0) {
			placeTankMarker(assignmentPart.tank_lat, assignmentPart.tank_lon, centerMap, animateCamera);
		}
		else {
			removeTankMarker();
		}
	}

	/**
	 * Place (or replace) tank marker using supplied lat/long strings.
	 */
	private void placeTankMarker(String lat, String lon, boolean centerMap, boolean animateCamera) {
		// Both strings must parse as doubles; parseDouble throws NumberFormatException on any
		// other text.
		double latitude = Double.parseDouble(lat);
		double longitude = Double.parseDouble(lon);
		LatLng latLng = new LatLng(latitude, longitude);
		placeTankMarker(latLng, centerMap, animateCamera);
	}

	/**
	 * Place (or replace) tank marker at the supplied position.
	 */
	private void placeTankMarker(LatLng latLng, boolean centerMap, boolean animateCamera) {
		if (centerMap) {
			// Zoom level 16 is used for every centred tank.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
			if (animateCamera)
				map.animateCamera(cameraUpdate);
			else
				map.moveCamera(cameraUpdate);
		}

		// Removing first keeps a single marker on the map, since mapMarker holds only one
		// reference.
		removeTankMarker();

		// Requires map to be set; it starts out null.
		mapMarker = map.addMarker(new MarkerOptions().position(latLng)
				.icon(getBitmapDescriptor(R.drawable.icon_mapmarker_truck)));
	}

	/**
	 * Helper for using a drawable resource as a map icon.
	 *
	 * @param id Drawable resource id.
	 * @return The BitmapDescriptor for the drawable.
	 */
	private BitmapDescriptor getBitmapDescriptor(int id) {
		Drawable vectorDrawable = activity.getDrawable(id);
		int h = vectorDrawable.getIntrinsicHeight();
		int w = vectorDrawable.getIntrinsicWidth();
		// Bounds start empty, so without them the drawable draws nothing into the bitmap. The
		// resource must report a positive intrinsic size, because createBitmap rejects zero or
		// negative dimensions.
		vectorDrawable.setBounds( 0, 0, w, h );
		// ARGB_8888 keeps the alpha channel, so the icon's transparent parts stay transparent on
		// the map.
		Bitmap bm = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bm );
		vectorDrawable.draw( canvas );
		return BitmapDescriptorFactory.fromBitmap( bm );
	}

	/**
	 * Places an invisible marker for the selected Norkart feature and shows its info window.
	 */
	private void placeFeatureMarker(LatLng latLng, NorkartWMSFeatureInfo.Feature feature) {
		// The tank marker and the feature marker share mapMarker, so the map only ever shows one
		// of them; placing a feature drops any tank marker.
		removeTankMarker();

		// Set before the marker is added and its info window shown, so the selection is already in
		// place when the window appears.
		this.selectedFeature = feature;

		// Alpha 0 hides the marker pin so only the info window shows. The anchor (0.5, 1.0) sets
		// the window at the horizontal centre and bottom edge of the marker image.
		mapMarker = map.addMarker(new MarkerOptions().position(latLng).alpha(0).infoWindowAnchor(0.5f,1.0f));

		mapMarker.showInfoWindow();
	}

	/**
	 * Remove tank marker if present.
	 */
	private void removeTankMarker() {
		if (mapMarker != null) {
			mapMarker.remove();
			mapMarker = null;
		}
	}

	/**
	 * Helper for displaying the waste disposal editor dialog.
	 */
	private void showWasteDisposalEditorDialog(View rootView, String partUuid, WasteDisposal wasteDisposal) {
		// Create or get UUID for new or edited waste disposal.
		final String disposalUuid = wasteDisposal != null ? wasteDisposal.uuid : UUID.randomUUID().toString();
		final ArrayAdapter<String> wasteTypeArrayAdapter = new ArrayAdapter<>(this.activity, R.layout.spinneritem_simple, new ArrayList<String>());
		final ArrayAdapter<String> disposalLocationArrayAdapter = new ArrayAdapter<>(this.activity, R.layout.spinneritem_simple, new ArrayList<String>());
		final boolean onStartupOfEditField[] = {true, true}; // First index for waste type field, second for disposal location field.
		final View dialogLayout = this.activity.getLayoutInflater().inflate(R.layout.dialog_edit_waste_disposal, null);
		final AutoCompleteTextView wasteTypeField = (AutoCompleteTextView) dialogLayout.findViewById(R.id.waste_type_edittext);
		final AutoCompleteTextView disposalLocationField = (AutoCompleteTextView) dialogLayout.findViewById(R.id.disposal_location_edittext);
		final EditText amountField = (EditText) dialogLayout.findViewById(R.id.amount_edittext);
		final EditText commentField = (EditText) dialogLayout.findViewById(R.id.comment_edittext);

		new AlertDialog.Builder(this.activity)
				.setTitle(wasteDisposal == null ? "Ny tømming" : "Rediger tømming")
				.setView(dialogLayout)
				.setPositiveButton("Lagre", (dialog, which) -> {
					final WasteType wasteType = getWasteTypeByName(wasteTypeField.getText().toString());
					final DisposalLocation disposalLocation = getDisposalLocationByName(disposalLocationField.getText().toString());
					Map<String, Object> wasteDisposalValues = new HashMap<>();
					wasteDisposalValues.put("uuid", disposalUuid);
					// An id of 0 is stored when the typed text matches no known location, while
					// the typed name is still kept as entered. The same holds for waste type
					// below.
					wasteDisposalValues.put("disposal_location_id", disposalLocation != null ? disposalLocation.id : 0);
					wasteDisposalValues.put("disposal_location_name", disposalLocationField.getText().toString());
					wasteDisposalValues.put("waste_type_id", wasteType != null ? wasteType.id : 0);
					wasteDisposalValues.put("waste_type_name", wasteTypeField.getText().toString());
					// Amount is stored as the raw field text, with no parsing, so an empty or
					// non-numeric entry is saved as is.
					wasteDisposalValues.put("amount", amountField.getText().toString());
					wasteDisposalValues.put("comment", commentField.getText().toString());
					// Update shape: parts -> part uuid -> waste_disposals -> disposal uuid ->
					// values.
					Map<String, Map<String, Object>> children = new HashMap<>();
					children.put(disposalUuid, wasteDisposalValues);
					Map<String, Object> values = new HashMap<>();
					values.put("waste_disposals", children);
					Map<String, Map<String, Object>> updates = new HashMap<>();
					updates.put(partUuid, values);
                    this.application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(this.assignmentUuid, "parts", updates));
					dialog.dismiss();
				})
				.setNegativeButton("Avbryt", (dialog, which) -> dialog.dismiss())
				.create()
				.show();

		// Dynamically update possible disposal location options when waste type is selected.
		RxTextView.textChanges(wasteTypeField)
				.takeUntil(RxView.detaches(dialogLayout))
				.subscribe(wasteTypeText -> {
					final WasteType filterWasteType = getWasteTypeByName(wasteTypeText.toString());
					final List<String> selectedDisposalLocations = getFilteredDisposalLocationNames(filterWasteType);
					disposalLocationArrayAdapter.clear();
					disposalLocationArrayAdapter.addAll(selectedDisposalLocations);
					if (!onStartupOfEditField[0] && "".equals(wasteTypeText.toString())) {
						onStartupOfEditField[0] = false;
						wasteTypeField.showDropDown();
					}
				});

		// Dynamically update possible waste type options when disposal location is selected.
		RxTextView.textChanges(disposalLocationField)
				.takeUntil(RxView.detaches(dialogLayout))
				.subscribe(disposalLocationText -> {
					final DisposalLocation filterDisposalLocation = getDisposalLocationByName(disposalLocationText.toString());
					final List<String> selectedWasteTypes = getFilteredWasteTypeNames(filterDisposalLocation);
					wasteTypeArrayAdapter.clear();
					wasteTypeArrayAdapter.addAll(selectedWasteTypes);
					if (!onStartupOfEditField[1] && "".equals(disposalLocationText.toString())) {
						onStartupOfEditField[1] = false;
						disposalLocationField.showDropDown();
					}
				});

		// Set values for selectable waste types and disposal locations.
		final List<String> selectedDisposalLocations = getFilteredDisposalLocationNames(getWasteTypeByName(wasteDisposal != null ? wasteDisposal.waste_type_name : null));
		disposalLocationArrayAdapter.clear();
		disposalLocationArrayAdapter.addAll(selectedDisposalLocations);
		disposalLocationField.setAdapter(disposalLocationArrayAdapter);
		final List<String> selectedWasteTypes = getFilteredWasteTypeNames(getDisposalLocationByName(wasteDisposal != null ? wasteDisposal.disposal_location_name : null));
		wasteTypeArrayAdapter.clear();
		wasteTypeArrayAdapter.addAll(selectedWasteTypes);
		wasteTypeField.setAdapter(wasteTypeArrayAdapter);

		// If this is an edit, pre-populate the corresponding input fields.
		if (wasteDisposal != null) {
			wasteTypeField.setText(wasteDisposal.waste_type_name);
			disposalLocationField.setText(wasteDisposal.disposal_location_name);
			amountField.setText(wasteDisposal.amount);
			commentField.setText(wasteDisposal.comment);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object ViewPager hands back here is the part uuid that keys every map below, so the
		// root view must be read before the uuid entries are removed. Every per-part map declared
		// on this class has to be cleared here as well, or a destroyed page's binders and views
		// stay reachable.
		View rootView = this.uuidToViewMap.get(object);
		this.uuidToPositionMap.remove(object);
		this.uuidToViewMap.remove(object);
		this.uuidToFromFieldBinderMap.remove(object);
		this.uuidToToFieldBinderMap.remove(object);
		this.uuidToWeatherFieldBinderMap.remove(object);
		this.uuidToDimensionFieldBinderMap.remove(object);
		this.uuidToMaterialFieldBinderMap.remove(object);
		this.uuidToDirectionFieldBinderMap.remove(object);
		this.uuidToTypeFieldBinderMap.remove(object);
		this.uuidToPreparationFieldBinderMap.remove(object);
		this.uuidToCameraFieldBinderMap.remove(object);
		this.uuidToRemarkFieldBinderMap.remove(object);
		this.uuidToConclusionFieldBinderMap.remove(object);
		this.uuidToManholeRadioButtonsBinderMap.remove(object);
		this.uuidToVolumeFieldBinderMap.remove(object);
		this.uuidToVolumeUnitFieldBinderMap.remove(object);
		this.uuidToTankCodeFieldBinderMap.remove(object);
		this.uuidToGnrFieldBinderMap.remove(object);
		this.uuidToBnrFieldBinderMap.remove(object);
		this.uuidToSIDFieldBinderMap.remove(object);
		this.uuidToVideoViewInfosMap.remove(object);
		this.uuidToDeviationCheckBoxBinderMap.remove(object);
		this.uuidToTemperatureFieldBinderMap.remove(object);
		this.uuidToMeasureTimeFieldBinderMap.remove(object);
		this.uuidToEntryOkFieldBinderMap.remove(object);
		this.uuidToExitOkFieldBinderMap.remove(object);
		this.uuidToSeparatorsOkFieldBinderMap.remove(object);
		this.uuidToSensorCleanedFieldBinderMap.remove(object);
		this.uuidToFilterCleanedFieldBinderMap.remove(object);
		this.uuidToWaterLevelAtArrivalFieldBinderMap.remove(object);
		this.uuidToFatLevelAtArrivalFieldBinderMap.remove(object);
		this.uuidToAlarmOkFieldBinderMap.remove(object);
		this.uuidToTestingAccessFieldBinderMap.remove(object);
		this.uuidToSampleAcquiredFieldBinderMap.remove(object);
		this.uuidToFatOutFieldBinderMap.remove(object);
		this.uuidToCleanedFieldBinderMap.remove(object);
		this.uuidToFatLayerFieldBinderMap.remove(object);
		this.uuidToKeyedBinderMapMap.remove(object);
		this.uuidToKeyedViewMapMap.remove(object);
		// Detaching the root view from its parent is what actually takes the page off screen;
		// clearing the maps only drops this adapter's references to it.
		ViewParent parent = rootView.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(rootView);
		}
	}
}
