package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.material.textfield.TextInputLayout;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;
import no.melmeren.apps.jtr.oppdrag.view.ClockButton;
import no.melmeren.apps.jtr.oppdrag.view.ClockEditor;

public class AssignmentPartPagerAdapter extends PagerAdapter {
	private final Map<String, ObservationType> observationTypeMap;
	private AlertDialog editObservationDialog = null;

	private AssignmentActivity activity;
	private ViewGroup editObservationImageContainer = null;
	private String assignmentUuid;
	private JtrApplication application;
	private String editObservationUuid = null;

	/**
	 * The "inspection_dimension" key provides the dimension suggestions.
	 */
	private Map<String, List<String>> autocompleteValuesMap = new HashMap<>();
	private final List<String> selectableObservationTypeLabels = new ArrayList<>();
	/**
	 * Maps outdated observation type codes to current ones.
	 */
	private final Map<String, String> oldObservationTypeConversions = new HashMap<>();

	/**
	 * Mutable state shared by all listeners of one edit form. Strings start empty, and isFirstRun
	 * marks the load phase before the first display update.
	 */
	class EditObservationFormState {

		String remark = "";
		String secondary = "";
		String tertiary = "";
		String grade = "";
		String clock = "";
		public ObservationType type = null;
		public Float position = null;
		boolean isFirstRun = true;

		private EditObservationFormState() {}
	}

	/**
	 * Create observation object in model from the values of the form state
	 * by applying a mutation on the assignment's parts.
	 * @param inspection
	 * @param formState
	 */
	private void createObservationFromState(Inspection inspection, EditObservationFormState formState) {

		// The mutation nests as parts → inspection uuid → "observations" → observation uuid →
		// fields. This requires formState.type to be non-null and editObservationUuid to be set.
		Map<String, Object> observationObject = new HashMap<>();
		observationObject.put("uuid", editObservationUuid);
		observationObject.put("type", formState.type.code);
		observationObject.put("clock", formState.clock);
		observationObject.put("grade", formState.grade);
		observationObject.put("position", formState.position);
		observationObject.put("remark", formState.remark);
		observationObject.put("secondary", formState.secondary);
		observationObject.put("tertiary", formState.tertiary);

		Map<String, Object> inspectionObservations = new HashMap<>();
		inspectionObservations.put(editObservationUuid, observationObject);

		Map<String, Object> inspectionContainer = new HashMap<>();
		inspectionContainer.put("observations", inspectionObservations);

		Map<String, Object> parts = new HashMap<>();
		parts.put(inspection.uuid, inspectionContainer);

		UpdateAssignmentValuesMutation mutation = new UpdateAssignmentValuesMutation(assignmentUuid, "parts", parts);

		application.getModelSyncManager().applyMutation(mutation);
	}

