/*
 * Shows a backend-rendered preview of one assignment's report and lets the user send it, but only
 * after every local change has been synchronized. onCreate watches the assignment; the first
 * non-null one runs init, which feeds five pending-count streams into one shared PendingChanges
 * object and re-emits it through pendingChangesSubject. That subscriber shows a spinner while any
 * count is unknown, starts a model sync while any count is above zero, and when all are zero asks
 * the backend to verify the assignment. Verification either queues missing image uploads or loads
 * the preview into the WebView. Loading the preview calls enableSendButton, which builds the
 * recipients for the send dialog and shows the sending and sent dialogs from the assignment
 * status.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.trello.rxlifecycle4.android.ActivityEvent;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.Recipient;
import no.melmeren.apps.jtr.oppdrag.sync.FileUpload;
import no.melmeren.apps.jtr.oppdrag.sync.SendAssignmentReportMutation;

import static io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread;

/**
 * Reads the assignment to preview from the "assignmentUuid" intent extra.
 */
public class PreviewActivity extends BaseActivity {

	/**
	 * Custom action bar view; it holds the send button and the sync error icons.
	 */
	private View actionBar;
	private View sendButton;
	private JtrApplication application;

	private String assignmentUuid;
	private Assignment assignment = null;
	private Pattern pattern = Pattern.compile("^[\\w!#$%&’*+/=?`{|}~^-]+(?:\\.[\\w!#$%&’*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");
	/**
	 * Null until enableSendButton builds it; the send button stays disabled until then, so
	 * showSendReportDialog can copy it.
	 */
	private List<Recipient> assignmentRecipients = null;
	/**
	 * Working copy edited by the send dialog; its order matches the order of rows in the dialog's
	 * recipients container, which index-based removal relies on.
	 */
	private List<Recipient> dialogRecipients = new ArrayList<>();
	private boolean recipientsModified = false;
	/**
	 * Makes triggerModelSync run once per stretch of nonzero pending counts; reset when all counts
	 * reach zero.
	 */
	private boolean modelSyncTriggered = false;
	/**
	 * Progress dialog shown while the status is completed; a non-null value marks that this
	 * activity saw the send in progress, so a later report_sent status shows the confirmation.
	 */
	private AlertDialog sendingDialog = null;

	private WebView webView;

	private View spinnerView;
	private View synchronizingView;
	/**
	 * Non-null only while the sync icon rotates, so the animation starts and clears only on a
	 * state change.
	 */
	private Animation synchronizingIconAnimation = null;

	/**
	 * Single mutable object shared by all five count subscribers; each updates its own field and
	 * emits this same instance, so a reader sees the latest value of every count.
	 */
	private PendingChanges pendingChanges = new PendingChanges();
	private BehaviorSubject<PendingChanges> pendingChangesSubject = BehaviorSubject.create();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used for the assignment stream, the verification call, the report URL and the send
		// mutation.
		assignmentUuid = getIntent().getStringExtra("assignmentUuid");
		application = (JtrApplication) getApplication();

		setContentView(R.layout.activity_preview);
		actionBar = showCustomActionBar(R.layout.actionbar_preview, true);

		sendButton = actionBar.findViewById(R.id.send_button);
		// Disabled until enableSendButton has built assignmentRecipients, which the send dialog
		// copies.
		sendButton.setEnabled(false);

		spinnerView = findViewById(R.id.spinner_view);
		synchronizingView = findViewById(R.id.synchronizing_view);
		webView = findViewById(R.id.webview);

