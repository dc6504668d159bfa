/*
 * Keeps a disk-backed, observable copy of one tenant's backend model and synchronizes it through a
 * single background thread. The constructor loads each list or map from its own JSON file and
 * publishes it through a BehaviorSubject; every later change is written back to its file and
 * emitted again. Local edits come in as mutations and file uploads through the apply methods,
 * which queue and persist them and update the cached model at once. The sync thread then does one
 * step per pass: one image, signature, attachment or video upload, or else a state update that
 * sends queued mutations and stored revisions and merges the response. Shared fields are guarded
 * by the instance lock, and a tenant change wipes the cache at once or at the sync thread's next
 * safe point.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import android.os.StatFs;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.comm.BasicResponse;
import no.melmeren.apps.jtr.oppdrag.comm.FileChunkStatusResponse;
import no.melmeren.apps.jtr.oppdrag.comm.LoginState;
import no.melmeren.apps.jtr.oppdrag.comm.StateResponse;
import no.melmeren.apps.jtr.oppdrag.comm.StateUpdate;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentDocument;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentRecipient;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.Contact;
import no.melmeren.apps.jtr.oppdrag.model.Customer;
import no.melmeren.apps.jtr.oppdrag.model.Department;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.ObservationType;
import no.melmeren.apps.jtr.oppdrag.model.Product;
import no.melmeren.apps.jtr.oppdrag.model.Recipient;
import no.melmeren.apps.jtr.oppdrag.model.TankAgreement;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;
import no.melmeren.apps.jtr.oppdrag.util.StringUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.HttpException;

/**
 * Mutable state here is read and written while holding the lock on this instance. The sync thread
 * takes that lock only around bookkeeping and releases it during network calls, so the apply
 * methods and the login callback are not blocked by a running upload or state update.
 */
public class ModelSyncManager {

	/**
	 * Chunk length handed to FileUtil.getChunkRequestBody for each chunk number in a video upload:
	 * 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	public final static long CHUNK_SIZE = 10 * 1024L * 1024L;

	private final JtrApplication application;

	/**
	 * Null whenever no sync thread is running. triggerModelSync sets it and starts the thread, and
	 * the thread's own finally block clears it, so a non-null value is the test for "a thread is
	 * alive".
	 */
	private Thread modelSyncThread = null;
	/**
	 * Set by triggerModelSync while the thread is busy rather than sleeping; the loop then runs
	 * another pass instead of sleeping, and clears the flag after each pass.
	 */
	private boolean modelSyncTriggeredWhileNotSleeping;
	/**
	 * Requests a cache wipe that must wait for the sync thread, so the wipe never overlaps a pass.
	 * It is honoured at the top of the next loop iteration or when the thread exits.
	 */
	private boolean cleanModelAfterModelSync;

	private boolean isLoggedIn = false;
	/**
	 * Tenant whose data the cache holds. The sync loop runs only while it is positive, and the
	 * login callback compares it with each new login state to detect an account switch.
	 */
	private int tenantId = 0;

	/**
	 * Revision counters, one per cached collection, sent in every StateUpdate and overwritten by
	 * the values in each StateResponse. cleanModel sets them back to 0, so the next request after
	 * a wipe carries 0 for each.
	 */
	private int assignmentListRev = 0;
	private int customerListRev = 0;
	private int assignmentRecipientListRev = 0;
	private int assignmentDocumentsMapRev = 0;
	private int autocompleteValuesMapRev = 0;
	private int wasteDisposalListsRev = 0;
	private int tankAgreementListRev = 0;
	private int checklistListRev = 0;
	private int guaranteeCertificateListRev = 0;
	private int workLogListRev = 0;
	/**
	 * Sent and replaced like the revision counters, but holds the chat channel map's time value
	 * from the response.
	 */
	private int chatChannelMapTime = 0;
	private int departmentListRev = 0;
	private int productListRev = 0;
	private int unitListRev = 0;
	/**
	 * One controller per assignment or work log uuid that has been observed locally or arrived in
	 * a response. cleanModel swaps in empty maps, so later lookups build fresh controllers from
	 * the per-uuid files.
	 */
	private Map<String, AssignmentSubjectController> assignmentSubjectControllerMap = new HashMap<>();
	private Map<String, WorkLogSubjectController> workLogSubjectControllerMap = new HashMap<>();
	/**
	 * Per-uuid revisions sent in every StateUpdate. getAssignmentObservable and
	 * getWorkLogObservable add 0 for a uuid not yet present, and each StateResponse overwrites
	 * entries by key.
	 */
	private Map<String, Integer> assignmentRevs = new HashMap<>();
	private Map<String, Integer> workLogRevs = new HashMap<>();

	/**
	 * Mutations not yet sent, and the batch currently in flight. A state update moves the whole
	 * pending list into syncingMutations; success empties it, and failure puts it back at the head
	 * of pending so order is kept.
	 */
	private List<Mutation> pendingMutations = new ArrayList<>();
	private List<Mutation> syncingMutations = new ArrayList<>();
	/**
	 * Upload queues per file kind. Each pass moves at most one entry from a pending list into the
	 * matching syncing list, so a syncing list holds zero or one entry.
	 */
	private List<FileUpload> pendingImageUploads = new ArrayList<>();
	private List<FileUpload> pendingSignatureUploads = new ArrayList<>();
	private List<FileUpload> pendingAttachmentUploads = new ArrayList<>();
	private List<FileUpload> pendingVideoUploads = new ArrayList<>();
	private List<FileUpload> syncingImageUploads = new ArrayList<>();
	private List<FileUpload> syncingSignatureUploads = new ArrayList<>();
	private List<FileUpload> syncingAttachmentUploads = new ArrayList<>();
	private List<FileUpload> syncingVideoUploads = new ArrayList<>();
	/**
	 * lastSyncError is what the sync loop reads to decide whether to sleep. The temp pair collects
	 * the outcome of the current pass: doSingleModelSync clears them at its start, error handlers
	 * set them, and its finally block copies them into lastSyncError and lastSyncErrorBackend.
	 */
	private boolean lastSyncError = false;
	private boolean lastSyncErrorBackend = false;
	private boolean tempLastSyncError = false;
	private boolean tempLastSyncErrorBackend = false;

	/**
	 * Snapshot emitted on currentlySynchronizingSubject at the start and end of every pass, so
	 * observers see both the running state and the outcome of the last pass together.
	 */
	public final static class SyncStatus {
		public boolean currentlySynchronizing;
		public boolean lastSyncError;
		public boolean lastSyncErrorBackend;

		public SyncStatus(boolean currentlySynchronizing, boolean lastSyncError, boolean lastSyncErrorBackend) {
			this.currentlySynchronizing = currentlySynchronizing;
			this.lastSyncError = lastSyncError;
			this.lastSyncErrorBackend = lastSyncErrorBackend;
		}
	}