	/**
	 * Sets up the dynamic form used for editing observation details while running an inspection
	 *
	 * @param view
	 * @param oldInspection
	 * @param observation
	 * @param formState       which is applied in various places
	 * @param formStateStream which emits the form state on every change
	 */
	private void prepareEditObservationForm(final View view, final Inspection oldInspection, final Observation observation, final EditObservationFormState formState, final BehaviorSubject<EditObservationFormState> formStateStream) {

		final Context context = view.getContext();
		final LayoutInflater inflater = LayoutInflater.from(context);
		final String environment = oldInspection.getEnvironmentForObservation(observation);

		// Single-element array so the listeners below can change it. It holds the type code the
		// form opened with, so the first text event (which repeats the current text) does not
		// clear the loaded fields.
		final String[] currentType = {observation != null ? observation.type : null};


		AutoCompleteTextView typeEditText = view.findViewById(R.id.type_edittext);
		EditText positionEditText = view.findViewById(R.id.position_edittext);

		AutoCompleteTextView gradeEditText = view.findViewById(R.id.grade_edittext);

		ImageView gradeIndicator = view.findViewById(R.id.grade_indicator);
		ClockButton clockButton = view.findViewById(R.id.clock_button);

		TextInputLayout secondaryInputLayout = view.findViewById(R.id.secondary_textinputlayout);
		TextInputLayout tertiaryInputLayout = view.findViewById(R.id.tertiary_textinputlayout);

		AutoCompleteTextView secondaryEditText = view.findViewById(R.id.secondary_edittext);
		AutoCompleteTextView tertiaryEditText = view.findViewById(R.id.tertiary_edittext);
		EditText remarkEditText = view.findViewById(R.id.remark_edittext);

		// A copy is made so the spinner gets its own list.
		List<String> measurements = autocompleteValuesMap.containsKey("inspection_dimension") ? autocompleteValuesMap.get("inspection_dimension") : null;
		List<String> dimensionSuggestions = measurements != null ? new ArrayList<String>(measurements) : new ArrayList<String>();

		//Older observations stored the clock value inside the secondary value
		if (observation != null) {
			if ("RE".equals(observation.type)) {
				if ((observation.clock == null || observation.clock.length() == 0) && observation.secondary != null && observation.secondary.length() > 0) {

					switch (observation.secondary) {
						case "KL00":
							observation.clock = "12";
							observation.secondary = "KL";
							break;
						case "KL03":
							observation.clock = "3";
							observation.secondary = "KL";
							break;
						case "KL06":
							observation.clock = "6";
							observation.secondary = "KL";
							break;
						case "KL09":
							observation.clock = "9";
							observation.secondary = "KL";
							break;
						default:
							break;
					}
				}
			}
		}

		if (observation != null) {

			//Konvertere gamle koder til nåværende koder
			formState.type = observationTypeMap.get(oldObservationTypeConversions.containsKey(observation.type) ? oldObservationTypeConversions.get(observation.type) : observation.type);

			if (formState.type != null && formState.type.graded) {

				//handter grad null og ukjente verdier
				if (observation.grade == null) {
					formState.grade = "";
				} else {

					switch (observation.grade) {
						case "0":
							formState.grade = "";
							break;
						case "1":
							formState.grade = observation.grade;
							break;
						case "2":
							formState.grade = observation.grade;
							break;
						case "3":
							formState.grade = observation.grade;
							break;
						case "4":
							formState.grade = observation.grade;
							break;
						default:
							formState.grade = "";
							break;

					}
				}
			} else {
				// Types without grades cannot have a grade entered.
				gradeEditText.setEnabled(false);
			}

			formState.clock = observation.clock == null ? "" : observation.clock;


			//Continue setting default values
			formState.position = observation.position;
			formState.remark = observation.remark;

			formState.secondary = observation.secondary;

			formState.tertiary = observation.tertiary;

			// Precondition: the code after conversion must be in observationTypeMap. Its label and
			// code are read here with no null check.
			typeEditText.setText(formState.type.label + " (" + formState.type.code + ")");

			// One decimal with a comma separator, for example 2.5 becomes "2,5". This matches what
			// the position parser accepts back.
			String correctedPosition = String.format("%.1f", observation.position).replace('.', ',');
			positionEditText.setText(correctedPosition);

			// Labelled grades are looked up in secondaryLabels against the grade codes "" and "1"
			// to "4".
			if (formState.type.hasGradeLabels()) {
				String correctedGradeText = translateUsingStringArrays(observation.grade, new String[]{"", "1", "2", "3", "4"}, formState.type.secondaryLabels);
				gradeEditText.setText(correctedGradeText);

			} else  {
				gradeEditText.setText(observation.grade);
			}


			//Setup fields specific to the type currently selected

			if (formState.type != null) {
				// The clock button only appears for types that use a clock.
				clockButton.setVisibility(formState.type.clock ? View.VISIBLE : View.GONE);

				secondaryInputLayout.setVisibility((!formState.type.hasSecondarySelector() && !formState.type.hasSecondaryDimension()) ? View.GONE : View.VISIBLE);

				if (formState.type.hasSecondaryDimension()) {

					secondaryEditText.setText(observation.secondary);
					setupSpinner(context, secondaryEditText, dimensionSuggestions, true);


				} else if (formState.type.hasSecondarySelector()){
					secondaryEditText.setText(translateUsingStringArrays(observation.secondary, formState.type.secondaryValues, formState.type.secondaryLabels));

					setupSpinner(context, secondaryEditText, formState.type.secondaryLabels, false);
				} else {
					secondaryEditText.setText("");
				}

				secondaryInputLayout.setHint(formState.type.secondaryLabel);

				tertiaryInputLayout.setVisibility(formState.type.hasTertiary() ? View.VISIBLE : View.GONE);

				String correctedTertiaryText = formState.type.hasTertiary() ? translateUsingStringArrays(observation.tertiary, formState.type.tertiaryValues, formState.type.tertiaryLabels) : "";

				tertiaryEditText.setText(correctedTertiaryText);
				tertiaryInputLayout.setHint(formState.type.tertiaryLabel);
				if (formState.type.hasTertiary()) {
					setupSpinner(context, tertiaryEditText, formState.type.tertiaryLabels, false);
				}
			}
		} else {
			//Legg til feltene for en ny observasjon

			gradeEditText.setEnabled(false);
		}
		setupSpinner(context, typeEditText, selectableObservationTypeLabels, false);
		setupGradeSpinner(context, gradeEditText, formState.type, environment);


		// This overrides the grade text set above. It runs after setupGradeSpinner, and anything
		// other than "1" to "4" shows "Ingen".
		if (observation != null && observation.grade != null) {
			switch (observation.grade) {
				case "1":
				case "2":
				case "3":
				case "4":
					if (formState.type != null && formState.type.hasGradeLabels()) {
						String correctedText = translateUsingStringArrays(observation.grade, new String[]{"", "1", "2", "3", "4"}, formState.type.secondaryLabels);
						gradeEditText.setText(correctedText);
					} else {
						gradeEditText.setText(observation.grade);
					}

					break;
				default:
					gradeEditText.setText("Ingen");
					break;

			}
		} else {
			gradeEditText.setText("Ingen");
		}

		if (observation != null) {
			remarkEditText.setText(observation.remark);
		}


		// Each click builds a new popup and its own OK subscription. The click stream ends when
		// the button detaches, so setup must run with the view attached.
		Observable<Unit> f = RxView.clicks(clockButton).takeUntil(RxView.detaches(clockButton));

		//Intercept clock button clicks and display a popup for choosing clock value
		final ClockButton finalClockButton = clockButton;
		f.subscribe(new Consumer<Unit>() {
			@Override
			public void accept(Unit unit) {
				finalClockButton.requestFocus();
				View popupView = inflater.inflate(R.layout.popup_edit_clock, null);

				int width = ViewGroup.LayoutParams.WRAP_CONTENT;
				int height = ViewGroup.LayoutParams.WRAP_CONTENT;

				ClockEditor clockEditor = (ClockEditor) popupView.findViewById(R.id.clock_editor);

				View guardButton = popupView.findViewById(R.id.clock_edit_ok_button);

				final TextView prompt = (TextView) popupView.findViewById(R.id.clock_edit_text);
				//ClockEditor is assigning a listener for changes
				clockEditor.onClockChange(c -> {
					prompt.setText(c);
				});


				clockEditor.setClock(formState.clock);

				// The popup is focusable, so touches outside it dismiss it.
				PopupWindow popupWindow = new PopupWindow(popupView, width, height, true);
				popupWindow.showAsDropDown(finalClockButton);

				// The keyboard is hidden so it does not cover the clock popup.
				InputMethodManager imm = (InputMethodManager) finalClockButton.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(finalClockButton.getWindowToken(), 0);

				RxView.clicks(guardButton).takeUntil(RxView.detaches(guardButton)).subscribe(clockCommitted -> {
					formState.clock = clockEditor.getClock();
					popupWindow.dismiss();

					// While loading, the stored remark is kept. After that, a clock change
					// rebuilds it.
					if (!formState.isFirstRun) {
						formState.remark = generateRemark(formState);
					}

					formStateStream.onNext(formState);
				});
			}
		}, e -> {
			// An error or completion from any field stream completes the shared subject. That also
			// ends the display subscriber for every field.
			formStateStream.onComplete();
		}, () -> {
			formStateStream.onComplete();
		});


		Observable<CharSequence> typeChangeStream = RxTextView.textChanges(typeEditText).takeUntil(RxView.detaches(view));

		typeChangeStream.subscribe(new Consumer<CharSequence>() {
			@Override
			public void accept(CharSequence p1) throws Throwable {

				// Text that matches no label gives a null type. While the type is null, the
				// secondary and tertiary listeners ignore input.
				formState.type = getObservationTypeCodeForLabel(p1.toString());

				//only notify if a new type was selected (and thus attributes must be set)
				if (formState.type == null || formState.type.code.equals(currentType[0])) {
					return;
				}

				// A new type clears the type-specific values, since old grade, clock and selector
				// values may not be valid for it.
				formState.grade = "";
				formState.clock = "";
				formState.secondary = "";
				formState.tertiary = "";

				// After the first real type change the original code is forgotten. From then on
				// every recognised type text resets the fields, even a switch back to the starting
				// type.
				currentType[0] = null;

				gradeEditText.setText("Ingen");
				gradeEditText.setEnabled(formState.type.graded);
				setupGradeSpinner(context, gradeEditText, formState.type, environment);

				clockButton.setClock(formState.clock);
				clockButton.setVisibility(formState.type.clock ? View.VISIBLE : View.GONE);

				secondaryInputLayout.setVisibility((!formState.type.hasSecondarySelector() && !formState.type.hasSecondaryDimension()) ? View.GONE : View.VISIBLE);

				secondaryInputLayout.setHint(formState.type.secondaryLabel);

				if (formState.type.hasSecondaryDimension()) {

					secondaryEditText.setText(formState.secondary);
					setupSpinner(context, secondaryEditText, dimensionSuggestions, true);
					secondaryInputLayout.setHint(formState.type.secondaryLabel);

				} else if (formState.type.hasSecondarySelector()) {
					secondaryEditText.setText(translateUsingStringArrays(formState.secondary, formState.type.secondaryValues, formState.type.secondaryLabels));

					setupSpinner(context, secondaryEditText, formState.type.secondaryLabels, false);

				}

				tertiaryInputLayout.setVisibility(formState.type.hasTertiary() ? View.VISIBLE : View.GONE);
				String correctedTertiaryText = formState.type.hasTertiary() ? translateUsingStringArrays(formState.tertiary, formState.type.tertiaryValues, formState.type.tertiaryLabels) : "";

				tertiaryEditText.setText(correctedTertiaryText);
				if (formState.type.hasTertiary()) {
					setupSpinner(context, tertiaryEditText, formState.type.tertiaryLabels, false);
					tertiaryInputLayout.setHint(formState.type.tertiaryLabel);
				}


				if (!formState.isFirstRun) {
					formState.remark = generateRemark(formState);
				}

				formStateStream.onNext(formState);
			}
		}, e -> {
			formStateStream.onComplete();
		}, () -> {
			formStateStream.onComplete();
		});

		RxTextView.textChanges(gradeEditText).takeUntil(RxView.detaches(view)).subscribe(p1 -> {
			String translatedGradeEditValue = p1.toString();


			// For labelled grades the chosen grade label is also stored as the secondary value.
			if (formState.type != null && formState.type.hasGradeLabels()) {
				formState.secondary = translateUsingStringArrays(translatedGradeEditValue, formState.type.secondaryLabels, formState.type.secondaryValues);
				// For example, "2 moderate" is stored as grade "2". Text not starting with a digit
				// and a space is kept whole.
				if (translatedGradeEditValue.matches("\\d .*")) {
					//only the leading grade digit of a labelled grade is stored
					translatedGradeEditValue = translatedGradeEditValue.substring(0, 1);
				}

			}

			//"Ingen" means no grade
			if ("Ingen".equals(translatedGradeEditValue)) {
				formState.grade = "";
			} else {
				formState.grade = translatedGradeEditValue;
			}
			if (!formState.isFirstRun) {
				formState.remark = generateRemark(formState);
			}
			formStateStream.onNext(formState);

		}, e -> {
			formStateStream.onComplete();
		}, () -> {
			formStateStream.onComplete();
		});


		//publish position changes to anyone listening
		RxTextView.textChanges(positionEditText).takeUntil(RxView.detaches(view)).subscribe(p1 -> {
			String rawValue = p1.toString();

			//accepts both ',' and '.' as decimal separator
			if (rawValue.matches("-?\\d+([,.]\\d+)?")) {

				formState.position = Float.parseFloat(rawValue.replace(',', '.'));

			} else {
				formState.position = null;
			}



			if (!formState.isFirstRun) {
				formState.remark = generateRemark(formState);
			}

			formStateStream.onNext(formState);

		}, e -> {
			formStateStream.onComplete();
		}, () -> {
			formStateStream.onComplete();
		});

		RxTextView.textChanges(remarkEditText).takeUntil(RxView.detaches(view)).subscribe(p1 -> {

			// The remark listener stores the text only and never regenerates it, so typed remarks
			// are kept until another field changes.
			formState.remark = p1.toString();

			formStateStream.onNext(formState);

		}, e -> {
			formStateStream.onComplete();
		}, () -> {
			formStateStream.onComplete();
		});


		// Dimension types keep the raw text. Selector types store the value that matches the
		// chosen label.
		RxTextView.textChanges(secondaryEditText).takeUntil(RxView.detaches(view)).subscribe(p1 -> {
			if (formState.type == null) {
				return;
			}
			if (formState.type.hasSecondaryDimension()) {
				formState.secondary = p1.toString();
			} else if (formState.type.hasSecondarySelector()) {
				formState.secondary = translateUsingStringArrays(p1.toString(), formState.type.secondaryLabels, formState.type.secondaryValues);

			}

			if (!formState.isFirstRun) {
				formState.remark = generateRemark(formState);
			}

			formStateStream.onNext(formState);

		}, (e) -> {

			formStateStream.onComplete();
		}, () -> {
			formStateStream.onComplete();
		});


		RxTextView.textChanges(tertiaryEditText).takeUntil(RxView.detaches(view)).subscribe(p1 -> {
			if (formState.type == null) {
				return;
			}

			formState.tertiary = translateUsingStringArrays(p1.toString(), formState.type.tertiaryLabels, formState.type.tertiaryValues);

			if (!formState.isFirstRun) {
				formState.remark = generateRemark(formState);
			}

			formStateStream.onNext(formState);

		}, (e) -> {

			formStateStream.onComplete();
		}, () -> {
			formStateStream.onComplete();
		});


		//display the result in a visible manner
		formStateStream.subscribe((EditObservationFormState li) -> {
			switch (formState.grade) {
				case "1":
					gradeIndicator.setImageResource(R.drawable.icon_observation_grade_1);
					break;
				case "2":
					gradeIndicator.setImageResource(R.drawable.icon_observation_grade_2);
					break;
				case "3":
					gradeIndicator.setImageResource(R.drawable.icon_observation_grade_3);
					break;
				case "4":
					gradeIndicator.setImageResource(R.drawable.icon_observation_grade_4);
					break;
				default:
					// An empty or unknown grade clears the indicator.
					gradeIndicator.setImageDrawable(null);
					break;
			}

			clockButton.setClock(formState.clock);
			// The guard stops a loop. setText fires the remark listener, which calls onNext again
			// and lands back here.
			if (!remarkEditText.getText().toString().equals(formState.remark)) {
				remarkEditText.setText(formState.remark);
			}

			// From here on, field changes regenerate the remark.
			formState.isFirstRun = false;


		}, e -> {
			Log.e("APPA", "state update failed");
		}, () -> {
			Log.d("APPA", "state update completed");
		});


		// Shows images already attached to the observation.
		if (observation != null) {
			//show any pre-existing annotated images
			fillImagesContainer(observation.images, inflater, editObservationImageContainer);
		}

	}