		application.getModelSyncManager().getAssignmentObservable(assignmentUuid)
				.compose(bindToLifecycle())
				.observeOn(mainThread())
				.subscribe(a -> {
					// Null emissions are ignored. init() runs for the first assignment, and every
					// later one re-emits the pending changes, so a status change reaches
					// enableSendButton once the server has verified it again.
					if (a != null) {
						// Decided before the field is overwritten, so init runs only for the first
						// assignment.
						boolean first = assignment == null;
						assignment = a;
						if (first) {
							init();
						} else {
							pendingChangesSubject.onNext(pendingChanges);
						}
					}
				});
	}

	/**
	 * Wires the sync indicators, the five pending counts, the preview decision and the send
	 * button; every subscription lasts until DESTROY.
	 */
	private void init() {
		View synchronizingIndicator = findViewById(R.id.synchronizing_indicator);
		ImageView synchronizingIconView = findViewById(R.id.synchronizing_indicator_icon);

		TextView pendingMutationsView = findViewById(R.id.pending_mutations_textview);
		TextView pendingImagesView = findViewById(R.id.pending_imageuploads_textview);
		TextView pendingSignaturesView = findViewById(R.id.pending_signatureuploads_textview);
		TextView pendingAttachmentsView = findViewById(R.id.pending_attachmentuploads_textview);
		TextView pendingVideosView = findViewById(R.id.pending_videouploads_textview);

		View modelSyncErrorIcon = actionBar.findViewById(R.id.last_sync_error_icon);
		View modelSyncErrorBackendIcon = actionBar.findViewById(R.id.last_sync_error_backend_icon);
		setupModelSyncIndicators(modelSyncErrorIcon, modelSyncErrorBackendIcon, null);

		application.getModelSyncManager().getCurrentlySynchronizingSubject()
				.observeOn(mainThread())
				.compose(bindUntilEvent(ActivityEvent.DESTROY))
				.subscribe(currentlySynchronizing -> {
					// The indicator stays laid out when hidden (INVISIBLE), so showing it does not
					// shift the action bar.
					synchronizingIndicator.setVisibility(currentlySynchronizing.currentlySynchronizing ? View.VISIBLE : View.INVISIBLE);
					if (currentlySynchronizing.currentlySynchronizing && this.synchronizingIconAnimation == null) {
						this.synchronizingIconAnimation = AnimationUtils.loadAnimation(this, R.anim.infinite_rotation);
						synchronizingIconView.startAnimation(synchronizingIconAnimation);
					} else if(!currentlySynchronizing.currentlySynchronizing && synchronizingIconAnimation != null) {
						this.synchronizingIconAnimation = null;
						synchronizingIconView.clearAnimation();
					}
				});


		// distinctUntilChanged lets only real count changes through. The same store, emit and
		// label steps repeat below for images, signatures, attachments and videos.
		application.getModelSyncManager().getPendingMutationCountSubject()
				.distinctUntilChanged()
				.observeOn(mainThread())
				.compose(bindUntilEvent(ActivityEvent.DESTROY))
				.subscribe(pendingMutations -> {
					this.pendingChanges.pendingMutations = pendingMutations;
					this.pendingChangesSubject.onNext(this.pendingChanges);

					pendingMutationsView.setText(String.valueOf(pendingMutations));
					// A count label is hidden entirely at zero.
					pendingMutationsView.setVisibility(pendingMutations > 0 ? View.VISIBLE : View.GONE);
				});

		application.getModelSyncManager().getPendingImageUploadCountSubject()
				.distinctUntilChanged()
				.observeOn(mainThread())
				.compose(bindUntilEvent(ActivityEvent.DESTROY))
				.subscribe(pendingImages -> {
					this.pendingChanges.pendingImages = pendingImages;
					this.pendingChangesSubject.onNext(this.pendingChanges);

					pendingImagesView.setText(String.valueOf(pendingImages));
					pendingImagesView.setVisibility(pendingImages > 0 ? View.VISIBLE : View.GONE);
				});

		application.getModelSyncManager().getPendingSignatureUploadCountSubject()
				.distinctUntilChanged()
				.observeOn(mainThread())
				.compose(bindUntilEvent(ActivityEvent.DESTROY))
				.subscribe(pendingSignatures -> {
					this.pendingChanges.pendingSignatures = pendingSignatures;
					this.pendingChangesSubject.onNext(this.pendingChanges);

					pendingSignaturesView.setText(String.valueOf(pendingSignatures));
					pendingSignaturesView.setVisibility(pendingSignatures > 0 ? View.VISIBLE : View.GONE);
				});

		application.getModelSyncManager().getPendingAttachmentUploadCountSubject()
				.distinctUntilChanged()
				.observeOn(mainThread())
				.compose(bindUntilEvent(ActivityEvent.DESTROY))
				.subscribe(pendingAttachments -> {
					this.pendingChanges.pendingAttachments = pendingAttachments;
					this.pendingChangesSubject.onNext(this.pendingChanges);

					pendingAttachmentsView.setText(String.valueOf(pendingAttachments));
					pendingAttachmentsView.setVisibility(pendingAttachments > 0 ? View.VISIBLE : View.GONE);
				});

		application.getModelSyncManager().getPendingVideoUploadCountSubject()
				.distinctUntilChanged()
				.observeOn(mainThread())
				.compose(bindUntilEvent(ActivityEvent.DESTROY))
				.subscribe(pendingVideos -> {
					this.pendingChanges.pendingVideos = pendingVideos;
					this.pendingChangesSubject.onNext(this.pendingChanges);

					pendingVideosView.setText(String.valueOf(pendingVideos));
					pendingVideosView.setVisibility(pendingVideos > 0 ? View.VISIBLE : View.GONE);
				});

		pendingChangesSubject.compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe(status -> {
			// A null field means that count's stream has not emitted yet, so nothing can be
			// decided and the spinner shows.
			if (status.pendingMutations == null || status.pendingImages == null || status.pendingSignatures == null || status.pendingAttachments == null || status.pendingVideos == null) {
				spinnerView.setVisibility(View.VISIBLE);
				synchronizingView.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
			} else if (status.pendingMutations + status.pendingImages + status.pendingSignatures + status.pendingAttachments + status.pendingVideos > 0) {
				// Only the first nonzero emission starts a sync; later values such as 3, then 2,
				// then 1 leave the synchronizing view in place without triggering again.
				if (!this.modelSyncTriggered) {
					spinnerView.setVisibility(View.GONE);
					synchronizingView.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					application.getModelSyncManager().triggerModelSync();
					this.modelSyncTriggered = true;
				}
			} else {
				// All local changes synchronized.
				this.modelSyncTriggered = false;

				spinnerView.setVisibility(View.VISIBLE);
				synchronizingView.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);

				// Runs on every all-zero emission, including the re-emissions made when a newer
				// assignment arrives in onCreate.
				application.getApi().verifyAssignmentForPreview(assignmentUuid)
						.observeOn(mainThread())
						.compose(bindUntilEvent(ActivityEvent.DESTROY))
						.subscribe(response -> {
							// Nothing missing on the server, so the preview can be shown.
							if (response.missingImageSha1s == null || response.missingImageSha1s.size() == 0) {
								spinnerView.setVisibility(View.GONE);
								synchronizingView.setVisibility(View.GONE);
								setupWebViewAndLoadReport();
							} else {
								int missingImagesFoundCount = 0;
								// Searches the top-level images, then each part's images, then,
								// for Inspection parts, each observation's images.
								// uploadMissingImages removes each hash it handles from the shared
								// list, so a hash present in several maps is queued and counted
								// once.
								missingImagesFoundCount += uploadMissingImages(assignment.images, response.missingImageSha1s);

								if (assignment.parts != null) {
									for (Map.Entry<String, AssignmentPart> part : assignment.parts.entrySet()) {
										AssignmentPart assignmentPart = part.getValue();
										missingImagesFoundCount += uploadMissingImages(assignmentPart.images, response.missingImageSha1s);

										if (assignmentPart instanceof Inspection) {
											Inspection inspection = (Inspection) assignmentPart;
											if (inspection.observations != null) {
												for (Map.Entry<String, Observation> observation : inspection.observations.entrySet()) {
													missingImagesFoundCount += uploadMissingImages(observation.getValue().images, response.missingImageSha1s);
												}
											}
										}
									}
								}

								// None of the missing files exist on this device, so the report
								// cannot be produced here; the dialog's only button closes the
								// activity.
								if (missingImagesFoundCount == 0) {
									new AlertDialog.Builder(this)
											.setTitle("Bilder mangler")
											.setMessage("Dette oppdraget mangler bilder som er lagt til av en annen enhet. Rapporten Kan ikke produseres før dette er rettet.")
											.setCancelable(false)
											.setPositiveButton("Tilbake", (dialog, which) -> {
												dialog.dismiss();
												finish();
											})
											.show();
								}
							}
						}, t -> {
							new AlertDialog.Builder(this)
									.setTitle("Kan ikke sjekke status på oppdraget")
									.setMessage("Det skjedde en feil ved kontroll av status på oppdraget. Mest sannsynlig skjer dette på grunn av et nettverksproblem. Vennligst prøv igjen senere.")
									.setCancelable(false)
									.setPositiveButton("Tilbake", (dialog, which) -> {
										dialog.dismiss();
										finish();
									})
									.show();
						});
			}
		});

		// Each click opens the send dialog for this assignment.
		RxView.clicks(sendButton)
				.compose(bindUntilEvent(ActivityEvent.DESTROY))
				.subscribe((aVoid) -> {
					showSendReportDialog(assignmentUuid);
				});
	}

	/**
	 * For each image, checks three files (original, annotated thumbnail, annotated). A file whose
	 * hash is in the list and which exists locally gets an upload queued and its hash removed from
	 * the caller's list. Returns how many uploads were queued; a null map gives 0. For example, an
	 * image whose original and annotated hashes are both missing, with both files on disk, queues
	 * 2 and removes both hashes.
	 */
	private int uploadMissingImages(Map<String, ImageAnnotated> images, List<String> missingImageSha1s) {
		int missingImagesFoundCount = 0;
		if (images != null) {
			for (Map.Entry<String, ImageAnnotated> entry : images.entrySet()) {
				ImageAnnotated image = entry.getValue();
				// A missing hash whose file is absent locally is not queued and stays in the list.
				if (missingImageSha1s.contains(image.imageOriginalFileSha1) && image.getImageOriginalFile(application.getFileLocationForImages()).exists()) {
					application.getModelSyncManager().applyImageUpload(new FileUpload(image.imageOriginalFilename, image.imageOriginalFileSha1));
					// Removal mutates the list passed in, so a later call for another map skips
					// this hash.
					missingImageSha1s.remove(image.imageOriginalFileSha1);
					missingImagesFoundCount++;
				}

				if (missingImageSha1s.contains(image.imageAnnotatedThumbnailFileSha1) && image.getImageAnnotatedThumbnailFile(application.getFileLocationForImages()).exists()) {
					application.getModelSyncManager().applyImageUpload(new FileUpload(image.getImageAnnotatedThumbnailFilename(), image.imageAnnotatedThumbnailFileSha1));
					missingImageSha1s.remove(image.imageAnnotatedThumbnailFileSha1);
					missingImagesFoundCount++;
				}

				if (missingImageSha1s.contains(image.imageAnnotatedFileSha1) && image.getImageAnnotatedFile(application.getFileLocationForImages()).exists()) {
					application.getModelSyncManager().applyImageUpload(new FileUpload(image.getImageAnnotatedFilename(), image.imageAnnotatedFileSha1));
					missingImageSha1s.remove(image.imageAnnotatedFileSha1);
					missingImagesFoundCount++;
				}
			}
		}
		return missingImagesFoundCount;
	}

	/**
	 * Shows the WebView, sets how links and downloads are handled, sets the user agent and loads
	 * the preview, then updates the send button.
	 */
	private void setupWebViewAndLoadReport() {
		webView.setVisibility(View.VISIBLE);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links under the backend address containing "/media/video/" open in an external
				// player as mp4 rather than inside the WebView; every other URL takes the default
				// path.
				if (url.startsWith(PreviewActivity.this.getResources().getString(R.string.app_backend)) && url.contains("/media/video/")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "video/mp4");
					startActivity(intent);
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
			// Try to open the downloaded link with another application.
			if (mimetype != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				// Only activities matching MATCH_DEFAULT_ONLY count; when none matches, the
				// chooser is skipped and the unknown-type dialog below is shown.
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list != null && list.size() > 0) {
					Intent chooserIntent = Intent.createChooser(intent, "Download");
					// NEW_TASK makes the chooser start a separate task from this activity.
					chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(chooserIntent);
					return;
				}
			}

			// No known application to open this file. Create a dialog and let the user know.
			AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
			builder.setTitle("Ukjent filtype");
			builder.setMessage("Denne nettleseren kan ikke laste ned eller vise filer av typen: " + mimetype);
			builder.setNegativeButton("OK", (dialog, which) -> dialog.dismiss());
			builder.show();
		});

		WebSettings webSettings = webView.getSettings();
		String baseWebViewUserAgent = webSettings.getUserAgentString();
		String melmeRenUserAgent = application.createUserAgent();
		// Appends the app's agent in parentheses to the WebView's own, as "<webview agent> (<app
		// agent>)"; with no base agent the app agent is used alone.
		webSettings.setUserAgentString(baseWebViewUserAgent != null ? baseWebViewUserAgent + " (" + melmeRenUserAgent + ")" : melmeRenUserAgent);

		webSettings.setBuiltInZoomControls(true);
		// Pinch zoom stays available without the on-screen zoom buttons.
		webSettings.setDisplayZoomControls(false);
		// Loads "<backend>report/<uuid>/view/preview", sending the application's auth headers with
		// the request.
		webView.loadUrl(getResources().getString(R.string.app_backend) + "report/" + assignmentUuid + "/view/preview", application.getAuthHeaders());

		// Called right after the load starts, so recipients and the send button are ready as the
		// preview appears.
		this.enableSendButton();
	}

	/**
	 * The Disposables returned below are dropped; each subscription ends through takeUntil when
	 * its view detaches.
	 */
	@SuppressLint("CheckResult")
	private void showSendReportDialog(String assignmentUuid) {
		// A fresh copy on each opening, so edits from a cancelled dialog are discarded and the
		// next opening starts again from assignmentRecipients.
		this.dialogRecipients = new ArrayList<>(this.assignmentRecipients);

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_recipients, null);
		View addRecipentButton = dialogView.findViewById(R.id.add_recipient_button);

		ViewGroup recipientsContainer = dialogView.findViewById(R.id.recipients_container);

		// One-element array so the lambda can set it; the mutation is applied once per dialog, and
		// the UUID identifies this send.
		final String[] assignmentSendUuid = {null};

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Send rapport")
				.setView(dialogView)
				.setPositiveButton("Send", (dialogInterface, id) -> {
					if (assignmentSendUuid[0] == null) {
						assignmentSendUuid[0] = UUID.randomUUID().toString();
						// Sends with dialogRecipients as they stand when Send is tapped.
						application.getModelSyncManager().applyMutation(new SendAssignmentReportMutation(assignmentUuid, dialogRecipients, assignmentSendUuid[0]));
					}
					dialogInterface.dismiss();
				})
				.setNegativeButton("Avbryt", (dialogInterface, which) -> dialogInterface.cancel())
				.create();

		// Shown first, because dialog.getButton used by the handlers below needs the dialog's
		// buttons to exist.
		dialog.show();

		for (Recipient r : dialogRecipients) {
			ViewGroup recipientContainer = this.createRecipientContainer(recipientsContainer);
			View removeRecipientButton = recipientContainer.findViewById(R.id.remove_recipient_button);

			// Mandatory recipients cannot be removed unless the report has already been sent;
			// their row loses its remove button.
			if (r.mandatory && assignment.status != LightweightAssignment.Status.report_sent) {
				recipientContainer.removeView(removeRecipientButton);
			} else {
				RxView.clicks(removeRecipientButton)
						.takeUntil(RxView.detaches(removeRecipientButton))
						.subscribe(aVoid -> {
							// The row's position in the container equals the recipient's index in
							// dialogRecipients, since rows and list entries are appended in the
							// same order. Removing B from rows [A, B, C] gives index 1 and removes
							// item 1.
							int index = recipientsContainer.indexOfChild(recipientContainer);
							recipientsContainer.removeView(recipientContainer);
							// index is an int, so this is remove-by-position, not
							// remove-by-object.
							this.dialogRecipients.remove(index);
							recipientsModified = true;
						});
			}

			TextView emailTextView = recipientContainer.findViewById(R.id.email_textview);
			emailTextView.setText(r.email);

			recipientsContainer.addView(recipientContainer);
		}

		ViewGroup addRecipientContainer = dialogView.findViewById(R.id.add_recipient_container);
		View addRecipientOkButton = dialogView.findViewById(R.id.add_recipient_ok);
		View addRecipientCancelButton = dialogView.findViewById(R.id.add_recipient_cancel);
		EditText addRecipientEditText = dialogView.findViewById(R.id.add_recipient_edittext);

		RxTextView.textChanges(addRecipientEditText)
				.takeUntil(RxView.detaches(addRecipientEditText))
				.subscribe(charSequence -> {
					// OK stays enabled only while the lowercased text matches the pattern.
					addRecipientOkButton.setEnabled(pattern.matcher(charSequence.toString().toLowerCase()).find());
				});

		RxView.clicks(addRecipentButton)
				.takeUntil(RxView.detaches(addRecipentButton))
				.subscribe(aVoid -> {
					addRecipentButton.setVisibility(View.GONE);
					addRecipientContainer.setVisibility(View.VISIBLE);
					addRecipientEditText.requestFocus();
					addRecipientOkButton.setEnabled(false);
					// Send stays disabled while the add form is open; OK or Cancel enables it
					// again.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				});

		RxView.clicks(addRecipientOkButton)
				.takeUntil(RxView.detaches(addRecipientOkButton))
				.subscribe(aVoid -> {
					// The address is kept as typed, although validation used its lowercase form.
					String email = addRecipientEditText.getText().toString();
					addRecipientEditText.setText("");
					addRecipentButton.setVisibility(View.VISIBLE);
					addRecipientContainer.setVisibility(View.GONE);
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

					ViewGroup newRecipientContainer = createRecipientContainer(recipientsContainer);

					View removeRecipientButton = newRecipientContainer.findViewById(R.id.remove_recipient_button);
					RxView.clicks(removeRecipientButton)
							.takeUntil(RxView.detaches(removeRecipientButton))
							.subscribe(aVoid1 -> {
								int index = recipientsContainer.indexOfChild(newRecipientContainer);
								recipientsContainer.removeView(newRecipientContainer);
								this.dialogRecipients.remove(index);
								recipientsModified = true;
							});

					TextView emailTextView = newRecipientContainer.findViewById(R.id.email_textview);
					emailTextView.setText(email);

					recipientsContainer.addView(newRecipientContainer);
					// Added recipients are not mandatory and get an empty second field, so they
					// keep a remove button.
					this.dialogRecipients.add(new Recipient(email, "", false));
					recipientsModified = true;
				});

		RxView.clicks(addRecipientCancelButton)
				.takeUntil(RxView.detaches(addRecipientCancelButton))
				.subscribe(aVoid -> {
					addRecipientEditText.setText("");
					addRecipentButton.setVisibility(View.VISIBLE);
					addRecipientContainer.setVisibility(View.GONE);
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				});
	}

	private ViewGroup createRecipientContainer(ViewGroup recipientsContainer) {
		// attachToRoot is false so the row receives the container's layout params while the caller
		// still adds it with addView.
		return (ViewGroup) getLayoutInflater().inflate(R.layout.listitem_recipient, recipientsContainer, false);
	}

	private void enableSendButton() {
		// Recipients are rebuilt from the assignment on every call, so repeated calls do not stack
		// earlier additions. Each later non-null assignment emission re-emits the pending changes,
		// so this method is reached again after verification, which is how status changes reach
		// the dialogs below.
		if (assignment.status == LightweightAssignment.Status.in_progress || assignment.status == LightweightAssignment.Status.report_sent) {
			// Rebuilt from a copy of the assignment's recipients, or an empty list when there are
			// none.
			this.assignmentRecipients = assignment.recipients != null ? new ArrayList<>(assignment.recipients) : new ArrayList<>();
			// A valid assignment email is added as a mandatory recipient with the contact, unless
			// an existing recipient has exactly the same string.
			if (this.assignment.email != null && pattern.matcher(this.assignment.email).find()) {
				if (this.assignmentRecipients == null) {
					this.assignmentRecipients = new ArrayList<>();
				}

				boolean foundInexistingRecipient = false;
				for (Recipient recipient : this.assignmentRecipients) {
					if (this.assignment.email.equals(recipient.email)) {
						foundInexistingRecipient = true;
						break;
					}
				}

				// Add email to assignmentRecipients but only if it doesn't already exist in the recipients list.
				if (!foundInexistingRecipient) {
					this.assignmentRecipients.add(new Recipient(this.assignment.email, this.assignment.contact, true));
				}
			}

			if (this.assignment.extra_recipients != null) {
				String[] extraRecipients = this.assignment.extra_recipients.split(",");
				for (int j = 0; j < extraRecipients.length; j++) {
					String extraRecipient = extraRecipients[j].trim();
					if (pattern.matcher(extraRecipient).find()) {
						assignmentRecipients.add(new Recipient(extraRecipient, "", true));
					}
				}
			}

			// Enabled only for in_progress and report_sent; other statuses leave the button as it
			// was.
			sendButton.setEnabled(true);

			// report_sent with a sending dialog present means this activity saw the completed
			// status first, so the confirmation appears only for a send watched here.
			if (assignment.status == LightweightAssignment.Status.report_sent && this.sendingDialog != null) {
				// Just sent. Show confirmation dialog.
				this.sendingDialog.cancel();
				this.sendingDialog = null;

				new AlertDialog.Builder(this)
						.setView(R.layout.dialog_report_sent)
						.setPositiveButton("Lukk", (dialog, which) -> dialog.dismiss())
						.show();
			}
		} else if (assignment.status == LightweightAssignment.Status.completed) {
			// Created once; repeated completed emissions keep the existing dialog.
			if (this.sendingDialog == null) {
				// Report is being sent; show a progress dialog.
				this.sendingDialog = new AlertDialog.Builder(this)
						.setView(R.layout.dialog_sending_report)
						.setTitle("Sender rapport")
						.create();

				this.sendingDialog.show();
			}
		}
	}

	/**
	 * Latest pending counts from the five streams; a null field means that stream has not emitted
	 * yet.
	 */
	private class PendingChanges {
		Integer pendingMutations = null;
		Integer pendingImages = null;
		Integer pendingSignatures = null;
		Integer pendingAttachments = null;
		Integer pendingVideos = null;

		PendingChanges() {

		}
	}
}