	/**
	 * Observation types for every assignment type other than flushing, keyed by the same code the
	 * ObservationType carries. It is filled by an instance initializer on an anonymous HashMap
	 * subclass, so each manager holds its own copy. Each secondarySelect, secondaryGradeValues and
	 * tertiary call takes a label array and a code array of equal length that pair up by index,
	 * usually with a leading empty code for the first choice.
	 */
	private final Map<String, ObservationType> observationTypeMap = new HashMap<String, ObservationType>() {{
		put("SI", new ObservationType("SI", "Start inspeksjon")
				.secondarySelect(
						"Start",
						new String[] { "Ingen", "Stikkledning", "Bunnledning", "Vertikal stamme", "Drenering", "Takvann/overvann", "Ventilasjon", "Hovedledning" },
						new String[] { "", "SL", "BL", "VS", "DR", "TO", "VE", "HL"}
				)
		);
		put("IF", new ObservationType("IF", "Inspeksjon fullf\u00f8rt"));
		put("IA", new ObservationType("IA", "Inspeksjon avbrutt"));
		put("SR", new ObservationType("SR", "Sprekker", true).clock());
		put("RB", new ObservationType("RB", "R\u00f8rbrudd", true).clock().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Langsg\u00e5ende", "Tverrg\u00e5ende", "Kompleks"},
				new String[]{ "", "L", "T", "K" }
		));
		put("DF", new ObservationType("DF", "Deformasjon", true).clock().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Vertikalt", "Horisontalt", "Punkt" },
				new String[]{ "", "V", "H", "P" }
		));
		put("OF", new ObservationType("OF", "Overflateskade", true).clock());
		put("FS", new ObservationType("FS", "Forskj\u00f8vet skj\u00f8t", true).clock().secondarySelect(
				"Retning",
				new String[]{ "Ingen", "Langsg\u00e5ende", "Tversg\u00e5ende" },
				new String[]{ "", "L", "T" }
		));
		// Labels and codes pair by index: choosing the label "2 5-15%" selects the code "5-15%",
		// and the first label selects the empty code.
		put("VN", new ObservationType("VN", "Vanniv\u00e5").secondaryGradeValues(
				new String[]{ "Ingen", "1 <5%", "2 5-15%", "3 15-30%", "4 >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("SP", new ObservationType("SP", "Synlig pakning", true).clock());
		put("PF", new ObservationType("PF", "Produksjonsfeil", true).clock().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Tapper", "Folder", "Sig", "Overflateskade", "Langsg\u00e5ende folde" },
				new String[]{ "", "TA", "FO", "SG", "OS", "LF" }
		));
		put("IS", new ObservationType("IS", "Innsig", true).clock().secondarySelect(
				"Type",
				new String[]{ "Ingen", "P\u00e5 r\u00f8rvegg", "I skj\u00f8t" },
				new String[]{ "", "R", "S" }
		));
		put("UL", new ObservationType("UL", "Utlekk", true).clock());
		// Carries two selections: a secondary select and a tertiary one, each with its own paired
		// label and code arrays (three entries and six entries).
		put("TK", new ObservationType("TK", "Tilkopling").clock()
				.secondarySelect(
						"Retning",
						new String[]{ "Ingen", "Vanlig", "Gren X" },
						new String[]{ "", "N", "X" }
				)
				.tertiary(
						"Type",
						new String[]{ "Ingen", "Prefabrikert", "Innhugget", "Oppfrest", "Hattprofil", "Annen type" },
						new String[]{ "", "PG", "IT", "HR", "OR", "A" }
				)
		);
		put("OG", new ObservationType("OG", "Overgang").secondarySelect(
				"Til",
				new String[] { "Ingen", "Til stikkledning", "Til bunnledning" },
				new String[] { "", "SL", "BL" }
		));
		// Both selects share one nine-entry pair of arrays, matched by index, so the label "Plast"
		// selects the code "PLA" in either position.
		put("ME", new ObservationType("ME", "Materialendring").secondarySelect(
				"Material fra",
				new String[]{ "Ingen", "Betong", "St\u00f8pejern - Soil", "St\u00f8pejern - MA",
						"Teglstein", "Plast", "Str\u00f8mpe filt, glassfiber og annen", "Coating/spr\u00f8yting", "Annet" },
				new String[]{ "", "BET", "SJ", "SJMA", "TEG", "PLA", "Str\u00f8mpeforing", "COT", "AND" },
				true
		).tertiary(
				"Material til",
				new String[]{ "Ingen", "Betong", "St\u00f8pejern - Soil", "St\u00f8pejern - MA",
						"Teglstein", "Plast", "Str\u00f8mpe filt, glassfiber og annen", "Coating/spr\u00f8yting", "Annet" },
				new String[]{ "", "BET", "SJ", "SJMA", "TEG", "PLA", "Str\u00f8mpeforing", "COT", "AND" }
		));
		put("DE", new ObservationType("DE", "Dimensjonsendring").secondaryDimension("Dimensjon"));
		put("VS", new ObservationType("VS", "Vann fra tilkobling").clock().secondarySelect(
				"Vertikal fylling",
				new String[]{ "Ingen", "<5%", "5-15%", "15-30%", ">30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("IR", new ObservationType("IR", "Innstukket r\u00f8r").clock().secondaryGradeValues(
				new String[]{ "Ingen", "1 <5%", "2 5-15%", "3 15-30%", "4 >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("PR", new ObservationType("PR", "Punktreparasjon").secondarySelect(
				"Type",
				new String[]{ "Ingen", "Utskiftet r\u00f8rbit", "Lokal foring", "Reparert hull", "Annet" },
				new String[]{ "", "UR", "LF", "RH", "A" }
		));
		// Unlike most selects here, these arrays have no leading empty code, so both choices
		// select a non-empty code.
		put("RE", new ObservationType("RE", "Retningsendring").clock().secondarySelect(
				"Retning",
				new String[] { "Klokke", "Ut liggende" },
				new String[] { "KL", "UL" }
		));
		put("R\u00d8", new ObservationType("R\u00d8", "R\u00f8tter", true).clock().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Tykk rotgren", "Enkle fine rottr\u00e5der", "Sammenfiltrede r\u00f8tter" },
				new String[]{ "", "T", "F", "S" }
		));
		put("UB", new ObservationType("UB", "Rust, fett og sedimenter").clock().secondaryGradeValues(
				new String[]{ "Ingen", "1 <5%", "2 5-15%", "3 15-30%", "4 >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
				).tertiary(
				"Type",
				new String[]{ "Ingen", "Utfelling", "Fett", "Rust", "Sedimenter" },
				new String[]{ "", "U", "F", "R", "S" }
		));
		put("HI", new ObservationType("HI", "Hindring").clock().secondaryGradeValues(
				new String[]{ "Ingen", "1 <5%", "2 5-15%", "3 15-30%", "4 >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("KS", new ObservationType("KS", "Korrosjon/slitasje", true).clock());
		// Also has no leading empty code: each of the four labels selects a non-empty code.
		put("KM", new ObservationType("KM", "Kum").secondarySelect(
				"Type",
				new String[]{ "Tilgjengelig", "Ikke p\u00e5 kart", "Nedgravd", "Ikke tilgjengelig" },
				new String[]{ "T", "IK", "N", "IT" }
		));
		// Every entry from here to the end of the map is marked deprecated(); the codes stay in
		// the map, so lookups for them still find an ObservationType.
		put("PT", new ObservationType("PT", "Plugget tilkopling").deprecated());
		put("TE", new ObservationType("TE", "Tverrsnittsendring").deprecated());
		put("FK", new ObservationType("FK", "Fallkum").deprecated());
		put("DS", new ObservationType("DS", "D\u00e5rlig sikt").deprecated().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Vannf\u00f8ring", "Damp", "Smuss", "Lys", "Annet" },
				new String[]{ "", "VF", "DA", "SM", "LY", "A" }
		));
		put("KO", new ObservationType("KO", "Korrosjon/Slitasje", true).deprecated());
		put("TF", new ObservationType("TF", "Tilkoplingsfeil", true).deprecated());
		// The first label here is an empty string rather than a word, but the arrays still pair by
		// index: five labels and five codes.
		put("DG", new ObservationType("DG", "Defekt gjen\u00e5pning av tilkopling").deprecated().secondaryGradeValues(
				new String[]{ "", "1 Red. <5%", "2 Red. 5-15%", "3 Red. 15-30%", "4 Red. >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("DH", new ObservationType("DH", "Defekt hattprofil", true).deprecated());
		put("DO", new ObservationType("DO", "Defekt overgangsdel eller punktreparasjon", true).deprecated());
		put("SM", new ObservationType("SM", "Sedimenter", true).deprecated());
		put("FL", new ObservationType("FL", "Fremmedlegemer").deprecated().secondaryGradeValues(
				new String[]{ "Ingen", "1 <5%", "2 5-15%", "3 15-30%", "4 >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("FO", new ObservationType("FO", "Folde", true).deprecated());
		put("TL", new ObservationType("TL", "Tilkobling p\u00e5 foret r\u00f8r").deprecated().secondaryGradeValues(
				new String[]{ "", "1 Red. <5%", "2 Red. 5-15%", "3 Red. 15-30%", "4 Red. >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("LF", new ObservationType("LF", "Langsg\u00e5ende folde", true).deprecated());
		put("UT", new ObservationType("UT", "Utbuling", true).deprecated());
		put("TA", new ObservationType("TA", "Tapper", true).deprecated());
		put("SB", new ObservationType("SB", "Sig i belegg", true).deprecated());
		put("UJ", new ObservationType("UJ", "Ujevnheter i belegg", true).deprecated());
		put("\u00C5S", new ObservationType("\u00C5S", "\u00C5pen skj\u00f8t", true).deprecated());
		put("OB", new ObservationType("OB", "Overflateskade belegg", true).deprecated());
	}};

	/**
	 * Observation types used only for flushing assignments. Its own eight codes come first and are
	 * not deprecated; every entry after them repeats an inspection code from observationTypeMap
	 * marked deprecated(), so those codes still resolve in flushing data. The key "TK" here maps
	 * to a different type than the one in observationTypeMap.
	 */
	private final Map<String, ObservationType> flushingObservationTypeMap = new HashMap<String, ObservationType>() {{
		put("SS", new ObservationType("SS", "Start spyling")
			.secondarySelect(
				"Start",
				new String[] { "Ingen", "Stikkledning", "Bunnledning", "Vertikal stamme", "Drenering", "Takvann/overvann", "Ventilasjon", "Hovedledning" },
				new String[] { "", "SL", "BL", "VS", "DR", "TO", "VE", "HL"}
			)
		);
		put("SF", new ObservationType("SF", "Spyling fullf\u00f8rt"));
		put("SA", new ObservationType("SA", "Spyling avbrutt"));
		put("H", new ObservationType("H", "Mulig hindring"));
		put("K", new ObservationType("K", "Mulig kum"));
		put("P", new ObservationType("P", "Propp"));
		put("TK", new ObservationType("TK", "Mulig tilkobling"));
		put("KB", new ObservationType("KB", "Mulig kollaps eller brudd"));

		// This copy of the start select has seven pairs and lacks the last pair that the
		// inspection map's version ends with.
		put("SI", new ObservationType("SI", "Start inspeksjon").deprecated()
				.secondarySelect(
						"Start",
						new String[] { "Ingen", "Stikkledning", "Bunnledning", "Vertikal stamme", "Drenering", "Takvann/overvann", "Ventilasjon" },
						new String[] { "", "SL", "BL", "VS", "DR", "TO", "VE"}
				)
		);
		put("IF", new ObservationType("IF", "Inspeksjon fullf\u00f8rt").deprecated());
		put("IA", new ObservationType("IA", "Inspeksjon avbrutt").deprecated());
		put("SR", new ObservationType("SR", "Sprekker", true).deprecated().clock());
		put("RB", new ObservationType("RB", "R\u00f8rbrudd", true).deprecated().clock().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Langsg\u00e5ende", "Tverrg\u00e5ende", "Kompleks"},
				new String[]{ "", "L", "T", "K" }
		));
		put("DF", new ObservationType("DF", "Deformasjon", true).deprecated().clock().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Vertikalt", "Horisontalt", "Punkt" },
				new String[]{ "", "V", "H", "P" }
		));
		put("OF", new ObservationType("OF", "Overflateskade", true).deprecated().clock());
		put("FS", new ObservationType("FS", "Forskj\u00f8vet skj\u00f8t", true).deprecated().clock().secondarySelect(
				"Retning",
				new String[]{ "Ingen", "Langsg\u00e5ende", "Tversg\u00e5ende" },
				new String[]{ "", "L", "T" }
		));
		put("VN", new ObservationType("VN", "Vanniv\u00e5").deprecated().secondaryGradeValues(
				new String[]{ "Ingen", "1 <5%", "2 5-15%", "3 15-30%", "4 >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("SP", new ObservationType("SP", "Synlig pakning", true).deprecated().clock());
		put("PF", new ObservationType("PF", "Produksjonsfeil", true).deprecated().clock().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Tapper", "Folder", "Sig", "Overflateskade", "Langsg\u00e5ende folde" },
				new String[]{ "", "TA", "FO", "SG", "OS", "LF" }
		));
		put("IS", new ObservationType("IS", "Innsig", true).deprecated().clock().secondarySelect(
				"Type",
				new String[]{ "Ingen", "P\u00e5 r\u00f8rvegg", "I skj\u00f8t" },
				new String[]{ "", "R", "S" }
		));
		put("UL", new ObservationType("UL", "Utlekk", true).deprecated().clock());
		put("OG", new ObservationType("OG", "Overgang").deprecated().secondarySelect(
				"Til",
				new String[] { "Ingen", "Til stikkledning", "Til bunnledning" },
				new String[] { "", "SL", "BL" }
		));
		put("ME", new ObservationType("ME", "Materialendring").deprecated().secondarySelect(
				"Material fra",
				new String[]{ "Ingen", "Betong", "St\u00f8pejern - Soil", "St\u00f8pejern - MA",
						"Teglstein", "Plast", "Str\u00f8mpe filt, glassfiber og annen", "Coating/spr\u00f8yting", "Annet" },
				new String[]{ "", "BET", "SJ", "SJMA", "TEG", "PLA", "Str\u00f8mpeforing", "COT", "AND" },
				true
		).tertiary(
				"Material til",
				new String[]{ "Ingen", "Betong", "St\u00f8pejern - Soil", "St\u00f8pejern - MA",
						"Teglstein", "Plast", "Str\u00f8mpe filt, glassfiber og annen", "Coating/spr\u00f8yting", "Annet" },
				new String[]{ "", "BET", "SJ", "SJMA", "TEG", "PLA", "Str\u00f8mpeforing", "COT", "AND" }
		));
		put("DE", new ObservationType("DE", "Dimensjonsendring").deprecated().secondaryDimension("Dimensjon"));
		put("VS", new ObservationType("VS", "Vann fra tilkobling").deprecated().clock().secondarySelect(
				"Vertikal fylling",
				new String[]{ "Ingen", "<5%", "5-15%", "15-30%", ">30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("IR", new ObservationType("IR", "Innstukket r\u00f8r").deprecated().clock().secondaryGradeValues(
				new String[]{ "Ingen", "1 <5%", "2 5-15%", "3 15-30%", "4 >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("PR", new ObservationType("PR", "Punktreparasjon").deprecated().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Utskiftet r\u00f8rbit", "Lokal foring", "Reparert hull", "Annet" },
				new String[]{ "", "UR", "LF", "RH", "A" }
		));
		put("RE", new ObservationType("RE", "Retningsendring").deprecated().clock().secondarySelect(
				"Retning",
				new String[] { "Klokke", "Ut liggende" },
				new String[] { "KL", "UL" }
		));
		put("R\u00d8", new ObservationType("R\u00d8", "R\u00f8tter", true).deprecated().clock().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Tykk rotgren", "Enkle fine rottr\u00e5der", "Sammenfiltrede r\u00f8tter" },
				new String[]{ "", "T", "F", "S" }
		));
		put("UB", new ObservationType("UB", "Rust, fett og sedimenter").deprecated().clock().secondaryGradeValues(
				new String[]{ "Ingen", "1 <5%", "2 5-15%", "3 15-30%", "4 >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		).tertiary(
				"Type",
				new String[]{ "Ingen", "Utfelling", "Fett", "Rust", "Sedimenter" },
				new String[]{ "", "U", "F", "R", "S" }
		));
		put("HI", new ObservationType("HI", "Hindring").deprecated().clock().secondaryGradeValues(
				new String[]{ "Ingen", "1 <5%", "2 5-15%", "3 15-30%", "4 >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("KS", new ObservationType("KS", "Korrosjon/slitasje", true).deprecated().clock());
		put("KM", new ObservationType("KM", "Kum").deprecated().secondarySelect(
				"Type",
				new String[]{ "Tilgjengelig", "Ikke p\u00e5 kart", "Nedgravd", "Ikke tilgjengelig" },
				new String[]{ "T", "IK", "N", "IT" }
		));
		put("PT", new ObservationType("PT", "Plugget tilkopling").deprecated());
		put("TE", new ObservationType("TE", "Tverrsnittsendring").deprecated());
		put("FK", new ObservationType("FK", "Fallkum").deprecated());
		put("DS", new ObservationType("DS", "D\u00e5rlig sikt").deprecated().secondarySelect(
				"Type",
				new String[]{ "Ingen", "Vannf\u00f8ring", "Damp", "Smuss", "Lys", "Annet" },
				new String[]{ "", "VF", "DA", "SM", "LY", "A" }
		));
		put("KO", new ObservationType("KO", "Korrosjon/Slitasje", true).deprecated());
		put("TF", new ObservationType("TF", "Tilkoplingsfeil", true).deprecated());
		put("DG", new ObservationType("DG", "Defekt gjen\u00e5pning av tilkopling").deprecated().secondaryGradeValues(
				new String[]{ "", "1 Red. <5%", "2 Red. 5-15%", "3 Red. 15-30%", "4 Red. >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("DH", new ObservationType("DH", "Defekt hattprofil", true).deprecated());
		put("DO", new ObservationType("DO", "Defekt overgangsdel eller punktreparasjon", true).deprecated());
		put("SM", new ObservationType("SM", "Sedimenter", true).deprecated());
		put("FL", new ObservationType("FL", "Fremmedlegemer").deprecated().secondaryGradeValues(
				new String[]{ "Ingen", "1 <5%", "2 5-15%", "3 15-30%", "4 >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("FO", new ObservationType("FO", "Folde", true).deprecated());
		put("TL", new ObservationType("TL", "Tilkobling p\u00e5 foret r\u00f8r").deprecated().secondaryGradeValues(
				new String[]{ "", "1 Red. <5%", "2 Red. 5-15%", "3 Red. 15-30%", "4 Red. >30%" },
				new String[]{ "", "<5%", "5-15%", "15-30%", ">30%" }
		));
		put("LF", new ObservationType("LF", "Langsg\u00e5ende folde", true).deprecated());
		put("UT", new ObservationType("UT", "Utbuling", true).deprecated());
		put("TA", new ObservationType("TA", "Tapper", true).deprecated());
		put("SB", new ObservationType("SB", "Sig i belegg", true).deprecated());
		put("UJ", new ObservationType("UJ", "Ujevnheter i belegg", true).deprecated());
		put("\u00C5S", new ObservationType("\u00C5S", "\u00C5pen skj\u00f8t", true).deprecated());
		put("OB", new ObservationType("OB", "Overflateskade belegg", true).deprecated());
	}};

	/**
	 * Picks the observation map by assignment type: flushing gets flushingObservationTypeMap and
	 * every other type gets observationTypeMap.
	 */
	public Map<String, ObservationType> getObservationTypeMap(LightweightAssignment.Type type) {
		switch (type) {
			case flushing: return flushingObservationTypeMap;
			default: return observationTypeMap;
		}
	}

	/**
	 * Result of isWorkLogStartable. startable is true exactly when neither blocking flag is set,
	 * except in the execution_order -1 case, which returns startable and isFree as true directly.
	 */
	public static class WorkLogStartableResponse {
		public boolean startable;
		public boolean isFree;
		public boolean hasOtherStartedWorkLogs;
		public boolean hasHigherPriorityWorkLogs;

		public WorkLogStartableResponse(boolean startable, boolean isFree, boolean hasOtherStartedWorkLogs, boolean hasHigherPriorityWorkLogs) {
			this.startable = startable;
			this.isFree = isFree;
			this.hasOtherStartedWorkLogs = hasOtherStartedWorkLogs;
			this.hasHigherPriorityWorkLogs = hasHigherPriorityWorkLogs;
		}
	};

	/**
	 * An execution_order of -1 makes a work log startable at once and is the only path that sets
	 * isFree. Otherwise it scans the cached list, skipping itself and any -1 entries. Any other
	 * log in progress sets hasOtherStartedWorkLogs; any other log with a non-null order below this
	 * one that is in progress or available sets hasHigherPriorityWorkLogs. Example: this order 3
	 * and another available log at order 1 gives not startable.
	 */
	public WorkLogStartableResponse isWorkLogStartable(LightweightWorkLog workLog) {
		if (workLog.execution_order != null && workLog.execution_order == -1) {
			return new WorkLogStartableResponse(true, true, false, false);
		}

		WorkLogStartableResponse response = new WorkLogStartableResponse(false, false, false, false);

		List<LightweightWorkLog> workLogList = workLogListSubject.getValue();
		// A missing order counts as 10000 for comparison, so a log without an order is outranked
		// by every available log that has one, e.g. an available log at order 5 blocks it.
		int thisExecutionOrder = workLog.execution_order != null ? workLog.execution_order : 10000;
		if (workLogList != null) {
			for (LightweightWorkLog otherWorkLog : workLogList) {
				int otherExecutionOrder = otherWorkLog.execution_order != null ? otherWorkLog.execution_order : 10000;
				if (otherWorkLog.uuid.equals(workLog.uuid) || otherExecutionOrder == -1) {
					continue;
				}

				if (otherWorkLog.status == LightweightWorkLog.Status.in_progress) {
					response.hasOtherStartedWorkLogs = true;
				}

				// The null check on the other log matters: a log with no order never counts as
				// higher priority, even though its substituted 10000 could equal this one's.
				if (otherWorkLog.execution_order != null && otherExecutionOrder < thisExecutionOrder &&
					(
						otherWorkLog.status == LightweightWorkLog.Status.in_progress ||
						otherWorkLog.status == LightweightWorkLog.Status.available)
					) {

					response.hasHigherPriorityWorkLogs = true;
				}
			}
		}

		// Both flags are kept in the response, so a caller can tell whether it was a started log
		// or a higher-priority log that blocked starting.
		response.startable = response.hasOtherStartedWorkLogs == false && response.hasHigherPriorityWorkLogs == false;

		return response;
	}

	/**
	 * Loads every cached collection and queue from files under application.getFileLocation(),
	 * creates a subject for each, and only then subscribes to login state, so the callback never
	 * sees a subject that is not yet assigned.
	 */
	public ModelSyncManager(final JtrApplication application, int tenantId) {

		// Created first with a not-running, no-error status, so observers get a value even before
		// the first pass.
		currentlySynchronizingSubject = BehaviorSubject.createDefault(new SyncStatus(false, false, false));

		this.application = application;
		this.tenantId = tenantId;

		// CHAT
		chatChannelMapFile = new File(application.getFileLocation(), "chat_channel_map.json");
		// The loaded map is kept in chatChannelMap as well as in the subject, because
		// applyMutation and the state merge change that same map instance in place.
		chatChannelMapSubject = BehaviorSubject.createDefault(chatChannelMap = loadJsonFile(
				chatChannelMapFile,
				new LinkedHashMap<>(),
				new TypeToken<Map<String, ChatChannel>>() {}.getType()
		));
		// The initial unread count is computed from the map just loaded, using the current user
		// id.
		unreadChatMessageCountSubject = BehaviorSubject.createDefault(ChatChannel.countUnreadMessages(chatChannelMap, application.getJtrUserId()));

		// ASSIGNMENTS
		assignmentListFile = new File(application.getFileLocation(), "assignments.json");
		// The loaded list is also kept in assignmentList, because applyMutation edits its elements
		// in place and re-emits that same instance.
		assignmentListSubject = createBehaviorSubject(
				assignmentList = loadJsonFile(assignmentListFile, new ArrayList<LightweightAssignment>(), new TypeToken<List<Assignment>>() {}.getType())
		);

		// CUSTOMERS
		customerListFile = new File(application.getFileLocation(), "customers.json");
		customerListSubject = createBehaviorSubject(
				loadJsonFile(customerListFile, new ArrayList<Customer>(), new TypeToken<List<Customer>>() {}.getType())
		);

		// RECIPIENTS
		assignmentRecipientListFile = new File(application.getFileLocation(), "assignment_recipients.json");
		assignmentRecipientListSubject = createBehaviorSubject(
				loadJsonFile(assignmentRecipientListFile, new ArrayList<AssignmentRecipient>(), new TypeToken<List<AssignmentRecipient>>() {}.getType())
		);

		// ASSIGNMENT DOCUMENTS
		assignmentDocumentsMapFile = new File(application.getFileLocation(), "assignment_documents.json");
		assignmentDocumentsMapSubject = createBehaviorSubject(
				loadJsonFile(assignmentDocumentsMapFile, new HashMap<String, List<AssignmentDocument>>(), new TypeToken<Map<String, List<AssignmentDocument>>>() {}.getType())
		);

		// AUTOCOMPLETE VALUES
		autocompleteValuesMapFile = new File(application.getFileLocation(), "autocomplete_values.json");
		// Loaded into a local first, then wrapped; the manager keeps no field for this map and
		// reaches it only through the subject.
		Map<String, List<String>> autocompleteValuesMap = loadJsonFile(
				autocompleteValuesMapFile, new HashMap<String, List<String>>(), new TypeToken<Map<String, List<String>>>() {}.getType()
		);
		autocompleteValuesMapSubject = createBehaviorSubject(autocompleteValuesMap);

		// WASTE DISPOSAL VALUES
		wasteDisposalListsFile = new File(application.getFileLocation(), "waste_disposal_values.json");
		wasteDisposalListsSubject = createBehaviorSubject(
				loadJsonFile(wasteDisposalListsFile, new StateResponse.WasteDisposalLists(), new TypeToken<StateResponse.WasteDisposalLists>() {}.getType())
		);

		// TANK AGREEMENTS
		tankAgreementListFile = new File(application.getFileLocation(), "tank_agreement_list.json");
		tankAgreementListSubject = createBehaviorSubject(
				loadJsonFile(tankAgreementListFile, new ArrayList<TankAgreement>(), new TypeToken<List<TankAgreement>>() {}.getType())
		);

		// CHECKLISTS
		checklistListFile = new File(application.getFileLocation(), "checklist_list.json");
		checklistListSubject = createBehaviorSubject(
				loadJsonFile(checklistListFile, new ArrayList<Checklist>(), new TypeToken<List<Checklist>>() {}.getType())
		);

		// GUARANTEE CERTIFICATES
		guaranteeCertificateListFile = new File(application.getFileLocation(), "guarantee_certificate_list.json");
		guaranteeCertificateListSubject = createBehaviorSubject(
				loadJsonFile(guaranteeCertificateListFile, new ArrayList<GuaranteeCertificate>(), new TypeToken<List<GuaranteeCertificate>>() {}.getType())
		);

		// WORK LOGS
		workLogListFile = new File(application.getFileLocation(), "work_log_list.json");
		// The older file is passed to FileUtil.nonDestructivelyRenameFile before the load, so the
		// load reads whatever that call leaves at workLogListFile.
		File oldWorkLogListFile = new File(application.getFileLocation(), "driving_list_list.json");
		FileUtil.nonDestructivelyRenameFile(oldWorkLogListFile, workLogListFile);
		workLogListSubject = createBehaviorSubject(
				workLogList = loadJsonFile(workLogListFile, new ArrayList<LightweightWorkLog>(), new TypeToken<List<LightweightWorkLog>>() {}.getType())
		);

		// DEPARTMENTS
		departmentListFile = new File(application.getFileLocation(), "department_list.json");
		departmentListSubject = createBehaviorSubject(
				departmentList = loadJsonFile(departmentListFile, new ArrayList<Department>(), new TypeToken<List<Department>>() {}.getType())
		);

		// PRODUCTS
		productListFile = new File(application.getFileLocation(), "product_list.json");
		productListSubject = createBehaviorSubject(
				productList = loadJsonFile(productListFile, new ArrayList<Product>(), new TypeToken<List<Product>>() {}.getType())
		);

		// UNITS
		unitListFile = new File(application.getFileLocation(), "unit_list.json");
		unitListSubject = createBehaviorSubject(
				unitList = loadJsonFile(unitListFile, new ArrayList<String>(), new TypeToken<List<String>>() {}.getType())
		);

		// MUTATIONS
		pendingMutationsFile = new File(application.getFileLocation(), "mutations.json");
		syncingMutationsFile = new File(application.getFileLocation(), "pending_mutations.json");
		// The in-flight file is loaded first and the pending file appended after it, so a batch
		// that was being sent when the process stopped is queued again ahead of newer mutations.
		// syncingMutations stays empty after startup.
		pendingMutations = loadJsonFile(syncingMutationsFile, new ArrayList<Mutation>(), new TypeToken<List<Mutation>>() {}.getType());
		pendingMutations.addAll(loadJsonFile(pendingMutationsFile, new ArrayList<Mutation>(), new TypeToken<List<Mutation>>() {}.getType()));

		// IMAGE UPLOADS
		pendingImageUploadsFile = new File(application.getFileLocation(), "imageuploads.json");
		syncingImageUploadsFile = new File(application.getFileLocation(), "pending_imageuploads.json");
		// Same ordering as the mutations: an upload in flight at shutdown goes back to the head of
		// the image queue.
		pendingImageUploads = loadJsonFile(syncingImageUploadsFile, new ArrayList<FileUpload>(), new TypeToken<List<FileUpload>>() {}.getType());
		pendingImageUploads.addAll(loadJsonFile(pendingImageUploadsFile, new ArrayList<FileUpload>(), new TypeToken<List<FileUpload>>() {}.getType()));

		// SIGNATURE UPLOADS
		pendingSignatureUploadsFile = new File(application.getFileLocation(), "signatureuploads.json");
		syncingSignatureUploadsFile = new File(application.getFileLocation(), "pending_signatureuploads.json");
		// Signature queue restored the same way: in-flight entry first, then the pending ones.
		pendingSignatureUploads = loadJsonFile(syncingSignatureUploadsFile, new ArrayList<FileUpload>(), new TypeToken<List<FileUpload>>() {}.getType());
		pendingSignatureUploads.addAll(loadJsonFile(pendingSignatureUploadsFile, new ArrayList<FileUpload>(), new TypeToken<List<FileUpload>>() {}.getType()));

		// ATTACHMENT UPLOADS
		pendingAttachmentUploadsFile = new File(application.getFileLocation(), "attachmentuploads.json");
		syncingAttachmentUploadsFile = new File(application.getFileLocation(), "pending_attachmentuploads.json");
		// Attachment queue restored the same way.
		pendingAttachmentUploads = loadJsonFile(syncingAttachmentUploadsFile, new ArrayList<FileUpload>(), new TypeToken<List<FileUpload>>() {}.getType());
		pendingAttachmentUploads.addAll(loadJsonFile(pendingAttachmentUploadsFile, new ArrayList<FileUpload>(), new TypeToken<List<FileUpload>>() {}.getType()));

		// VIDEO UPLOADS
		pendingVideoUploadsFile = new File(application.getFileLocation(), "videouploads.json");
		syncingVideoUploadsFile = new File(application.getFileLocation(), "pending_videouploads.json");
		// Video queue restored the same way.
		pendingVideoUploads = loadJsonFile(syncingVideoUploadsFile, new ArrayList<FileUpload>(), new TypeToken<List<FileUpload>>() {}.getType());
		pendingVideoUploads.addAll(loadJsonFile(pendingVideoUploadsFile, new ArrayList<FileUpload>(), new TypeToken<List<FileUpload>>() {}.getType()));

		// Initial counts are just the pending sizes, since every restored entry is in a pending
		// list now.
		pendingMutationCountSubject = BehaviorSubject.createDefault(pendingMutations.size());
		pendingImageUploadCountSubject = BehaviorSubject.createDefault(pendingImageUploads.size());
		pendingSignatureUploadCountSubject = BehaviorSubject.createDefault(pendingSignatureUploads.size());
		pendingAttachmentUploadCountSubject = BehaviorSubject.createDefault(pendingAttachmentUploads.size());
		pendingVideoUploadCountSubject = BehaviorSubject.createDefault(pendingVideoUploads.size());

		// Called for each login state the application emits. The callback takes the instance lock
		// because it reads and writes modelSyncThread, tenantId and cleanModelAfterModelSync,
		// which the sync thread also uses.
		application.getLoginStateObservable().subscribe(new Consumer<LoginState>() {
            @Override
            public void accept(LoginState loginState) throws Exception {
                synchronized (ModelSyncManager.this) {
					// A different tenant means the cached model belongs to another account. With
					// no sync thread the wipe happens at once. Otherwise it is deferred until the
					// thread's next pass or its exit, and a sleeping thread is woken so it reaches
					// that point sooner.
					if (loginState.tenantId != ModelSyncManager.this.tenantId) {
						if (modelSyncThread == null) {
							cleanModel();
						}
						else {
							cleanModelAfterModelSync = true;
							if (currentlySleeping) {
								modelSyncThread.interrupt();
							}
						}
						// Stored after the wipe decision. A new value of 0 makes the sync loop's
						// condition false, so the thread exits after its current pass or sleep and
						// its finally block does any deferred wipe.
						ModelSyncManager.this.tenantId = loginState.tenantId;
					}

					// A positive tenant starts a thread only if none is alive; a running thread
					// simply continues with the new tenantId on its next pass.
					if (loginState.tenantId > 0) {
						if (modelSyncThread == null) {
							triggerModelSync();
						}
					}
                }
            }
        });

	}

	// CHAT
	private final BehaviorSubject<Map<String, ChatChannel>> chatChannelMapSubject;
	/**
	 * hide() hands out a plain Observable, so callers can subscribe but cannot push values into
	 * the subject. Each getter below does the same for its subject.
	 */
	public Observable<Map<String, ChatChannel>> getChatChannelMapSubject() {
		return chatChannelMapSubject.hide();
	}

	/**
	 * Unread count, recomputed whenever the chat map is replaced by a merge and reset to 0 by
	 * cleanModel.
	 */
	private final BehaviorSubject<Integer> unreadChatMessageCountSubject;
	public Observable<Integer> getUnreadChatMessageCountSubject() {
		return unreadChatMessageCountSubject.hide();
	}

	/**
	 * Emits one SyncStatus at the start and one at the end of each pass.
	 */
	private final BehaviorSubject<SyncStatus> currentlySynchronizingSubject;
	public Observable<SyncStatus> getCurrentlySynchronizingSubject() {
		return currentlySynchronizingSubject.hide();
	}

	/**
	 * After an apply call this emits pending plus in-flight size; after a pass finishes a step it
	 * emits the pending size only, since the in-flight list is then empty.
	 */
	private final BehaviorSubject<Integer> pendingMutationCountSubject;
	public Observable<Integer> getPendingMutationCountSubject() {
		return pendingMutationCountSubject.hide();
	}

	private final BehaviorSubject<Integer> pendingImageUploadCountSubject;
	public Observable<Integer> getPendingImageUploadCountSubject() {
		return pendingImageUploadCountSubject.hide();
	}

	private final BehaviorSubject<Integer> pendingSignatureUploadCountSubject;
	public Observable<Integer> getPendingSignatureUploadCountSubject() {
		return pendingSignatureUploadCountSubject.hide();
	}

	private final BehaviorSubject<Integer> pendingAttachmentUploadCountSubject;
	public Observable<Integer> getPendingAttachmentUploadCountSubject() {
		return pendingAttachmentUploadCountSubject.hide();
	}

	private final BehaviorSubject<Integer> pendingVideoUploadCountSubject;
	public Observable<Integer> getPendingVideoUploadCountSubject() {
		return pendingVideoUploadCountSubject.hide();
	}

	/**
	 * List instance shared by the subject and applyMutation; mutations change its elements in
	 * place and the same instance is emitted again.
	 */
	private final File assignmentListFile;
	private List<LightweightAssignment> assignmentList;
	private final BehaviorSubject<List<LightweightAssignment>> assignmentListSubject;
	public Observable<List<LightweightAssignment>> getAssignmentListObservable() {
		return assignmentListSubject.hide();
	}

	private final File customerListFile;
	private final BehaviorSubject<List<Customer>> customerListSubject;
	public Observable<List<Customer>> getCustomerListObservable() {
		return customerListSubject.hide();
	}

	private final File assignmentRecipientListFile;
	private final BehaviorSubject<List<AssignmentRecipient>> assignmentRecipientListSubject;
	public Observable<List<AssignmentRecipient>> getAssignmentRecipientListObservable() {
		return assignmentRecipientListSubject.hide();
	}

	private final File assignmentDocumentsMapFile;
	private final BehaviorSubject<Map<String, List<AssignmentDocument>>> assignmentDocumentsMapSubject;
	public Observable<Map<String, List<AssignmentDocument>>> getAssignmentDocumentMapObservable() {
		return assignmentDocumentsMapSubject.hide();
	}

	private final File autocompleteValuesMapFile;
	private final BehaviorSubject<Map<String, List<String>>> autocompleteValuesMapSubject;
	public Observable<Map<String, List<String>>> getAutocompleteValuesObservable() {
		return autocompleteValuesMapSubject.hide();
	}

	private final File wasteDisposalListsFile;
	private final BehaviorSubject<StateResponse.WasteDisposalLists> wasteDisposalListsSubject;
	public Observable<StateResponse.WasteDisposalLists> getWasteDisposalListsObservable() {
		return wasteDisposalListsSubject.hide();
	}

	private final File tankAgreementListFile;
	/**
	 * Replaced by the state merge whenever a tank agreement list arrives; applyMutation passes
	 * this field to TankAgreementListApplicable mutations.
	 */
	private List<TankAgreement> tankAgreementList;
	private final BehaviorSubject<List<TankAgreement>> tankAgreementListSubject;
	public Observable<List<TankAgreement>> getTankAgreementListObservable() {
		return tankAgreementListSubject.hide();
	}

	private final File checklistListFile;
	private List<Checklist> checklistList;
	private final BehaviorSubject<List<Checklist>> checklistListSubject;
	public Observable<List<Checklist>> getChecklistListObservable() {
		return checklistListSubject.hide();
	}

	private final File guaranteeCertificateListFile;
	private List<GuaranteeCertificate> guaranteeCertificateList;
	private final BehaviorSubject<List<GuaranteeCertificate>> guaranteeCertificateListSubject;
	public Observable<List<GuaranteeCertificate>> getGuaranteeCertificateListObservable() {
		return guaranteeCertificateListSubject.hide();
	}

	private final File workLogListFile;
	/**
	 * Shared by the subject, applyMutation and isWorkLogStartable's view of the list.
	 */
	private List<LightweightWorkLog> workLogList;
	private final BehaviorSubject<List<LightweightWorkLog>> workLogListSubject;
	public Observable<List<LightweightWorkLog>> getWorkLogListObservable() {
		return workLogListSubject.hide();
	}

	private final File departmentListFile;
	private List<Department> departmentList;
	private final BehaviorSubject<List<Department>> departmentListSubject;
	public Observable<List<Department>> getDepartmentListObservable() {
		return departmentListSubject.hide();
	}

	private final File productListFile;
	private List<Product> productList;
	private final BehaviorSubject<List<Product>> productListSubject;
	public Observable<List<Product>> getProductListObservable() {
		return productListSubject.hide();
	}

	private final File unitListFile;
	private List<String> unitList;
	private final BehaviorSubject<List<String>> unitListSubject;
	public Observable<List<String>> getUnitListObservable() {
		return unitListSubject.hide();
	}

	/**
	 * Each upload kind and the mutations keep two files: a pending one for the queue and a syncing
	 * one for the entry or batch in flight, whose name starts with "pending_".
	 */
	private final File pendingMutationsFile;
	private final File syncingMutationsFile;
	private final File pendingImageUploadsFile;
	private final File syncingImageUploadsFile;
	private final File pendingSignatureUploadsFile;
	private final File syncingSignatureUploadsFile;
	private final File pendingAttachmentUploadsFile;
	private final File syncingAttachmentUploadsFile;
	private final File pendingVideoUploadsFile;
	private final File syncingVideoUploadsFile;

	/**
	 * Shared with the subject; mutations and backend merges modify this map in place before it is
	 * re-emitted.
	 */
	private Map<String, ChatChannel> chatChannelMap;
	private final File chatChannelMapFile;

	/**
	 * Mirrors the running flag of the last emitted SyncStatus.
	 */
	private boolean currentlySynchronizing = false;
	/**
	 * True only during the 10-second sleep of the sync loop. triggerModelSync and the login
	 * callback interrupt the thread only when this is set, so an in-progress network call is never
	 * interrupted by them.
	 */
	private boolean currentlySleeping = false;

	/**
	 * Returns defaultValue when the file does not exist, when Gson returns null (as it does for an
	 * empty file), or when reading throws an IOException, which is logged and reported to the
	 * backend with the file path. Callers passing null as default get null for a missing file.
	 */
	private <T> T loadJsonFile(File file, T defaultValue, Type type) {
		T value = defaultValue;
		if (file.isFile()) {
			try (FileReader reader = new FileReader(file)) {
				T loadedValue = application.getGson().fromJson(reader, type);
				if (loadedValue != null) {
					value = loadedValue;
				}
			}
			catch (IOException e) {
				Log.e("ModelSyncManager", "Failed to load " + file, e);
				application.attemptPostExceptionToBackend(e, Collections.singletonMap("file", file.getAbsolutePath()));
			}
		}
		return value;
	}

	/**
	 * Serializes the value into a sibling file with ".tmp" appended and renames it onto the
	 * target. The finally block removes the temp file whenever it still exists, after a failed
	 * rename or a failed write, so no ".tmp" file accumulates. Callers invoke this under the
	 * instance lock.
	 */
	private <T> void writeJsonFile(File file, T value) {
		File tmpFile = new File(file.getPath() + ".tmp");
		try (FileWriter writer = new FileWriter(tmpFile)) {
			application.getGson().toJson(value, writer);
			if (!tmpFile.renameTo(file)) {
				Log.e("ModelSyncManager", "Failed to move temp file (" + tmpFile + ") to " + file);
			}
		}
		catch (IOException e) {
			Log.e("ModelSyncManager", "Failed to write to " + tmpFile);
			application.attemptPostExceptionToBackend(e, Collections.singletonMap("file", file.getAbsolutePath()));
		}
		finally {
			try {
				if (tmpFile.exists()) {
					if (!tmpFile.delete()) {
						Log.e("ModelSyncManager", "Failed to delete temp file " + tmpFile);
					}
				}
			}
			catch (Exception e) {
				Log.e("ModelSyncManager", "Exception deleting temp file " + tmpFile, e);
			}
		}
	}

	/**
	 * A null value yields a subject with no current value, so subscribers receive nothing until
	 * the first onNext; a per-uuid controller whose file does not exist relies on this.
	 */
	private <T> BehaviorSubject<T> createBehaviorSubject(T value) {
		if (value != null) {
			return BehaviorSubject.createDefault(value);
		}
		else {
			return BehaviorSubject.create();
		}
	}

	/**
	 * Body of the sync thread: repeated passes of doSingleModelSync separated by optional
	 * 10-second sleeps, for as long as tenantId is positive.
	 */
	private class ModelSyncRunnable implements Runnable {
		public void run() {
			try {
				Log.d("ModelSyncManager", "Starting sync thread");
				// tenantId is read here without the lock; the login callback setting it to 0 ends
				// the loop at the next check.
				while (tenantId > 0) {
					synchronized (ModelSyncManager.this) {
						// A tenant that changed to another positive id keeps this loop running,
						// so the deferred wipe is done here, before the next pass.
						if (cleanModelAfterModelSync) {
							cleanModel();
							cleanModelAfterModelSync = false;
						}
					}
					// Called outside the lock, because the pass performs blocking network calls;
					// doSingleModelSync takes the lock itself around each shared-state step.
					doSingleModelSync();
					boolean sleepBecauseModelSyncDone = false;
					// Sleeps when no trigger arrived during the pass and all five queues are
					// empty, or when the pass ended with an error (&& binds tighter than ||).
					// Example: one of three images just uploaded with no error leaves two queued,
					// so the next pass starts at once; a failed upload instead waits 10 seconds
					// before retrying.
					synchronized (ModelSyncManager.this) {
						sleepBecauseModelSyncDone = !modelSyncTriggeredWhileNotSleeping &&
								pendingMutations.size() + pendingImageUploads.size() + pendingVideoUploads.size() + pendingSignatureUploads.size() + pendingAttachmentUploads.size() == 0 ||
								lastSyncError;
						modelSyncTriggeredWhileNotSleeping = false;
					}
					if (sleepBecauseModelSyncDone) {
						try {
							synchronized(ModelSyncManager.this) {
								currentlySleeping = true;
							}
							// An interrupt from triggerModelSync or the login callback ends this
							// sleep early and lands in the catch below.
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							Log.d("ModelSyncManager", "Was interrupted");
						} finally {
							synchronized(ModelSyncManager.this) {
								// Cleared after every sleep, interrupted or not; doSingleModelSync
								// also resets it at the start of each pass.
								lastSyncError = false;
								currentlySleeping = false;
							}
						}
					}
				}
			} finally {
				Log.d("ModelSyncManager", "Finishing sync thread");
				synchronized (ModelSyncManager.this) {
					modelSyncThread = null;
					workLogListRev = 0;

					if (cleanModelAfterModelSync) {
						Log.d("ModelSyncManager", "Cleaning model after model sync");
						cleanModel();
						cleanModelAfterModelSync = false;
					}
				}
			}
		}
	}

	/**
	 * Builds a controller the first time a uuid is asked for, which loads the assignment from its
	 * file if present. Only a uuid never seen in assignmentRevs gets revision 0 and a sync
	 * trigger; later calls return the existing controller's observable.
	 */
	public Observable<Assignment> getAssignmentObservable(String assignmentUuid) {
		synchronized(this) {
			if (!assignmentSubjectControllerMap.containsKey(assignmentUuid)) {
				assignmentSubjectControllerMap.put(assignmentUuid, new AssignmentSubjectController(assignmentUuid));
				if (!assignmentRevs.containsKey(assignmentUuid)) {
					assignmentRevs.put(assignmentUuid, 0);
					triggerModelSync();
				}
			}
			return assignmentSubjectControllerMap.get(assignmentUuid).getObservable();
		}
	}

	/**
	 * Same as getAssignmentObservable, for work logs and workLogRevs.
	 */
	public Observable<WorkLog> getWorkLogObservable(String workLogUuid) {
		synchronized(this) {
			if (!workLogSubjectControllerMap.containsKey(workLogUuid)) {
				workLogSubjectControllerMap.put(workLogUuid, new WorkLogSubjectController(workLogUuid));
				if (!workLogRevs.containsKey(workLogUuid)) {
					workLogRevs.put(workLogUuid, 0);
					triggerModelSync();
				}
			}
			return workLogSubjectControllerMap.get(workLogUuid).getObservable();
		}
	}

	/**
	 * Starts a sync thread if none is alive; otherwise interrupts its sleep, or, if it is
	 * mid-pass, sets modelSyncTriggeredWhileNotSleeping so the loop runs another pass before
	 * sleeping.
	 */
	public void triggerModelSync() {
		synchronized (this) {
			if (modelSyncThread == null) {
				modelSyncThread = new Thread(new ModelSyncRunnable());
				modelSyncThread.start();
			} else {
				if (currentlySleeping) {
					modelSyncThread.interrupt();
				}
				else {
					modelSyncTriggeredWhileNotSleeping = true; // In case we're in between interruptible with pending changes
				}
			}
		}
	}

	/**
	 * Replaces each cached collection and queue listed below with an empty one, writes it to its
	 * file and emits it. Callers must ensure no sync pass is running: the login callback calls it
	 * only with no thread alive, and the thread calls it only between passes or on exit.
	 */
	private void cleanModel() {
		synchronized (this) {
			assignmentList = new ArrayList<>();
			writeJsonFile(assignmentListFile, assignmentList);
			assignmentListSubject.onNext(assignmentList);

			List<Customer> customerList = new ArrayList<>();
			writeJsonFile(customerListFile, customerList);
			customerListSubject.onNext(customerList);

			List<AssignmentRecipient> assignmentRecipientList = new ArrayList<>();
			writeJsonFile(assignmentRecipientListFile, assignmentRecipientList);
			assignmentRecipientListSubject.onNext(assignmentRecipientList);

			Map<String, List<AssignmentDocument>> assignmentDocumentsMap = new HashMap<>();
			writeJsonFile(assignmentDocumentsMapFile, assignmentDocumentsMap);
			assignmentDocumentsMapSubject.onNext(assignmentDocumentsMap);

			Map<String, List<String>> autocompleteValuesMap = new HashMap<>();
			writeJsonFile(autocompleteValuesMapFile, autocompleteValuesMap);
			autocompleteValuesMapSubject.onNext(autocompleteValuesMap);

			StateResponse.WasteDisposalLists wasteDisposalLists = new StateResponse.WasteDisposalLists();
			writeJsonFile(wasteDisposalListsFile, wasteDisposalLists);
			wasteDisposalListsSubject.onNext(wasteDisposalLists);

			List<TankAgreement> emptyTankAgreementList = new ArrayList<>();
			writeJsonFile(tankAgreementListFile, emptyTankAgreementList);
			tankAgreementListSubject.onNext(emptyTankAgreementList);

			List<Checklist> emptyChecklistList = new ArrayList<>();
			writeJsonFile(checklistListFile, emptyChecklistList);
			checklistListSubject.onNext(emptyChecklistList);

			List<GuaranteeCertificate> emptyGuaranteeCertificateList = new ArrayList<>();
			writeJsonFile(guaranteeCertificateListFile, emptyGuaranteeCertificateList);
			guaranteeCertificateListSubject.onNext(emptyGuaranteeCertificateList);

			workLogList = new ArrayList<>();
			writeJsonFile(workLogListFile, workLogList);
			workLogListSubject.onNext(workLogList);

			chatChannelMap = new LinkedHashMap<>();
			writeJsonFile(chatChannelMapFile, chatChannelMap);
			chatChannelMapSubject.onNext(chatChannelMap);
			// Emitted directly as 0, since the map was just emptied.
			unreadChatMessageCountSubject.onNext(0);

			departmentList = new ArrayList<>();
			writeJsonFile(departmentListFile, departmentList);
			departmentListSubject.onNext(departmentList);

			// Both halves of each queue are emptied and written, so nothing queued for the
			// previous tenant is sent after the wipe.
			pendingMutations = new ArrayList<>();
			writeJsonFile(pendingMutationsFile, pendingMutations);
			syncingMutations = new ArrayList<>();
			writeJsonFile(syncingMutationsFile, syncingMutations);

			pendingImageUploads = new ArrayList<>();
			writeJsonFile(pendingImageUploadsFile, pendingImageUploads);
			syncingImageUploads = new ArrayList<>();
			writeJsonFile(syncingImageUploadsFile, syncingImageUploads);

			pendingSignatureUploads = new ArrayList<>();
			writeJsonFile(pendingSignatureUploadsFile, pendingSignatureUploads);
			syncingSignatureUploads = new ArrayList<>();
			writeJsonFile(syncingSignatureUploadsFile, syncingSignatureUploads);

			pendingAttachmentUploads = new ArrayList<>();
			writeJsonFile(pendingAttachmentUploadsFile, pendingAttachmentUploads);
			syncingAttachmentUploads = new ArrayList<>();
			writeJsonFile(syncingAttachmentUploadsFile, syncingAttachmentUploads);

			pendingVideoUploads = new ArrayList<>();
			writeJsonFile(pendingVideoUploadsFile, pendingVideoUploads);
			syncingVideoUploads = new ArrayList<>();
			writeJsonFile(syncingVideoUploadsFile, syncingVideoUploads);

			// New empty maps drop all controllers; later observers get new controllers built from
			// the per-uuid files, which this method does not delete.
			assignmentSubjectControllerMap = new HashMap<>();
			workLogSubjectControllerMap = new HashMap<>();
			// Chained assignment sets every listed counter to 0, so the next StateUpdate sends 0
			// for each of them.
			assignmentListRev = customerListRev = assignmentRecipientListRev = assignmentDocumentsMapRev =
					autocompleteValuesMapRev = wasteDisposalListsRev = tankAgreementListRev = checklistListRev =
							guaranteeCertificateListRev = workLogListRev = chatChannelMapTime = departmentListRev = productListRev = 0;
		}
	}

	/**
	 * Owns the cached full Assignment for one uuid: the file "assignment_<uuid>.json", the
	 * in-memory object and its subject. Every update writes the file before emitting, so the file
	 * matches what observers last saw.
	 */
	private class AssignmentSubjectController {

		private Assignment assignment = null;
		private final File assignmentFile;
		private BehaviorSubject<Assignment> subject;

		/**
		 * Loads from the file with a null default, so a missing file leaves assignment null and
		 * the subject without a value.
		 */
		public AssignmentSubjectController(String assignmentUuid) {
			assignmentFile = new File(application.getFileLocation(), "assignment_" + assignmentUuid + ".json");
			subject = createBehaviorSubject(
					assignment = loadJsonFile(assignmentFile, null, new TypeToken<Assignment>() {}.getType())
			);
		}

		/**
		 * Used for a newly created draft: the file is written before the subject exists, so the
		 * first subscriber already sees a persisted assignment.
		 */
		public AssignmentSubjectController(Assignment assignment) {
			assignmentFile = new File(application.getFileLocation(), "assignment_" + assignment.uuid + ".json");
			this.assignment = assignment;
			writeJsonFile(assignmentFile, assignment);
			subject = createBehaviorSubject(assignment);
		}

		public void updateAssignment(Assignment assignment, boolean preserveRevs) {
			// Data from the backend: bump all revisions past the current local revision
			if (preserveRevs && this.assignment != null) {
				// Example: a local revision of 7 sets every revision field of the incoming
				// assignment, its parts and, for Inspection parts, their observation and
				// attachment revisions to 8. When no local copy exists, the incoming revisions are
				// kept as received.
				int newRevision = this.assignment.revision + 1;

				assignment.wasteDisposalsRevision = newRevision;
				assignment.recipientsRevision = newRevision;
				assignment.partsRevision = newRevision;
				assignment.attachmentsRevision = newRevision;
				assignment.imagesRevision = newRevision;
				assignment.revision = newRevision;

				for (AssignmentPart part : assignment.parts.values()) {
					part.imagesRevision = newRevision;
					part.revision = newRevision;
					if (part instanceof Inspection) {
						Inspection inspection = (Inspection)part;
						inspection.observationsRevision = newRevision;
						inspection.attachmentsRevision = newRevision;
					}
				}
			}
			this.assignment = assignment;
			writeJsonFile(assignmentFile, assignment);
			subject.onNext(assignment);
		}

		/**
		 * Applies the mutation to the cached object in place; the method writes and emits whether
		 * or not the mutation reports a change.
		 */
		public void updateAssignment(Mutation.AssignmentApplicable mutation) {
			mutation.applyToAssignment(assignment);
			writeJsonFile(assignmentFile, assignment);
			subject.onNext(assignment);
		}

		public Observable<Assignment> getObservable() {
			return subject.hide();
		}

		public Assignment getAssignment() {
			return assignment;
		}
	}

	/**
	 * Work log counterpart of AssignmentSubjectController, backed by "work_log_<uuid>.json".
	 */
	private class WorkLogSubjectController {

		private WorkLog workLog = null;
		private final File workLogFile;
		private BehaviorSubject<WorkLog> subject;

		public WorkLogSubjectController(String workLogUuid) {
			workLogFile = new File(application.getFileLocation(), "work_log_" + workLogUuid + ".json");
			// The older file name is passed to FileUtil.nonDestructivelyRenameFile before loading,
			// so the load reads whatever that call leaves at workLogFile.
			File oldWorkLogFile = new File(application.getFileLocation(), "driving_list_" + workLogUuid + ".json");
			FileUtil.nonDestructivelyRenameFile(oldWorkLogFile, workLogFile);
			subject = createBehaviorSubject(
					workLog = loadJsonFile(workLogFile, null, new TypeToken<WorkLog>() {}.getType())
			);
		}

		public WorkLogSubjectController(WorkLog workLog) {
			workLogFile = new File(application.getFileLocation(), "work_log_" + workLog.uuid + ".json");
			File oldWorkLogFile = new File(application.getFileLocation(), "driving_list_" + workLog.uuid + ".json");
			FileUtil.nonDestructivelyRenameFile(oldWorkLogFile, workLogFile);
			this.workLog = workLog;
			writeJsonFile(workLogFile, workLog);
			subject = createBehaviorSubject(workLog);
		}

		public void updateWorkLog(WorkLog workLog, boolean preserveRevs) {
			// Data from the backend: bump all revisions past the current local revision
			if (preserveRevs && this.workLog != null) {
				// Example: a local revision of 12 sets revision and all seven section revisions of
				// the incoming work log to 13; without a local copy they stay as received.
				int newRevision = this.workLog.revision + 1;

				workLog.imagesRevision = newRevision;
				workLog.signaturesRevision = newRevision;
				workLog.orderLinesRevision = newRevision;
				workLog.workDescriptionsRevision = newRevision;
				workLog.workTypesRevision = newRevision;
				workLog.workRowsRevision = newRevision;
				workLog.wasteTypesRevision = newRevision;
				workLog.revision = newRevision;
			}

			this.workLog = workLog;
			writeJsonFile(workLogFile, workLog);
			subject.onNext(workLog);
		}

		/**
		 * Applies the mutation in place, then writes and emits regardless of the mutation's return
		 * value.
		 */
		public void updateWorkLog(Mutation.WorkLogApplicable mutation) {
			mutation.applyToWorkLog(workLog);
			writeJsonFile(workLogFile, workLog);
			subject.onNext(workLog);
		}

		public Observable<WorkLog> getObservable() {
			return subject.hide();
		}

		public WorkLog getWorkLog() {
			return workLog;
		}
	}

	/**
	 * Queues a local change and applies it to the cached model. The work runs on
	 * Schedulers.single(), whose single worker thread keeps mutations in call order, so the caller
	 * returns at once. The mutation is queued and persisted first, then applied to every view
	 * whose interface it implements; one mutation may implement several. Subjects emit only after
	 * all edits are done.
	 */
	public void applyMutation(Mutation mutation) {
		Observable.fromCallable(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				synchronized (ModelSyncManager.this) {
					pendingMutations.add(mutation);
					writeJsonFile(pendingMutationsFile, pendingMutations);
					boolean listChanged = false;
					// Counts the in-flight batch too, so the number shown does not drop while a
					// state update is running.
					pendingMutationCountSubject.onNext(pendingMutations.size() + syncingMutations.size());

					if (mutation instanceof Mutation.AssignmentListApplicable) {
						if (((Mutation.AssignmentListApplicable) mutation).applyToAssignmentList(assignmentList)) {
							listChanged = true;
						}
					}

					// Only the first list entry with a matching uuid is changed.
					if (mutation instanceof Mutation.LightweightAssignmentApplicable) {
						String assignmentUuid = ((Mutation.LightweightAssignmentApplicable) mutation).getAssignmentUuid();
						for (LightweightAssignment assignment : assignmentList) {
							if (assignment.uuid.equals(assignmentUuid)) {
								if (((Mutation.LightweightAssignmentApplicable) mutation).applyToLightweightAssignment(assignment)) {
									listChanged = true;
								}
								break;
							}
						}
					}

					// Reaches the full assignment only if a controller exists for it; otherwise
					// only the list views change locally and the detailed copy is updated by a
					// later state update.
					if (mutation instanceof Mutation.AssignmentApplicable) {
						String assignmentUuid = ((Mutation.AssignmentApplicable) mutation).getAssignmentUuid();
						if (assignmentSubjectControllerMap.containsKey(assignmentUuid)) {
							AssignmentSubjectController assignmentSubjectController = assignmentSubjectControllerMap.get(assignmentUuid);
							Assignment assignment = assignmentSubjectController.getAssignment();
							if (((Mutation.AssignmentApplicable) mutation).applyToAssignment(assignment)) {
								// Stamped only when the mutation reports a change; updated_at is
								// in whole seconds since the epoch. updateAssignment(…, false)
								// writes and emits without touching revisions.
								assignment.updated_by = application.getUserName();
								assignment.updated_at = System.currentTimeMillis() / 1000;
								assignmentSubjectController.updateAssignment(assignment, false);
								// Do not set listChanged = true, even if it has changed
							}
						}
					}

					boolean isWorkLogListChanged = false;
					if (mutation instanceof Mutation.WorkLogListApplicable) {
						if (((Mutation.WorkLogListApplicable) mutation).applyToWorkLogList(workLogList)) {
							isWorkLogListChanged = true;
						}
					}

					if (mutation instanceof Mutation.LightweightWorkLogApplicable) {
						String workLogUuid = ((Mutation.LightweightWorkLogApplicable) mutation).getWorkLogUuid();
						for (LightweightWorkLog workLog : workLogList) {
							if (workLog.uuid.equals(workLogUuid)) {
								if (((Mutation.LightweightWorkLogApplicable) mutation).applyToLightweightWorkLog(workLog)) {
									isWorkLogListChanged = true;
								}
								break;
							}
						}
					}

					// Work log counterpart of the assignment branch above, also only when a
					// controller exists.
					if (mutation instanceof Mutation.WorkLogApplicable) {
						String workLogUuid = ((Mutation.WorkLogApplicable) mutation).getWorkLogUuid();
						if (workLogSubjectControllerMap.containsKey(workLogUuid)) {
							WorkLogSubjectController workLogSubjectController = workLogSubjectControllerMap.get(workLogUuid);
							WorkLog workLog = workLogSubjectController.getWorkLog();
							if (((Mutation.WorkLogApplicable) mutation).applyToWorkLog(workLog)) {
								workLog.updated_by = application.getUserName();
								workLog.updated_at = System.currentTimeMillis() / 1000;
								workLogSubjectController.updateWorkLog(workLog, false);
								// Do not set isWorkLogListChanged = true, even if it has changed
							}
						}
					}

					boolean isTankAgreementListChanged = false;
					if (mutation instanceof Mutation.TankAgreementListApplicable) {
						if (((Mutation.TankAgreementListApplicable) mutation).applyToTankAgreementList(tankAgreementList)) {
							isTankAgreementListChanged = true;
						}
					}

					boolean isChatChannelMapChanged = false;
					if (mutation instanceof Mutation.ChatChannelMapApplicable) {
						if (((Mutation.ChatChannelMapApplicable) mutation).applyToChatChannelMap(chatChannelMap)) {
							isChatChannelMapChanged = true;
						}
					}

					// Emits the same list or map instances that were edited, and only for views
					// that reported a change.
					if (listChanged) {
						assignmentListSubject.onNext(assignmentList);
					}
					if (isWorkLogListChanged) {
						workLogListSubject.onNext(workLogList);
					}
					if (isTankAgreementListChanged) {
						tankAgreementListSubject.onNext(tankAgreementList);
					}
					if (isChatChannelMapChanged) {
						chatChannelMapSubject.onNext(chatChannelMap);
					}
					return true;
				}
			}
		}).subscribeOn(Schedulers.single()).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean success) throws Exception {

			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {
				Log.e("ModelSyncManager", "Failed to apply mutation!", throwable);
			}
		});
	}

	/**
	 * Adds an image to the upload queue, persists it and updates the count. It does not wake the
	 * sync thread; the upload is taken on a later pass.
	 */
	public void applyImageUpload(FileUpload imageUpload) {
		Observable.fromCallable(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				synchronized (ModelSyncManager.this) {
					pendingImageUploads.add(imageUpload);
					writeJsonFile(pendingImageUploadsFile, pendingImageUploads);
					pendingImageUploadCountSubject.onNext(pendingImageUploads.size() + syncingImageUploads.size());
					return true;
				}
			}
		}).subscribeOn(Schedulers.single()).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean success) throws Exception {

			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {
				Log.e("ModelSyncManager", "Failed to apply mutation!", throwable);
			}
		});
	}

	/**
	 * Same queueing as applyImageUpload, for the signature queue and its file.
	 */
	public void applySignatureUpload(FileUpload signatureUpload) {
		Observable.fromCallable(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				synchronized (ModelSyncManager.this) {
					pendingSignatureUploads.add(signatureUpload);
					writeJsonFile(pendingSignatureUploadsFile, pendingSignatureUploads);
					pendingSignatureUploadCountSubject.onNext(pendingSignatureUploads.size() + syncingSignatureUploads.size());
					return true;
				}
			}
		}).subscribeOn(Schedulers.single()).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean success) throws Exception {

			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {
				Log.e("ModelSyncManager", "Failed to apply mutation!", throwable);
			}
		});
	}

	/**
	 * Same queueing as applyImageUpload, for the attachment queue and its file.
	 */
	public void applyAttachmentUpload(FileUpload attachmentUpload) {
		Observable.fromCallable(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				synchronized (ModelSyncManager.this) {
					pendingAttachmentUploads.add(attachmentUpload);
					writeJsonFile(pendingAttachmentUploadsFile, pendingAttachmentUploads);
					pendingAttachmentUploadCountSubject.onNext(pendingAttachmentUploads.size() + syncingAttachmentUploads.size());
					return true;
				}
			}
		}).subscribeOn(Schedulers.single()).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean success) throws Exception {

			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {
				Log.e("ModelSyncManager", "Failed to apply mutation!", throwable);
			}
		});
	}

	/**
	 * Same queueing as applyImageUpload, for the video queue and its file.
	 */
	public void applyVideoUpload(FileUpload videoUpload) {
		Observable.fromCallable(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				synchronized (ModelSyncManager.this) {
					pendingVideoUploads.add(videoUpload);
					writeJsonFile(pendingVideoUploadsFile, pendingVideoUploads);
					pendingVideoUploadCountSubject.onNext(pendingVideoUploads.size() + syncingVideoUploads.size());
					return true;
				}
			}
		}).subscribeOn(Schedulers.single()).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean success) throws Exception {

			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {
				Log.e("ModelSyncManager", "Failed to apply mutation!", throwable);
			}
		});
	}

	/**
	 * Frees space in the video folder in three rounds: uploaded videos of completed or report_sent
	 * assignments are deleted; then uploaded videos last modified more than 30 days ago; then,
	 * oldest first, the remaining uploaded videos until free space reaches
	 * desiredMinimumFreeBytes. Only files with an uploaded marker are ever deleted.
	 */
	public void deleteUnneededVideoFiles(long desiredMinimumFreeBytes) {
		File fileLocation = application.getFileLocationForVideos();
		File[] files = fileLocation.listFiles();
		Set<String> filesUploaded = new HashSet<>();
		Set<String> filesAdded = new HashSet<>();
		Set<String> videoFiles = new HashSet<>();
		Map<String, List<String>> objectFilesMap = new HashMap<>();
		Map<String, String> fileObjectMap = new HashMap<>();

		// Each name is tested against the three patterns in order and the first match wins; a name
		// matching none is treated as a video file.
		for (File file : files) {
			Matcher m;

			if ((m = JtrApplication.VIDEO_META_UPLOADED_PATTERN.matcher(file.getName())).find()) {
				filesUploaded.add(m.group(1));
			}
			else if ((m = JtrApplication.VIDEO_META_OBJECT_UUID_PATTERN.matcher(file.getName())).find()) {
				String filename = m.group(1);
				String objectType = m.group(2);
				String objectUuid = m.group(3);

				if (!objectFilesMap.containsKey(objectUuid)) {
					objectFilesMap.put(objectUuid, new ArrayList<String>());
				}
				objectFilesMap.get(objectUuid).add(filename);
				fileObjectMap.put(filename, objectUuid);
			}
			else if ((m = JtrApplication.VIDEO_META_ADDED_PATTERN.matcher(file.getName())).find()) {
				filesAdded.add(m.group(1));
			}
			else {
				videoFiles.add(file.getName());
			}
		}

		// 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 milliseconds.
		final long notLessThanModifiedAgo = 1000L * 60 * 60 * 24 * 30; // 30 days

		// Only this round reads assignmentList, so only it holds the lock.
		synchronized (ModelSyncManager.this) {
			// Uploaded videos of completed assignments
			for (LightweightAssignment assignment : assignmentList) {
				if (objectFilesMap.containsKey(assignment.uuid)) {
					if (assignment.status == LightweightAssignment.Status.completed ||
							assignment.status == LightweightAssignment.Status.report_sent) {
						for (String filename : objectFilesMap.get(assignment.uuid)) {
							if (filesUploaded.contains(filename)) {
								// Removed from videoFiles so the age pass below does not visit it
								// again.
								videoFiles.remove(filename);
								deleteVideoFileAndMetaFiles(fileLocation, filename, assignment.uuid);
							}
						}
					}
				}
			}
		}

		List<File> extraFiles = new ArrayList<>();

		// Example: a file modified 31 days ago falls before this cutoff and is deleted; one
		// modified 3 days ago becomes a candidate for the free-space round.
		final long removeIfModifiedBefore = System.currentTimeMillis() - notLessThanModifiedAgo;
		for (String filename : videoFiles) {
			if (filesUploaded.contains(filename)) {
				File file = new File(fileLocation, filename);
				if (file.exists()) {
					if (file.lastModified() < removeIfModifiedBefore) {
						deleteVideoFileAndMetaFiles(fileLocation, filename, fileObjectMap.get(filename));
					}
					else {
						extraFiles.add(file);
					}
				}
			}
		}

		// Sorted by modification time, oldest first, so the loop below removes the oldest videos
		// first.
		Collections.sort(extraFiles, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				return Long.compare(file1.lastModified(), file2.lastModified());
			}
		});

		// Free bytes are availableBlocks * blockSize; e.g. 250,000 blocks of 4096 bytes is
		// 1,024,000,000 bytes.
		StatFs statFs = new StatFs(fileLocation.getPath());
		long blockSize = statFs.getBlockSizeLong();
		long availableBlocks = statFs.getAvailableBlocksLong();

		// With desiredMinimumFreeBytes of 0, as the state merge passes, this loop never runs,
		// since free bytes cannot be below 0. Each deletion is followed by restat so the next
		// check sees the space it freed.
		while (availableBlocks * blockSize < desiredMinimumFreeBytes && extraFiles.size() > 0) {
			File file = extraFiles.remove(0);
			String filename = file.getName();

			deleteVideoFileAndMetaFiles(fileLocation, filename, fileObjectMap.get(filename));

			statFs.restat(fileLocation.getPath());
			availableBlocks = statFs.getAvailableBlocksLong();
		}
	}

	/**
	 * Deletes the video and each sidecar whose name is the video name plus one of the suffixes:
	 * assignment link, work log link, uploaded marker, added marker. Files that do not exist are
	 * skipped.
	 */
	private void deleteVideoFileAndMetaFiles(File fileLocation, String filename, String objectUuid) {
		String[] extras = new String[] { "", "_assignment_" + objectUuid, "_workLog_" + objectUuid, "_uploaded", "_added" };
		for (String extra : extras) {
			File fileToDelete = new File(fileLocation, filename + extra);
			if (fileToDelete.exists()) {
				fileToDelete.delete();
			}
		}
	}

	/**
	 * Does one step of synchronization per call, in fixed priority: one image, else one signature,
	 * else one attachment, else one video, else a state update. A state update therefore runs only
	 * when all four upload queues were empty when the pass began.
	 */
	private void doSingleModelSync() {

		try {

			boolean imageUploads;
			boolean signatureUploads;
			boolean attachmentUploads;
			boolean videoUploads;
			boolean stateUpdate;
			synchronized (ModelSyncManager.this) {
				// Marks the pass as running and clears both the live and temp error flags before
				// any step, so the status emitted at the end reflects only this pass.
				currentlySynchronizingSubject.onNext(new SyncStatus(currentlySynchronizing = true, lastSyncError = tempLastSyncError = false, lastSyncErrorBackend = tempLastSyncErrorBackend = false));
				imageUploads = pendingImageUploads.size() > 0;
				signatureUploads = pendingSignatureUploads.size() > 0;
				attachmentUploads = pendingAttachmentUploads.size() > 0;
				videoUploads = pendingVideoUploads.size() > 0;
				// Always true, so the final branch runs whenever no upload queue had entries.
				stateUpdate = true;
			}

			if (imageUploads) {
				FileUpload imageUpload;
				synchronized (ModelSyncManager.this) {
					// The head of the queue moves into the in-flight list, and the rest is copied
					// into a new pending list so later apply calls append to that one.
					syncingImageUploads = new ArrayList<>(pendingImageUploads.subList(0, 1));
					pendingImageUploads = new ArrayList<>(pendingImageUploads.subList(1, pendingImageUploads.size()));

					writeJsonFile(pendingImageUploadsFile, pendingImageUploads);

					imageUpload = syncingImageUploads.get(0);
				}

				File imageFile = new File(application.getFileLocationForImages(), imageUpload.filePath);
				// The file must still exist and its current SHA-1 digest must equal the one
				// recorded when queued; otherwise the entry is dropped by the else branch.
				if (imageFile.exists() && imageUpload.sha1.equals(FileUtil.getFileSha1Digest(imageFile))) {
					synchronized (ModelSyncManager.this) {
						// The in-flight file is written only once the file is known to be
						// uploadable.
						writeJsonFile(syncingImageUploadsFile, syncingImageUploads);
					}

					// extension keeps the dot, and the MIME lookup uses it without the dot in
					// lower case: "scan.JPG" gives ".JPG" and a lookup of "jpg".
					final String extension = imageUpload.filePath.substring(imageUpload.filePath.lastIndexOf('.'));
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase());
					// Multipart fields in order: the file kind, the extension, the SHA-1, and the
					// file itself under a name built from the kind and the extension.
					application.getApi().uploadFile(
							RequestBody.create("image", MediaType.parse("text/plain")),
							RequestBody.create(extension, MediaType.parse("text/plain")),
							RequestBody.create(imageUpload.sha1, MediaType.parse("text/plain")),
							MultipartBody.Part.createFormData("file", "image" + extension, RequestBody.create(imageFile, MediaType.parse(mimeType)))
					).blockingSubscribe(new Consumer<BasicResponse>() {
						@Override
						public void accept(BasicResponse uploadResponse) throws Exception {
							synchronized (ModelSyncManager.this) {
								syncingImageUploads = new ArrayList<>();
								writeJsonFile(syncingImageUploadsFile, syncingImageUploads);
								pendingImageUploadCountSubject.onNext(pendingImageUploads.size());
							}
							Log.d("ModelSyncManager", "Uploaded image");
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							synchronized (ModelSyncManager.this) {
								lastSyncError = true;

								// The failed entry goes back to the head: in-flight [A] with
								// pending [B, C] becomes pending [A, B, C], and both files are
								// rewritten.
								List<FileUpload> restoredUploads = new ArrayList<>(syncingImageUploads);
								restoredUploads.addAll(pendingImageUploads);
								pendingImageUploads = restoredUploads;
								syncingImageUploads = new ArrayList<>();
								writeJsonFile(pendingImageUploadsFile, pendingImageUploads);
								writeJsonFile(syncingImageUploadsFile, syncingImageUploads);
								tempLastSyncError = true;
								// Only an HTTP status of 500 or above counts as a backend error:
								// 503 gives true, 404 gives false, and a non-HTTP failure such as
								// a network error gives false.
								tempLastSyncErrorBackend = throwable instanceof HttpException ? ((HttpException)throwable).code() >= 500 : false;
							}
							Log.d("ModelSyncManager", "Failed to upload image", throwable);
						}
					});
				}
				else {
					// The entry is dropped: it was already removed from pending and written out,
					// and it is not restored.
					synchronized (ModelSyncManager.this) {
						syncingImageUploads = new ArrayList<>();
						pendingImageUploadCountSubject.onNext(pendingImageUploads.size());
					}
					Log.e("ModelSyncManager", "Wanted to upload " + imageFile.getPath() + ", but it was gone or changed!");
				}
			}
			else if (signatureUploads) {
				FileUpload signatureUpload;
				synchronized (ModelSyncManager.this) {
					syncingSignatureUploads = new ArrayList<>(pendingSignatureUploads.subList(0, 1));
					pendingSignatureUploads = new ArrayList<>(pendingSignatureUploads.subList(1, pendingSignatureUploads.size()));

					writeJsonFile(pendingSignatureUploadsFile, pendingSignatureUploads);

					signatureUpload = syncingSignatureUploads.get(0);
				}

				File signatureFile = new File(application.getFileLocationForSignatures(), signatureUpload.filePath);
				// A signature whose file is gone is dropped rather than retried, as an image is.
				if (signatureFile.exists()) {
					synchronized (ModelSyncManager.this) {
						writeJsonFile(syncingSignatureUploadsFile, syncingSignatureUploads);
					}

					// Built the same way as for images, with the signature kind and the signature
					// folder.
					final String extension = signatureUpload.filePath.substring(signatureUpload.filePath.lastIndexOf('.'));
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase());
					application.getApi().uploadFile(
							RequestBody.create("signature", MediaType.parse("text/plain")),
							RequestBody.create(extension, MediaType.parse("text/plain")),
							RequestBody.create(signatureUpload.sha1, MediaType.parse("text/plain")),
							MultipartBody.Part.createFormData("file", "signature" + extension, RequestBody.create(signatureFile, MediaType.parse(mimeType)))
					).blockingSubscribe(new Consumer<BasicResponse>() {
						@Override
						public void accept(BasicResponse uploadResponse) throws Exception {
							synchronized (ModelSyncManager.this) {
								syncingSignatureUploads = new ArrayList<>();
								writeJsonFile(syncingSignatureUploadsFile, syncingSignatureUploads);
								pendingSignatureUploadCountSubject.onNext(pendingSignatureUploads.size());
							}
							Log.d("ModelSyncManager", "Uploaded signature");

						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							synchronized (ModelSyncManager.this) {
								lastSyncError = true;

								List<FileUpload> restoredUploads = new ArrayList<>(syncingSignatureUploads);
								restoredUploads.addAll(pendingSignatureUploads);
								pendingSignatureUploads = restoredUploads;
								syncingSignatureUploads = new ArrayList<>();
								writeJsonFile(pendingSignatureUploadsFile, pendingSignatureUploads);
								writeJsonFile(syncingSignatureUploadsFile, syncingSignatureUploads);
								tempLastSyncError = true;
								// Same HTTP 500-or-above rule as for images; unlike image
								// failures, this one is also reported to the backend.
								tempLastSyncErrorBackend = throwable instanceof HttpException ? ((HttpException)throwable).code() >= 500 : false;
							}
							Log.d("ModelSyncManager", "Failed to upload signature", throwable);
							application.attemptPostExceptionToBackend(throwable, null);
						}
					});
				}
				else {
					synchronized (ModelSyncManager.this) {
						syncingSignatureUploads = new ArrayList<>();
						pendingSignatureUploadCountSubject.onNext(pendingSignatureUploads.size());
					}
					Log.e("ModelSyncManager", "Wanted to upload " + signatureFile.getPath() + ", but it was gone!");
				}
			}
			else if (attachmentUploads) {
				FileUpload attachmentUpload;
				synchronized (ModelSyncManager.this) {
					syncingAttachmentUploads = new ArrayList<>(pendingAttachmentUploads.subList(0, 1));
					pendingAttachmentUploads = new ArrayList<>(pendingAttachmentUploads.subList(1, pendingAttachmentUploads.size()));

					writeJsonFile(pendingAttachmentUploadsFile, pendingAttachmentUploads);

					attachmentUpload = syncingAttachmentUploads.get(0);
				}

				File attachmentFile = new File(application.getFileLocationForAttachments(), attachmentUpload.filePath);
				// Only existence is checked here; unlike images, no SHA-1 comparison is made
				// before upload.
				if (attachmentFile.exists()) {
					synchronized (ModelSyncManager.this) {
						writeJsonFile(syncingAttachmentUploadsFile, syncingAttachmentUploads);
					}

					final String extension = attachmentUpload.filePath.substring(attachmentUpload.filePath.lastIndexOf('.'));
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase());
					application.getApi().uploadFile(
							RequestBody.create("attachment", MediaType.parse("text/plain")),
							RequestBody.create(extension, MediaType.parse("text/plain")),
							RequestBody.create(attachmentUpload.sha1, MediaType.parse("text/plain")),
							MultipartBody.Part.createFormData("file", "attachment" + extension, RequestBody.create(attachmentFile, MediaType.parse(mimeType)))
					).blockingSubscribe(new Consumer<BasicResponse>() {
						@Override
						public void accept(BasicResponse uploadResponse) throws Exception {
							synchronized (ModelSyncManager.this) {
								syncingAttachmentUploads = new ArrayList<>();
								writeJsonFile(syncingAttachmentUploadsFile, syncingAttachmentUploads);
								pendingAttachmentUploadCountSubject.onNext(pendingAttachmentUploads.size());
							}
							Log.d("ModelSyncManager", "Uploaded attachment");

						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							synchronized (ModelSyncManager.this) {
								lastSyncError = true;

								// Restored to the head of the attachment queue, as for images.
								List<FileUpload> restoredUploads = new ArrayList<>(syncingAttachmentUploads);
								restoredUploads.addAll(pendingAttachmentUploads);
								pendingAttachmentUploads = restoredUploads;
								syncingAttachmentUploads = new ArrayList<>();
								writeJsonFile(pendingAttachmentUploadsFile, pendingAttachmentUploads);
								writeJsonFile(syncingAttachmentUploadsFile, syncingAttachmentUploads);
								tempLastSyncError = true;
								tempLastSyncErrorBackend = throwable instanceof HttpException ? ((HttpException)throwable).code() >= 500 : false;
							}
							Log.d("ModelSyncManager", "Failed to upload attachment", throwable);
							application.attemptPostExceptionToBackend(throwable, null);
						}
					});
				}
				else {
					synchronized (ModelSyncManager.this) {
						syncingAttachmentUploads = new ArrayList<>();
						pendingAttachmentUploadCountSubject.onNext(pendingAttachmentUploads.size());
					}
					Log.e("ModelSyncManager", "Wanted to upload " + attachmentFile.getPath() + ", but it was gone or changed!");
				}
			}
			else if (videoUploads) {
				FileUpload videoUpload;
				synchronized (ModelSyncManager.this) {
					syncingVideoUploads = new ArrayList<>(pendingVideoUploads.subList(0, 1));
					pendingVideoUploads = new ArrayList<>(pendingVideoUploads.subList(1, pendingVideoUploads.size()));

					writeJsonFile(pendingVideoUploadsFile, pendingVideoUploads);

					videoUpload = syncingVideoUploads.get(0);
				}

				File videoFile = new File(application.getFileLocationForVideos(), videoUpload.filePath);
				if (videoFile.exists()) {
					synchronized (ModelSyncManager.this) {
						writeJsonFile(syncingVideoUploadsFile, syncingVideoUploads);
					}

					final String extension = videoUpload.filePath.substring(videoUpload.filePath.lastIndexOf('.'));
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase());

					// Videos go up in chunks: first ask the backend which chunk numbers are
					// missing for this kind, extension, SHA-1 and total length; then upload those
					// chunks one at a time; then fail if any chunk is still reported missing.
					final String sha1 = videoUpload.sha1;

					Log.d("ModelSyncManager", "before getFileChunkStatus");

					application.getApi().getFileChunkStatus(
							"video",
							extension,
							sha1,
							String.valueOf(videoFile.length())
					).flatMapIterable(new Function<FileChunkStatusResponse, Iterable<? extends Integer>>() {
						@Override
						public Iterable<? extends Integer> apply(FileChunkStatusResponse fileChunkStatusResponse) throws Exception {
							Log.d("ModelSyncManager", "getFileChunkStatus returns [" + StringUtil.join(",", fileChunkStatusResponse.missingChunks) + "]");

							// Each missing chunk number becomes its own item for concatMap below.
							return fileChunkStatusResponse.missingChunks;
						}
					}).concatMap(new Function<Integer, Observable<Boolean>>() {
						@Override
						public Observable<Boolean> apply(final Integer chunkNum) throws Exception {
							Log.d("ModelSyncManager", "uploadFileChunk starting upload of chunk " + String.valueOf(chunkNum));

							return application.getApi().uploadFileChunk(
									RequestBody.create("video", MediaType.parse("text/plain")),
									RequestBody.create(extension, MediaType.parse("text/plain")),
									RequestBody.create(sha1, MediaType.parse("text/plain")),
									RequestBody.create(String.valueOf(videoFile.length()), MediaType.parse("text/plain")),
									RequestBody.create(String.valueOf(chunkNum), MediaType.parse("text/plain")),
									MultipartBody.Part.createFormData("chunk", "video" + extension, FileUtil.getChunkRequestBody(MediaType.parse(mimeType), videoFile, chunkNum, CHUNK_SIZE))
							).map(new Function<FileChunkStatusResponse, Boolean>() {
								@Override
								public Boolean apply(FileChunkStatusResponse fileChunkStatusResponse) throws Exception {
									Log.d("ModelSyncManager", "uploadFileChunk completed upload of chunk " + String.valueOf(chunkNum));

									// A chunk counts as done when the backend's reply to it no
									// longer lists its number. Example: missing [2, 3]; the reply
									// to chunk 2 lists [3], giving true; the reply to chunk 3
									// lists [], giving true.
									return !(fileChunkStatusResponse.missingChunks.contains(chunkNum));
								}
							});
						}
					}).toList().toObservable().map(new Function<List<Boolean>, Boolean>() {
						@Override
						public Boolean apply(List<Boolean> booleans) throws Exception {
							Log.d("ModelSyncManager", "upload of file chunks completed: [" + StringUtil.join(",", booleans) + "]");

							// Any false turns into an error, which reaches the failure handler and
							// requeues the video. An empty missing list at the start yields an
							// empty result, which passes, so a video the backend already has
							// completes at once.
							if (booleans.contains(false)) {
								throw new Exception("Some chunks were not uploaded successfully without an error being thrown");
							}
							return true;
						}
					}).blockingSubscribe(new Consumer<Boolean>() {
						@Override
						public void accept(Boolean b) throws Exception {
							synchronized (ModelSyncManager.this) {
								syncingVideoUploads = new ArrayList<>();
								writeJsonFile(syncingVideoUploadsFile, syncingVideoUploads);
								pendingVideoUploadCountSubject.onNext(pendingVideoUploads.size());
							}
							Log.d("ModelSyncManager", "Uploaded video");

							// If an added marker sits next to the video, an uploaded marker is
							// created and the file is kept for deleteUnneededVideoFiles to remove
							// later; without the marker the video file is deleted right away.
							if (new File(videoFile.getParentFile(), videoFile.getName() + "_added").exists()) {
								new File(videoFile.getParentFile(), videoFile.getName() + "_uploaded").createNewFile();
							}
							else {
								videoFile.delete();
							}
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							synchronized (ModelSyncManager.this) {
								lastSyncError = true;

								// Restored to the head of the video queue; the next try asks for
								// chunk status again, so chunks the backend already has are not
								// resent.
								List<FileUpload> restoredUploads = new ArrayList<>(syncingVideoUploads);
								restoredUploads.addAll(pendingVideoUploads);
								pendingVideoUploads = restoredUploads;
								syncingVideoUploads = new ArrayList<>();
								writeJsonFile(pendingVideoUploadsFile, pendingVideoUploads);
								writeJsonFile(syncingVideoUploadsFile, syncingVideoUploads);
								tempLastSyncError = true;
								tempLastSyncErrorBackend = throwable instanceof HttpException ? ((HttpException)throwable).code() >= 500 : false;
							}
							Log.d("ModelSyncManager", "Failed to upload video", throwable);
							application.attemptPostExceptionToBackend(throwable, null);
						}
					});
				}
				else {
					synchronized (ModelSyncManager.this) {
						syncingVideoUploads = new ArrayList<>();
						pendingVideoUploadCountSubject.onNext(pendingVideoUploads.size());
					}
					Log.e("ModelSyncManager", "Wanted to upload " + videoFile.getPath() + ", but it was gone or changed!");
				}
			}
			else if (stateUpdate) {
				StateUpdate stateUpdateObject;
				synchronized (ModelSyncManager.this) {
					// The whole pending list becomes the batch and pending starts empty, so
					// mutations applied during the request queue separately and are sent next
					// time.
					if (pendingMutations.size() > 0) {
						syncingMutations = pendingMutations;
						pendingMutations = new ArrayList<>();

						writeJsonFile(syncingMutationsFile, syncingMutations);
						writeJsonFile(pendingMutationsFile, pendingMutations);

						// The request carries every stored revision counter, the per-uuid revision
						// maps and the batch; the else branch sends the same data with an empty
						// mutation list.
						stateUpdateObject = new StateUpdate(
								assignmentListRev, customerListRev,
								assignmentRecipientListRev, assignmentDocumentsMapRev,
								autocompleteValuesMapRev, wasteDisposalListsRev,
								tankAgreementListRev, checklistListRev,
								guaranteeCertificateListRev, workLogListRev,
								chatChannelMapTime,
								departmentListRev, productListRev, unitListRev,
								assignmentRevs, workLogRevs,
								syncingMutations
						);
					} else {
						stateUpdateObject = new StateUpdate(
								assignmentListRev, customerListRev,
								assignmentRecipientListRev, assignmentDocumentsMapRev,
								autocompleteValuesMapRev, wasteDisposalListsRev,
								tankAgreementListRev, checklistListRev,
								guaranteeCertificateListRev, workLogListRev,
								chatChannelMapTime,
								departmentListRev, productListRev, unitListRev,
								assignmentRevs, workLogRevs,
								new ArrayList<Mutation>()
						);
					}
				}
				// Blocks the sync thread until the backend answers; both callbacks run on this
				// thread.
				application.getApi().updateState(stateUpdateObject).blockingSubscribe(new Consumer<StateResponse>() {
					@Override
					public void accept(StateResponse stateResponse) throws Exception {
						// Called before the lock is taken; only the model merge below needs it.
						application.setLatestAppVersionCode(stateResponse.latest_app_version_code, stateResponse.app_download_url);

						synchronized (ModelSyncManager.this) {
							// Counters are taken from the response before anything else is merged.
							assignmentListRev = stateResponse.assignment_list_rev;
							customerListRev = stateResponse.customer_list_rev;
							assignmentRecipientListRev = stateResponse.assignment_recipient_list_rev;
							assignmentDocumentsMapRev = stateResponse.assignment_documents_map_rev;
							autocompleteValuesMapRev = stateResponse.autocomplete_values_map_rev;
							wasteDisposalListsRev = stateResponse.waste_disposal_lists_rev;
							tankAgreementListRev = stateResponse.tank_agreement_list_rev;
							checklistListRev = stateResponse.checklist_list_rev;
							guaranteeCertificateListRev = stateResponse.guarantee_certificate_list_rev;
							workLogListRev = stateResponse.work_log_list_rev;
							chatChannelMapTime = stateResponse.chat_channel_map_time;
							departmentListRev = stateResponse.department_list_rev;
							productListRev = stateResponse.product_list_rev;
							unitListRev = stateResponse.unit_list_rev;

							// A null collection in the response leaves the local copy and its file
							// untouched; only non-null ones replace them. A new assignment list
							// also triggers deleteUnneededVideoFiles(0), which runs only its
							// status and age rounds.
							if (stateResponse.assignment_list != null) {
								assignmentList = stateResponse.assignment_list;
								assignmentListSubject.onNext(stateResponse.assignment_list);
								writeJsonFile(assignmentListFile, assignmentList);

								deleteUnneededVideoFiles(0);
							}
							// Merged key by key: uuids missing from the response keep their stored
							// revisions.
							for (Map.Entry<String, Integer> assignmentRevEntry : stateResponse.assignment_revs.entrySet()) {
								assignmentRevs.put(assignmentRevEntry.getKey(), assignmentRevEntry.getValue());
							}

							if (stateResponse.work_log_revs != null) {
								for (Map.Entry<String, Integer> workLogRevEntry : stateResponse.work_log_revs.entrySet()) {
									workLogRevs.put(workLogRevEntry.getKey(), workLogRevEntry.getValue());
								}
							}

							// Each full assignment in the response goes through a controller,
							// created from its file if none exists, with preserveRevs true so its
							// revisions end one above the local copy's.
							for (Map.Entry<String, Assignment> assignmentEntry : stateResponse.assignments.entrySet()) {
								if (!assignmentSubjectControllerMap.containsKey(assignmentEntry.getKey())) {
									assignmentSubjectControllerMap.put(assignmentEntry.getKey(), new AssignmentSubjectController(assignmentEntry.getKey()));
								}
								assignmentSubjectControllerMap.get(assignmentEntry.getKey()).updateAssignment(assignmentEntry.getValue(), true);
							}

							if (stateResponse.work_logs != null) {
								for (Map.Entry<String, WorkLog> workLogEntry : stateResponse.work_logs.entrySet()) {
									if (!workLogSubjectControllerMap.containsKey(workLogEntry.getKey())) {
										workLogSubjectControllerMap.put(workLogEntry.getKey(), new WorkLogSubjectController(workLogEntry.getKey()));
									}
									workLogSubjectControllerMap.get(workLogEntry.getKey()).updateWorkLog(workLogEntry.getValue(), true);
								}
							}

							if (stateResponse.assignment_recipient_list != null) {
								writeJsonFile(assignmentRecipientListFile, stateResponse.assignment_recipient_list);
								assignmentRecipientListSubject.onNext(stateResponse.assignment_recipient_list);
							}

							if (stateResponse.assignment_documents_map != null) {
								writeJsonFile(assignmentDocumentsMapFile, stateResponse.assignment_documents_map);
								assignmentDocumentsMapSubject.onNext(stateResponse.assignment_documents_map);
							}

							// The file is written before the default contacts are added, so the
							// file keeps the backend's contact lists while subscribers get a
							// default contact at index 0 with id 0 and email "" when none is
							// given. Lists loaded from the file at startup therefore lack that
							// contact until the next customer list arrives.
							if (stateResponse.customer_list != null) {
								writeJsonFile(customerListFile, stateResponse.customer_list);
								for (Customer customer : stateResponse.customer_list) {
									// Add default contact to contacts on the client side (not backend!)

									if (customer.default_contact_name != null && customer.default_contact_name.length() > 0) {
										customer.contacts.add(0, new Contact(0, customer.default_contact_name, customer.default_contact_email != null ? customer.default_contact_email : ""));
									}
								}

								customerListSubject.onNext(stateResponse.customer_list);
							}

							if (stateResponse.autocomplete_values_map != null) {
								writeJsonFile(autocompleteValuesMapFile, stateResponse.autocomplete_values_map);
								autocompleteValuesMapSubject.onNext(stateResponse.autocomplete_values_map);
							}

							if (stateResponse.waste_disposal_lists != null) {
								writeJsonFile(wasteDisposalListsFile, stateResponse.waste_disposal_lists);
								wasteDisposalListsSubject.onNext(stateResponse.waste_disposal_lists);
							}

							if (stateResponse.tank_agreement_list != null) {
								tankAgreementList = stateResponse.tank_agreement_list;

								writeJsonFile(tankAgreementListFile, stateResponse.tank_agreement_list);
								tankAgreementListSubject.onNext(stateResponse.tank_agreement_list);
							}

							if (stateResponse.checklist_list != null) {
								checklistList = stateResponse.checklist_list;

								writeJsonFile(checklistListFile, stateResponse.checklist_list);
								checklistListSubject.onNext(stateResponse.checklist_list);
							}

							if (stateResponse.guarantee_certificate_list != null) {
								guaranteeCertificateList = stateResponse.guarantee_certificate_list;

								writeJsonFile(guaranteeCertificateListFile, stateResponse.guarantee_certificate_list);
								guaranteeCertificateListSubject.onNext(stateResponse.guarantee_certificate_list);
							}

							// When updateUserCapabilities returns true, assignmentListRev goes
							// back to 0, overriding the value just stored, so the next request
							// carries 0 for the assignment list.
							if (stateResponse.user_capabilities != null) {
								if (application.updateUserCapabilities(stateResponse.user_capabilities)) {
									assignmentListRev = 0;
								}
							}

							if (stateResponse.work_log_list != null) {
								workLogList = stateResponse.work_log_list;

								writeJsonFile(workLogListFile, stateResponse.work_log_list);
								workLogListSubject.onNext(stateResponse.work_log_list);
							}

							// Unlike other collections, chat channels are merged into the existing
							// map rather than replacing it; the file, subject and unread count
							// change only when the merge reports a change.
							if (stateResponse.chat_channel_map != null && stateResponse.chat_channel_map.size() > 0) {
								if (ChatChannel.mergeChatChannels(chatChannelMap, stateResponse.chat_channel_map)) {
									writeJsonFile(chatChannelMapFile, chatChannelMap);
									chatChannelMapSubject.onNext(chatChannelMap);
									unreadChatMessageCountSubject.onNext(ChatChannel.countUnreadMessages(chatChannelMap, application.getJtrUserId()));
								}
							}

							if (stateResponse.department_list != null) {
								departmentList = stateResponse.department_list;

								writeJsonFile(departmentListFile, departmentList);
								departmentListSubject.onNext(departmentList);
							}

							if (stateResponse.product_list != null) {
								productList = stateResponse.product_list;

								writeJsonFile(productListFile, productList);
								productListSubject.onNext(productList);
							}

							if (stateResponse.unit_list != null) {
								unitList = stateResponse.unit_list;

								writeJsonFile(unitListFile, unitList);
								unitListSubject.onNext(unitList);
							}

							if (stateResponse.reverse_mutations != null && stateResponse.reverse_mutations.size() > 0) {
								// Only UpdateAssignmentValuesMutation is applied as a reverse mutation
								for (Mutation mutation : stateResponse.reverse_mutations) {
									if (mutation instanceof UpdateAssignmentValuesMutation) {
										String assignmentUuid = ((UpdateAssignmentValuesMutation) mutation).assignmentUuid;
										// A missing controller is created from the assignment's
										// file so the reverse mutation lands in the per-assignment
										// file even when nothing observes it.
										if (!assignmentSubjectControllerMap.containsKey(assignmentUuid)) {
											assignmentSubjectControllerMap.put(assignmentUuid, new AssignmentSubjectController(assignmentUuid));
										}
										assignmentSubjectControllerMap.get(assignmentUuid).updateAssignment((Mutation.AssignmentApplicable) mutation);
									}
								}
							}

							// Success ends the batch: the in-flight list and its file are emptied,
							// and the count drops to what was queued during the request.
							syncingMutations = new ArrayList<>();
							writeJsonFile(syncingMutationsFile, syncingMutations);
							pendingMutationCountSubject.onNext(pendingMutations.size());
						}
						Log.d("ModelSyncManager", "Synced mutations");
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						synchronized (ModelSyncManager.this) {
							lastSyncError = true;
							// The batch goes back in front of anything queued meanwhile: in-flight
							// [A, B] with pending [C] becomes [A, B, C], so order is kept on
							// retry.
							pendingMutations.addAll(0, syncingMutations);
							syncingMutations = new ArrayList<>();
							writeJsonFile(pendingMutationsFile, pendingMutations);
							writeJsonFile(syncingMutationsFile, syncingMutations);
							tempLastSyncError = true;
							tempLastSyncErrorBackend = throwable instanceof HttpException ? ((HttpException)throwable).code() >= 500 : false;
						}
						// Only status 401 asks the application for a new login; every failure is
						// still recorded and reported below.
						if (throwable instanceof HttpException) {
							if (((HttpException)throwable).code() == 401) {
								// unauthorized
								application.triggerLoginRequired();
							}
						}
						Log.d("ModelSyncManager", "Failed to update state", throwable);
						application.attemptPostExceptionToBackend(throwable, null);
					}
				});
			}
		}
		catch (Throwable t) {
			// Catches anything thrown by the steps above; the temp flags keep whatever values they
			// had, and the finally block still publishes them.
			if (t instanceof InterruptedException) {
				Log.e("ModelSyncManager", "Interrupted while syncing model - logging exception to backend", t);
			}
			else {
				Log.e("ModelSyncManager", "Failed to sync model - logging exception to backend", t);
			}
			application.attemptPostExceptionToBackend(t, null);
		}
		finally {
			synchronized (ModelSyncManager.this) {
				// Publishes this pass's outcome: lastSyncError takes the temp value, which is true
				// after any failure handler ran and false otherwise.
				currentlySynchronizingSubject.onNext(new SyncStatus(currentlySynchronizing = false, lastSyncError = tempLastSyncError, lastSyncErrorBackend = tempLastSyncErrorBackend));
			}
		}
	}

	private final Random random = new Random();

	/**
	 * Builds a string of charCount characters, each drawn uniformly from abc using the shared
	 * Random; charCount 0 gives "".
	 */
	private String createRandomString(String abc, int charCount) {
		StringBuilder sb = new StringBuilder(charCount);
		for (int i = 0; i < charCount; i++) {
			sb.append(abc.charAt(random.nextInt(abc.length())));
		}
		return sb.toString();
	}

	/**
	 * Returns "#" followed by the user's initials and four random digits, e.g. initials "AB" give
	 * something like "#AB0427". With no initials, three random capital letters take their place,
	 * e.g. "#QXZ5810".
	 */
	private String createDisplayId() {
		String userInitials = application.getUserInitials();
		if (userInitials == null || userInitials.length() == 0) {
			userInitials = createRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 3);
		}
		return "#" + userInitials + createRandomString("0123456789", 4);
	}

	/**
	 * Creates a draft both as a list entry and as a full assignment, with a new random uuid, draft
	 * status and the current time in seconds. The full copy gets its controller, file and subject
	 * immediately; the list entry arrives through CreateAssignmentMutation. Returns the new uuid.
	 */
	public String createAssignmentDraft(LightweightAssignment.Type assignmentType) {
		String assignmentUuid = UUID.randomUUID().toString();

		// Create new assignment
		LightweightAssignment assignment = new LightweightAssignment();
		Assignment assignmentModel = new Assignment();

		assignmentModel.type = assignment.type = assignmentType;

		assignmentModel.operator = assignment.operator = application.getUserName();
		assignmentModel.user_id = assignment.user_id = application.getJtrUserId();
		assignmentModel.display_id = assignment.display_id = createDisplayId();

		assignmentModel.uuid = assignment.uuid = assignmentUuid;
		assignmentModel.status = assignment.status = LightweightAssignment.Status.draft;
		assignmentModel.date = assignment.date = System.currentTimeMillis() / 1000;
		assignmentModel.reference = "";
		assignmentModel.customer = "";
		assignmentModel.contact = "";
		assignmentModel.email = "";
		assignmentModel.po_number = "";

		assignmentModel.recipients = new ArrayList<>();
		// Waste disposal drafts start with no recipients; every other type gets each cached
		// recipient for its type that is marked initially_checked.
		if (assignmentType != LightweightAssignment.Type.waste_disposal) {
			for (AssignmentRecipient recipient : assignmentRecipientListSubject.getValue()) {
				if (recipient.assignment_type == assignmentType && recipient.initially_checked) {
					assignmentModel.recipients.add(new Recipient(recipient.email, recipient.label, true));
				}
			}
		}

		synchronized (this) {
			// The controller is registered before the mutations, so mutations for this uuid find
			// the full assignment in assignmentSubjectControllerMap.
			assignmentSubjectControllerMap.put(assignmentModel.uuid, new AssignmentSubjectController(assignmentModel));
		}

		applyMutation(new CreateAssignmentMutation(assignment));

		// The part mutation is submitted after CreateAssignmentMutation on the same single-thread
		// scheduler, so it is applied and queued after the create.
		if (assignmentType == LightweightAssignment.Type.waste_disposal) {
			String partUuid = UUID.randomUUID().toString();

			Map<String, Object> partValues = new HashMap<>();
			partValues.put("type", AssignmentPart.Type.waste_disposal);
			partValues.put("uuid", partUuid);
			partValues.put("title", "Deponering");

			Map<String, Object> partsMap = new HashMap<>();
			partsMap.put(partUuid, partValues);

			application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));
		}

		return assignment.uuid;
	}

	/**
	 * Creates a tank report draft for one tank under an agreement, like createAssignmentDraft, and
	 * then adds one tank report part filled from the tank, the agreement and a matching checklist.
	 * Returns the new uuid.
	 */
	public String createTankReportAssignmentDraft(TankAgreement agreement, TankAgreement.Tank tank) {
		LightweightAssignment.Type assignmentType = LightweightAssignment.Type.tank_report;
		String assignmentUuid = UUID.randomUUID().toString();

		// Create new assignment
		LightweightAssignment assignment = new LightweightAssignment();
		Assignment assignmentModel = new Assignment();

		assignmentModel.type = assignment.type = assignmentType;

		assignmentModel.operator = assignment.operator = application.getUserName();
		assignmentModel.user_id = assignment.user_id = application.getJtrUserId();
		assignmentModel.display_id = assignment.display_id = createDisplayId();

		assignmentModel.uuid = assignment.uuid = assignmentUuid;
		assignmentModel.status = assignment.status = LightweightAssignment.Status.draft;
		assignmentModel.date = assignment.date = System.currentTimeMillis() / 1000;

		assignmentModel.address1 = assignment.address1 = tank.address;
		assignmentModel.address2 = assignment.address2 = "";
		assignmentModel.customer = agreement.customer_name;
		// Each contact field takes the tank's value when it is non-null and non-empty and falls
		// back to the agreement's otherwise.
		assignmentModel.contact = tank.contact != null && tank.contact.length() > 0 ? tank.contact : agreement.contact;
		assignmentModel.email = tank.email != null && tank.email.length() > 0 ? tank.email : agreement.email;
		assignmentModel.phone = tank.phone != null && tank.phone.length() > 0 ? tank.phone : agreement.phone;
		assignmentModel.po_number = tank.po_number != null && tank.po_number.length() > 0 ? tank.po_number : agreement.po_number;
		assignmentModel.description = tank.description;

		assignmentModel.recipients = new ArrayList<>();

		// Joins the tank's and the agreement's extra recipients with a comma, skipping empty ones:
		// tank "t1" and agreement "a1" give "t1,a1"; an empty tank value with agreement "a1" gives
		// "a1"; tank "t1" with a null agreement value gives "t1". When both are empty the field is
		// not set.
		if ((tank.extra_recipients != null && tank.extra_recipients.length() > 0) ||
			(agreement.extra_recipients != null && agreement.extra_recipients.length() > 0)) {
			String extra_recipients = tank.extra_recipients != null ? tank.extra_recipients : "";
			if (agreement.extra_recipients != null && agreement.extra_recipients.length() > 0) {
				if (extra_recipients.length() > 0) {
					extra_recipients += ",";
				}
				extra_recipients += agreement.extra_recipients;
			}
			assignmentModel.extra_recipients = extra_recipients;
		}

		for (AssignmentRecipient recipient : assignmentRecipientListSubject.getValue()) {
			if (recipient.assignment_type == assignmentType && recipient.initially_checked) {
				assignmentModel.recipients.add(new Recipient(recipient.email, recipient.label, true));
			}
		}

		synchronized (this) {
			assignmentSubjectControllerMap.put(assignmentModel.uuid, new AssignmentSubjectController(assignmentModel));
		}

		applyMutation(new CreateAssignmentMutation(assignment));

		String partUuid = UUID.randomUUID().toString();

		Map<String, Object> partValues = new HashMap<>();
		partValues.put("type", AssignmentPart.Type.tank_report);
		partValues.put("uuid", partUuid);
		partValues.put("title", tank.name);

		partValues.put("tank_code", tank.code);
		partValues.put("tank_type", tank.type);

		// Uses the first cached checklist that lists "tank_report" among its assignment types and
		// whose slug equals the tank type; if none matches, the part has no checklist values.
		List<Checklist> checklists = checklistListSubject.getValue();
		if (checklists != null) {
			for (Checklist checklist : checklists) {
				if (checklist.assignment_types != null && Arrays.asList(checklist.assignment_types).contains("tank_report")) {
					if (checklist.slug.equals(tank.type)) {
						partValues.put("checklist_id", checklist.id);
						partValues.put("checklist_description", checklist.name);

						Map<String, WasteDisposalsContainingAssignmentPart.Field> fields = new LinkedHashMap<>();

						// Fields keep checklist order in the LinkedHashMap, and when two fields
						// share a key only the first one is kept.
						for (ChecklistField checklistField : checklist.fields) {
							String key = checklistField.key;
							if (!fields.containsKey(key)) {
								fields.put(key, new WasteDisposalsContainingAssignmentPart.Field(checklistField));
							}
						}

						partValues.put("checklist_fields", fields);

						break;
					}
				}
			}
		}

		partValues.put("tank_id", tank.id);
		partValues.put("tank_lat", tank.lat);
		partValues.put("tank_lon", tank.lon);
		partValues.put("tank_volume", tank.volume);
		partValues.put("tank_phone", tank.phone);

		partValues.put("norkart_facility_id", tank.norkart_facility_id);
		partValues.put("norkart_facility_name", tank.norkart_facility_name);
		partValues.put("norkart_fdv_area", tank.norkart_fdv_area);
		partValues.put("norkart_fdv_subarea", tank.norkart_fdv_subarea);
		partValues.put("norkart_local_id", tank.norkart_local_id);
		partValues.put("norkart_lat", tank.norkart_lat);
		partValues.put("norkart_lon", tank.norkart_lon);
		partValues.put("norkart_type", tank.norkart_type);
		partValues.put("norkart_owner", tank.norkart_owner);
		partValues.put("norkart_usage", tank.norkart_usage);

		partValues.put("agreement_id", agreement.id);
		partValues.put("agreement_customer_id", agreement.customer_id);
		partValues.put("agreement_name", agreement.name);
		partValues.put("agreement_description", agreement.description);
		partValues.put("agreement_active_from", agreement.active_from);
		partValues.put("agreement_active_to", agreement.active_to);
		partValues.put("agreement_phone", agreement.phone);

		Map<String, Object> partsMap = new HashMap<>();
		partsMap.put(partUuid, partValues);

		// The header fields set on assignmentModel are repeated in this mutation, so they are
		// queued for the backend alongside the new part and not only in the locally written file.
		Map<String, Object> updateValues = new HashMap<>();
		updateValues.put("parts", partsMap);

		updateValues.put("address1", assignmentModel.address1);
		updateValues.put("address2", assignmentModel.address2);
		updateValues.put("customer", assignmentModel.customer);
		updateValues.put("contact", assignmentModel.contact);
		updateValues.put("email", assignmentModel.email);
		updateValues.put("po_number", assignmentModel.po_number);
		updateValues.put("description", assignmentModel.description);

		application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, updateValues));

		return assignment.uuid;
	}

	/**
	 * Queues uploads for an annotated work log image and records it on the work log. Picasso's
	 * cached copies of the annotated image and thumbnail are invalidated first, so views reload
	 * the new files. Each file is queued only if it exists, the original only when
	 * addOriginalAsImage is set; then one mutation adds the image under "images", keyed by its
	 * uuid.
	 */
	public void applyWorkLogImageUploadFromImageAnnotated(ImageAnnotated image, boolean addOriginalAsImage) {
		String workLogUuid = application.getWorkLogUuidFromFilename(image.imageOriginalFilename);

		File fileLocationForImages = application.getFileLocationForImages();

		File fileAnnotated = image.getImageAnnotatedFile(fileLocationForImages);
		Picasso.get().invalidate(fileAnnotated);

		File fileThumbnail = image.getImageAnnotatedThumbnailFile(fileLocationForImages);
		Picasso.get().invalidate(fileThumbnail);

		if (addOriginalAsImage) {
			File fileOriginal = image.getImageOriginalFile(fileLocationForImages);
			if (fileOriginal.isFile()) {
				applyImageUpload(new FileUpload(image.imageOriginalFilename, image.imageOriginalFileSha1));
			}
		}
		if (image.getImageAnnotatedFile(fileLocationForImages).isFile()) {
			applyImageUpload(new FileUpload(image.getImageAnnotatedFilename(), image.imageAnnotatedFileSha1));
		}
		if (image.getImageAnnotatedThumbnailFile(fileLocationForImages).isFile()) {
			applyImageUpload(new FileUpload(image.getImageAnnotatedThumbnailFilename(), image.imageAnnotatedThumbnailFileSha1));
		}

		Map<String, Object> deltaUpdateValues = new HashMap<>();
		deltaUpdateValues.put(image.uuid, image);

		applyMutation(new UpdateWorkLogValuesMutation(workLogUuid, "images", deltaUpdateValues));
	}

	/**
	 * Same uploads as the work log version, but the image is recorded on an assignment. The uuids
	 * parsed from the original file name choose the nesting: with a part and an observation the
	 * update is parts, part uuid, observations, observation uuid, images; with a part only, parts,
	 * part uuid, images; with neither, the assignment's own images.
	 */
	public void applyAssignmentImageUploadFromImageAnnotated(ImageAnnotated image, boolean addOriginalAsImage) {
		String assignmentUuid = application.getAssignmentUuidFromFilename(image.imageOriginalFilename);
		String partUuid = application.getAssignmentPartUuidFromFilename(image.imageOriginalFilename);
		String observationUuid = application.getObservationUuidFromFilename(image.imageOriginalFilename);

		File fileLocationForImages = application.getFileLocationForImages();

		File fileAnnotated = image.getImageAnnotatedFile(fileLocationForImages);
		Picasso.get().invalidate(fileAnnotated);

		File fileThumbnail = image.getImageAnnotatedThumbnailFile(fileLocationForImages);
		Picasso.get().invalidate(fileThumbnail);

		if (addOriginalAsImage) {
			File fileOriginal = image.getImageOriginalFile(fileLocationForImages);
			if (fileOriginal.isFile()) {
				applyImageUpload(new FileUpload(image.imageOriginalFilename, image.imageOriginalFileSha1));
			}
		}
		if (image.getImageAnnotatedFile(fileLocationForImages).isFile()) {
			applyImageUpload(new FileUpload(image.getImageAnnotatedFilename(), image.imageAnnotatedFileSha1));
		}
		if (image.getImageAnnotatedThumbnailFile(fileLocationForImages).isFile()) {
			applyImageUpload(new FileUpload(image.getImageAnnotatedThumbnailFilename(), image.imageAnnotatedThumbnailFileSha1));
		}

		Map<String, Object> deltaUpdateValues = new HashMap<>();
		deltaUpdateValues.put(image.uuid, image);

		if (partUuid != null) {
			Map<String, Object> partValues = new HashMap<>();
			if (observationUuid != null) {
				Map<String, Object> observationValues = new HashMap<>();
				observationValues.put("images", deltaUpdateValues);
				Map<String, Object> observationMap = new HashMap<>();
				observationMap.put(observationUuid, observationValues);
				partValues.put("observations", observationMap);
			}
			else {
				partValues.put("images", deltaUpdateValues);
			}
			Map<String, Object> partsMap = new HashMap<>();
			partsMap.put(partUuid, partValues);
			applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));
		}
		else {
			applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "images", deltaUpdateValues));
		}
	}

	/**
	 * Routes on the original file name: a name that yields a work log uuid goes to the work log
	 * path, every other name to the assignment path.
	 */
	public void applyImageUploadFromImageAnnotated(ImageAnnotated image, boolean addOriginalAsImage) {
		String workLogUuid = application.getWorkLogUuidFromFilename(image.imageOriginalFilename);

		if (workLogUuid != null) {
			applyWorkLogImageUploadFromImageAnnotated(image, addOriginalAsImage);
		}
		else {
			applyAssignmentImageUploadFromImageAnnotated(image, addOriginalAsImage);
		}
	}

	/**
	 * Queues the attachment's original file if it exists, then records the attachment under the
	 * part's attachments when the file name yields a part uuid, or under the assignment's
	 * attachments otherwise.
	 */
	public void applyAttachmentUploadFromAttachment(Attachment attachment) {
		String assignmentUuid = application.getAssignmentUuidFromFilename(attachment.attachmentOriginalFilename);
		String partUuid = application.getAssignmentPartUuidFromFilename(attachment.attachmentOriginalFilename);

		File fileLocationForAttachments = application.getFileLocationForAttachments();

		File fileOriginal = attachment.getAttachmentOriginalFile(fileLocationForAttachments);
		if (fileOriginal.isFile()) {
			applyAttachmentUpload(new FileUpload(attachment.attachmentOriginalFilename, attachment.attachmentOriginalFileSha1));
		}

		Map<String, Object> deltaUpdateValues = new HashMap<>();
		deltaUpdateValues.put(attachment.uuid, attachment);

		if (partUuid != null) {
			Map<String, Object> partValues = new HashMap<>();
			partValues.put("attachments", deltaUpdateValues);
			Map<String, Object> partsMap = new HashMap<>();
			partsMap.put(partUuid, partValues);
			applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "parts", partsMap));
		}
		else {
			applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, "attachments", deltaUpdateValues));
		}
	}

	/**
	 * Deletes an image through a mutation, choosing the work log or assignment form from the
	 * original file name just as applyImageUploadFromImageAnnotated does; the assignment form
	 * passes part and observation uuids, which may be null.
	 */
	public void applyImageDeleteFromImageBrowser(ImageAnnotated image) {
		String workLogUuid = application.getWorkLogUuidFromFilename(image.imageOriginalFilename);

		if (workLogUuid != null) {
			applyMutation(new DeleteWorkLogImageMutation(image.uuid, workLogUuid));
		}
		else {
			String assignmentUuid = application.getAssignmentUuidFromFilename(image.imageOriginalFilename);
			String partUuid = application.getAssignmentPartUuidFromFilename(image.imageOriginalFilename);
			String observationUuid = application.getObservationUuidFromFilename(image.imageOriginalFilename);

			applyMutation(new DeleteImageMutation(image.uuid, assignmentUuid, partUuid, observationUuid));
		}
	}

	/**
	 * Deletes an attachment through a mutation carrying the assignment and part uuids parsed from
	 * its original file name; the part uuid may be null.
	 */
	public void applyAttachmentDeleteFromAttachmentBrowser(Attachment attachment) {
		String assignmentUuid = application.getAssignmentUuidFromFilename(attachment.attachmentOriginalFilename);
		String partUuid = application.getAssignmentPartUuidFromFilename(attachment.attachmentOriginalFilename);

		applyMutation(new DeleteAttachmentMutation(attachment.uuid, assignmentUuid, partUuid));
	}
}