	private boolean editObservationImagesAdded;

	/**
	 * A dialog is shown on the start inspection screen
	 */
	private void showEditStartInspectionDialog(final Inspection currentInspection, final View inspectionDetailsRoot, final Observation observation) {

		inspectionDetailsRoot.getRootView().requestFocus();

		final ModelSyncManager updater = application.getModelSyncManager();

		final EditObservationFormState formState = new EditObservationFormState();
		// Seeded with the initial state, so the Ok button is evaluated as soon as the subscriber
		// attaches.
		final BehaviorSubject<EditObservationFormState> formStateStream = BehaviorSubject.createDefault(formState);

		// A new observation gets its UUID now, so images can be captured against it before it is
		// written.
		final String observationUUID = observation != null ? observation.uuid : UUID.randomUUID().toString();

		LayoutInflater inflater = LayoutInflater.from(inspectionDetailsRoot.getContext());
		View dialogView = inflater.inflate(R.layout.dialog_edit_start_inspection, null);

		EditText remarkEditText = dialogView.findViewById(R.id.remark_edittext);
		EditText positionEditText = dialogView.findViewById(R.id.position_edittext);


		TextInputLayout secondaryInputLayout = dialogView.findViewById(R.id.secondary_textinputlayout);

		AutoCompleteTextView secondaryEditText = dialogView.findViewById(R.id.secondary_edittext);


		if (observation != null) {

			formState.remark = observation.remark;

			formState.secondary = observation.secondary;

			//map from observation's type code to the corresponding ObservationType instance
			formState.type = observationTypeMap.get(observation.type);

			secondaryInputLayout.setHint(formState.type.secondaryLabel);

			secondaryEditText.setText(translateUsingStringArrays(observation.secondary, formState.type.secondaryValues, formState.type.secondaryLabels));
			setupSpinner(inspectionDetailsRoot.getContext(), secondaryEditText, formState.type.secondaryLabels, false);


			remarkEditText.setText(observation.remark);

			String correctedPosition = String.format("%.1f", observation.position).replace('.', ',');
			positionEditText.setText(correctedPosition);

		}


		// createObservationFromState reads this field, so it must be set before Ok can be pressed.
		editObservationUuid = observationUUID;
		editObservationImagesAdded = false;

		editObservationDialog = new AlertDialog.Builder(inspectionDetailsRoot.getContext())
				.setTitle(observation != null ? "Endre observasjon" : "Ny observasjon")
				.setView(dialogView)
				.setPositiveButton("Ok", (DialogInterface dialog, int id) -> {

					//create the observation if a new one is being added
					if (observation == null) {
						createObservationFromState(currentInspection, formState);
					}

				})
				.setNegativeButton("Avbryt", (DialogInterface dialog, int id) -> {
					dialog.cancel();
				})
				.setOnDismissListener((dialog) -> {
					editObservationUuid = null;
					editObservationDialog = null;
					editObservationImageContainer = null;
				}).create();
		// The dialog must be shown before the state subscriber below runs. AlertDialog creates its
		// buttons on show, and getButton is called there.
		editObservationDialog.show();


		RxTextView.textChanges(remarkEditText).takeUntil(RxView.detaches(dialogView)).subscribe(p1 -> {

			formState.remark = p1.toString();

			formStateStream.onNext(formState);

		}, (e) -> {

			formStateStream.onComplete();
		}, () -> {
			formStateStream.onComplete();
		});

		RxTextView.textChanges(secondaryEditText).takeUntil(RxView.detaches(dialogView)).subscribe(p1 -> {
			formState.secondary = translateUsingStringArrays(p1.toString(), formState.type.secondaryLabels, formState.type.secondaryValues);
			formStateStream.onNext(formState);

		}, (e) -> {

			formStateStream.onComplete();
		}, () -> {
			formStateStream.onComplete();
		});

		RxTextView.textChanges(positionEditText).takeUntil(RxView.detaches(dialogView)).subscribe(p1 -> {
			String rawValue = p1.toString();

			//accepts both ',' and '.' as decimal separator
			if (rawValue.matches("-?\\d+([,.]\\d+)?")) {

				formState.position = Float.parseFloat(rawValue.replace(',', '.'));

			} else {
				formState.position = null;
			}

			formStateStream.onNext(formState);

		}, (e) -> {

			formStateStream.onComplete();
		}, () -> {
			formStateStream.onComplete();
		});


		//display the result in a visible manner
		formStateStream.subscribe((EditObservationFormState li) -> {

			Button positiveButton = editObservationDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// Ok is enabled only with a non-empty remark, a non-empty secondary value and a parsed
			// position.
			positiveButton.setEnabled(li.remark.length() > 0 && li.secondary != null && li.secondary.length() > 0 && li.position != null);

			if (!remarkEditText.getText().toString().equals(formState.remark)) {
				remarkEditText.setText(formState.remark);
			}
		}, e -> {
			Log.e("APPA", "State update failure", e);
		}, () -> {
			Log.d("APPA", "State update completed");
		});

		View addImageButton = dialogView.findViewById(R.id.add_image_button);
		Observable<Unit> f = RxView.clicks(addImageButton).takeUntil(RxView.detaches(addImageButton));
		f.subscribe(ui -> {
			// Images are tied to the UUID chosen above, even for an observation not yet in the
			// model.
			this.activity.runImageCapture(currentInspection.uuid, observationUUID);
		});

		// Set after the dialog is built. The dismiss listener clears it when the dialog closes.
		editObservationImageContainer = dialogView.findViewById(R.id.images_container);

		if (observation != null) {
			fillImagesContainer(observation.images, inflater, editObservationImageContainer);
		}

	}
}
