/*
 * Boots the app's shared services when the process starts and holds the signed-in session for the
 * rest of the app. onCreate restores user, tenant, capability and push-token state from one
 * SharedPreferences file. It then builds Gson, an OkHttp client whose interceptor adds credential,
 * location and push-token headers, the Retrofit Api, and a Picasso handler that checks local
 * images against a SHA-1 digest. Last it checks the stored token against the backend. Login,
 * tenant choice, capability updates and logout change the same fields and preferences, and send
 * the new values through BehaviorSubjects that screens observe. Uncaught exceptions and RxJava
 * errors are posted to the backend before the previous default handler gets them, and helper
 * methods lay out and parse the per-assignment file tree under the external files directory.
 */
package no.melmeren.apps.jtr.oppdrag;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.melmeren.apps.jtr.oppdrag.comm.Api;
import no.melmeren.apps.jtr.oppdrag.comm.ErrorReport;
import no.melmeren.apps.jtr.oppdrag.comm.LoginState;
import no.melmeren.apps.jtr.oppdrag.comm.UserCapabilitiesResponse;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Tenant;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.Mutation;
import no.melmeren.apps.jtr.oppdrag.util.AndroidEnvironmentUtil;
import no.melmeren.apps.jtr.oppdrag.util.BitmapUtil;
import no.melmeren.apps.jtr.oppdrag.util.BooleanDeserializer;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;
import no.melmeren.apps.jtr.oppdrag.util.LocationTrackingService;
import no.melmeren.apps.jtr.oppdrag.util.TextTranslator;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implementing UncaughtExceptionHandler lets onCreate install this instance as the process-wide
 * default handler and chain to the handler it replaces.
 */
public class JtrApplication extends MultiDexApplication implements Thread.UncaughtExceptionHandler {

    // Application-controlled constants
    public static final String MODULE_CHAT = "chat";
    /**
     * These keys are checked by hasModule against the module set that updateUserCapabilities
     * stores from backend responses.
     */
    public static final String MODULE_USER_STATUS = "user_status";
    public static final String MODULE_WORK_LOGS = "work_logs";
    public static final String MODULE_NORKART_INTEGRATION = "norkart_integration";

    // HTTP headers
    public static final String HTTP_HEADER_ACCESS_TOKEN = "X-ZAPIT-Token";
    /**
     * createCommonHttpInterceptor sets the token, tenant and device headers on every request only
     * while accessToken is non-null, and getAuthHeaders returns the same three for requests built
     * outside Retrofit.
     */
    public static final String HTTP_HEADER_TENANT_ID = "X-ZAPIT-TenantID";
    public static final String HTTP_HEADER_DEVICE_ID = "X-ZAPIT-Device";
    public static final String HTTP_HEADER_PUSH_TOKEN = "X-ZAPIT-PushToken";
    /**
     * Value format is "latitude|longitude|accuracy|seconds", built by
     * getLocationHeaderStringAndResetLastLocation, e.g. a fix at 59.9, 10.7 with accuracy 12.0 and
     * time 12345 ms gives "59.9|10.7|12.0|12".
     */
    public static final String HTTP_HEADER_LOCATION = "X-ZAPIT-Location";

    // Preference name, only one
    private static final String PREFS_NAME = "prefs";

    // Preference keys, generally do not change these, it will invalidate caches for existing users
    private static final String PREF_AUTH_USER_CAN_INSPECTION = "auth_user_can_inspection";
    private static final String PREF_AUTH_USER_CAN_POST_RENEWAL = "auth_user_can_post_renewal";
    private static final String PREF_AUTH_USER_CAN_FLUSHING = "auth_user_can_flushing";
    private static final String PREF_AUTH_USER_CAN_PUMPING = "auth_user_can_pumping";
    private static final String PREF_AUTH_USER_CAN_TANK_REPORT = "auth_user_can_tank_report";
    private static final String PREF_AUTH_USER_ADMIN = "auth_user_admin";
    private static final String PREF_AUTH_USER_NAME = "auth_user_name";
    private static final String PREF_AUTH_USER_EMAIL = "auth_user_email";
    private static final String PREF_AUTH_USER_ID = "auth_user_id";
    private static final String PREF_AUTH_TENANT_ID = "auth_tenant_id";
    private static final String PREF_AUTH_USER_INITIALS = "auth_user_initials";
    private static final String PREF_AUTH_ACCESS_TOKEN = "auth_access_token";
    private static final String PREF_AUTH_USER_IS_ONLINE = "auth_user_is_online";
    private static final String PREF_AUTH_TENANT_MODULES = "auth_tenant_modules";
    /**
     * Stored as a string set of "key=value" entries, because SharedPreferences has no map type,
     * and decoded again by stringSetToMap.
     */
    private static final String PREF_AUTH_TENANT_CONFIGURATION = "auth_configuration";
    /**
     * Written once in onCreate when absent and never removed by clearSessionData, so the id
     * survives logout but not a wipe of app data.
     */
    private static final String PREF_DEVICE_ID = "device_id";
    /**
     * The push-token pair drives the interceptor's resend rule: PREF_PUSH_TOKEN holds the latest
     * token from updatePushToken, PREF_PUSH_TOKEN_OLD the one the backend last accepted with a
     * 200.
     */
    private static final String PREF_PUSH_TOKEN = "push_token";
    private static final String PREF_PUSH_TOKEN_OLD = "push_token_old";

    // URI regex to parse scanned QR codes
    public static final Pattern QR_CODE_PATTERN = Pattern.compile(
            "^https://admin.vendor-one.example/admin/tank/([0-9A-Z]{5,7})$"
    );

    // URI regex to parse scanned JTR QR codes
    public static final Pattern QR_CODE_JTR_PATTERN = Pattern.compile(
            "^https://assignments.vendor-two.example/admin/tank/([0-9A-Z]{5,7})$"
    );

    // Regexes to detect observation related files
    public static final Pattern OBSERVATION_UUID_FROM_FILENAME_PATTERN = Pattern.compile(
            "/observation_([a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-(8|9|a|b)[a-f0-9]{3}-[a-f0-9]{12})/"
    );
    /**
     * Both slashes must be present, so find() only matches a part_ directory in the middle of a
     * path. The groups are the full lowercase version-4 UUID in group 1 and the variant character
     * in group 2.
     */
    public static final Pattern ASSIGNMENT_PART_UUID_FROM_FILENAME_PATTERN = Pattern.compile(
            "/part_([a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-(8|9|a|b)[a-f0-9]{3}-[a-f0-9]{12})/"
    );
    /**
     * Anchored with ^, so this matches only a path that begins with assignment_, meaning a path
     * relative to the images or attachments directory, not an absolute one. For example
     * "assignment_<uuid>/part_<uuid>/x.jpg" yields the assignment UUID.
     */
    public static final Pattern ASSIGNMENT_UUID_FROM_FILENAME_PATTERN = Pattern.compile(
            "^assignment_([a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-(8|9|a|b)[a-f0-9]{3}-[a-f0-9]{12})/"
    );
    // Work log images also live in the "images" directory
    public static final Pattern WORK_LOG_UUID_FROM_FILENAME_PATTERN = Pattern.compile(
            "^work_log_([a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-(8|9|a|b)[a-f0-9]{3}-[a-f0-9]{12})/"
    );

    // Video related stuff has suffixes added to filenames
    public static final Pattern VIDEO_META_UPLOADED_PATTERN = Pattern.compile("^(.+)_uploaded$");
    /**
     * Strips one marker suffix: "clip_added" gives group 1 "clip", and a name without the suffix
     * does not match.
     */
    public static final Pattern VIDEO_META_ADDED_PATTERN = Pattern.compile("^(.+)_added$");
    /**
     * The greedy first group backtracks to the last "_assignment_" or "_workLog_" before a
     * trailing UUID. For "clip_assignment_<uuid>" the groups are "clip", "assignment", the UUID,
     * and the UUID's variant character.
     */
    public static final Pattern VIDEO_META_OBJECT_UUID_PATTERN = Pattern.compile(
            "^(.+)_(assignment|workLog)_([a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-(8|9|a|b)[a-f0-9]{3}-[a-f0-9]{12})$"
    );

    /** --------------------------
     * Members
     * ---------------------------
     */
    // Stored in class memory
    private String userName;
    private String userEmail;
    private String userInitials;
    /**
     * Zero means no user, which is the default on a fresh install and the value clearSessionData
     * resets to.
     */
    private int userId;
    /**
     * Zero means no tenant chosen. login stores 0 when the user has several tenants, and the
     * interceptor still sends it as "0".
     */
    private int tenantId;
    private String deviceId;
    /**
     * A null token marks the logged-out state. onCreate derives userIsLoggedIn from it, and the
     * interceptor adds credential headers only when it is set.
     */
    private String accessToken;
    /**
     * Can be false while accessToken is still set, because triggerLoginRequired flips only this
     * flag. updateLocationLogging reads this flag, not the token.
     */
    private boolean userIsLoggedIn = false;
    private Tenant tenant;
    /**
     * Replaced by login and attemptGetTenants, emptied on a 401. setTenantId searches this list to
     * find the chosen tenant.
     */
    private List<Tenant> tenants = Collections.emptyList();

    /**
     * All four are created once in onCreate and shared by every caller through the getters at the
     * end of the class.
     */
    private ModelSyncManager modelSyncManager;
    private Api api;
    private OkHttpClient httpClient;
    private Gson gson;

    private Locale locale = Locale.ENGLISH;
    /**
     * Root of every file helper below, and the directory that deleteLocalFiles empties on logout
     * and on tenant reset.
     */
    private File fileLocation;
    private boolean userAdmin, userCanInspection;
    private boolean userIsOnline = false, userCanPostRenewal, userCanFlushing, userCanPumping, userCanTankReport;
    /**
     * Both are replaced with new objects on change instead of being mutated, so sets and maps
     * already emitted to observers stay unchanged.
     */
    private Set<String> tenantModules;
    private Map<String, String> tenantConfiguration;

    // On memory for every app session
    private boolean displayedNewAppVersionDialog = false;
    /**
     * Set by setLatestAppVersionCode and read when the upgrade dialog builds its download button.
     */
    private String appDownloadUrl;

    private String pushToken;       // This will be the token we get from Firebase before setting the prefs
    private String pushTokenOld;    // This will be "saved" only after successful HTTP request

    /**
     * Each subject replays its latest value to new subscribers, so a screen that subscribes late
     * still gets the current state at once.
     */
    private BehaviorSubject<LoginState> loginStateObservable;   // initialize in application
    private BehaviorSubject<List<Tenant>> tenantsObservable;    // initialize in application
    private BehaviorSubject<Boolean> upgradeRequiredObservable; // initialize in application
    private BehaviorSubject<Boolean> userIsOnlineObservable;    // initialize in application
    private BehaviorSubject<Set<String>> tenantModulesObservable;  // initialize in application
    private BehaviorSubject<Map<String, String>> tenantConfigurationObservable;  // initialize in application

    /**
     * Written by setLastLocation and read-and-cleared by
     * getLocationHeaderStringAndResetLastLocation, both synchronized on this instance, so each fix
     * goes out with at most one request.
     */
    private Location lastLocation = null;
    private TextTranslator translator = null;

    /**
     * Captured before this instance replaces it, so uncaughtException can still pass exceptions on
     * to the platform's handling.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;

    /**
     * The order of steps matters. Preferences are read before the subjects are created with their
     * values, Gson exists before the translator and Retrofit use it, api exists before the Picasso
     * handler calls it, and the session check runs last so its results land in subjects that
     * already exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Report uncaught exceptions to the backend before passing them on to the default handler
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // From here on, any thread's uncaught exception goes through uncaughtException on this
        // instance.
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Installed before any Api call so that RxJava errors with no consumer, such as those from
        // subscribe calls without an error callback, reach this handler.
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException) {
                // Merely log undeliverable exceptions
                Log.e("JtrApplication", "Undeliverable exception", throwable);
            } else {
                // Forward all others to current thread's uncaught exception handler
                 uncaughtException(Thread.currentThread(), throwable);
            }
        });

        FirebaseApp.initializeApp(this);

        FirebaseFirestore.getInstance().setFirestoreSettings(
                new FirebaseFirestoreSettings.Builder().build()
        );

        // Restore session state from preferences
        userName = getPrefs().getString(PREF_AUTH_USER_NAME, "");
        userEmail = getPrefs().getString(PREF_AUTH_USER_EMAIL, "");
        // Zero defaults match the "no user" and "no tenant" meaning used everywhere else.
        userId = getPrefs().getInt(PREF_AUTH_USER_ID, 0);
        tenantId = getPrefs().getInt(PREF_AUTH_TENANT_ID, 0);
        userInitials = getPrefs().getString(PREF_AUTH_USER_INITIALS, "");
        // Null is the default here, unlike the empty strings above, because userIsLoggedIn below
        // is derived from a null check.
        accessToken = getPrefs().getString(PREF_AUTH_ACCESS_TOKEN, null);
        pushToken = getPrefs().getString(PREF_PUSH_TOKEN, "");
        // Both default to "", which compare equal, so no push-token header is sent until
        // updatePushToken stores a different token.
        pushTokenOld = getPrefs().getString(PREF_PUSH_TOKEN_OLD, "");

        userAdmin = getPrefs().getBoolean(PREF_AUTH_USER_ADMIN, false);
        userCanInspection = getPrefs().getBoolean(PREF_AUTH_USER_CAN_INSPECTION, false);
        userCanPostRenewal = getPrefs().getBoolean(PREF_AUTH_USER_CAN_POST_RENEWAL, false);
        userCanFlushing = getPrefs().getBoolean(PREF_AUTH_USER_CAN_FLUSHING, false);
        userCanPumping = getPrefs().getBoolean(PREF_AUTH_USER_CAN_PUMPING, false);
        userCanTankReport = getPrefs().getBoolean(PREF_AUTH_USER_CAN_TANK_REPORT, false);
        userIsOnline = getPrefs().getBoolean(PREF_AUTH_USER_IS_ONLINE, false);

        // The set returned by getStringSet must not be modified, per the SharedPreferences
        // contract; updateUserCapabilities builds a new HashSet instead of changing this one.
        tenantModules = getPrefs().getStringSet(PREF_AUTH_TENANT_MODULES, Collections.emptySet());
        tenantConfiguration = stringSetToMap(getPrefs().getStringSet(PREF_AUTH_TENANT_CONFIGURATION, Collections.emptySet()));

        // Make sure device has a randomly generated id.
        // NOTE: If the user wipes app prefs, this data is lost
        deviceId = getPrefs().getString(PREF_DEVICE_ID, null);
        // Runs only on the first start or after app data was cleared. The UUID is saved at once so
        // every later request sends the same device header.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(PREF_DEVICE_ID, deviceId);
            editor.apply();
        }

        userIsLoggedIn = accessToken != null;

        // The second LoginState argument starts false and becomes true once the backend check in
        // attemptGetTenants succeeds, fails with 401, or is skipped for lack of a token. A non-401
        // failure sends false again.
        loginStateObservable = BehaviorSubject.createDefault(new LoginState(userIsLoggedIn, false, tenantId));
        tenantsObservable = BehaviorSubject.createDefault(tenants);
        upgradeRequiredObservable = BehaviorSubject.createDefault(false);
        userIsOnlineObservable = BehaviorSubject.createDefault(userIsOnline);
        tenantModulesObservable = BehaviorSubject.createDefault(tenantModules);
        tenantConfigurationObservable = BehaviorSubject.createDefault(tenantConfiguration);

        // Prefer Norwegian Bokmål (nb_NO) if it is available
        Locale[] availableLocales = Locale.getAvailableLocales();
        locale = Locale.ENGLISH;
        for (Locale oneAvailableLocale : availableLocales) {
            if ("NO".equals(oneAvailableLocale.getCountry()) && "nb".equals(oneAvailableLocale.getLanguage())) {
                locale = oneAvailableLocale;
            }
        }
        fileLocation = getExternalFilesDir(null);
        // Both boxed and primitive booleans go through BooleanDeserializer. With serializeNulls,
        // null fields are written as explicit JSON nulls in request bodies.
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .registerTypeAdapter(Boolean.class, new BooleanDeserializer())
                .registerTypeAdapter(Boolean.TYPE, new BooleanDeserializer())
                .registerTypeAdapter(ImageAnnotated.ImageAnnotation.class, new ImageAnnotated.ImageAnnotationGsonSerializer())
                .registerTypeAdapter(Mutation.class, new Mutation.MutationTypeAdapter())
                .registerTypeAdapter(AssignmentPart.class, new AssignmentPart.AssignmentPartTypeAdapter())
                .serializeNulls()  // transmits nulls, it does not ignore them!
                .create();


        // Client-side string translator
        Map tempTranslations = null;
        try (InputStreamReader reader = new InputStreamReader(getResources().openRawResource(R.raw.no))) {
            tempTranslations = gson.fromJson(reader, Map.class);
        } catch (Exception ex) {
            Log.e("JtrApplication", "Failed to load translations");
        }

        translator = new TextTranslator(tempTranslations);

        // Initiate http client and API
        httpClient = createApiHttpClient();
        // The call adapter subscribes every Api call on the io scheduler, so the subscribe
        // callbacks in this class run on io threads, not on the main thread.
        api = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(getResources().getString(R.string.app_backend))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(Api.class);

        // Handles image picasso caching and hash checks
        Picasso.setSingletonInstance(new Picasso.Builder(this)
                .addRequestHandler(new RequestHandler() {
                    // Claims only file URIs inside the images directory that carry a "#" suffix.
                    // Other URIs fall through to Picasso's built-in handlers.
                    @Override
                    public boolean canHandleRequest(Request data) {
                        // Local image paths carry the expected SHA-1 digest after a "#"
                        return "file".equals(data.uri.getScheme())
                                && data.uri.getPath().startsWith(getFileLocationForImages().getPath())
                                && data.uri.getPath().contains("#")
                        ;
                    }

                    @Override
                    public Result load(Request request, int networkPolicy) throws IOException {
                        // Splits on the last "#": "/files/images/assignment_A/p.jpg#3f2c" gives
                        // the hash "3f2c" and the image path "/files/images/assignment_A/p.jpg".
                        String localPath = request.uri.getPath();
                        int hashOffset = localPath.lastIndexOf('#');
                        String hash = localPath.substring(hashOffset + 1);
                        String imagePath = localPath.substring(0, hashOffset);

                        // Make sure file exists with correct hash locally, otherwise download
                        File download = new File(imagePath);
                        // The backend copy is fetched when the file is missing or its SHA-1 digest
                        // differs from the hash in the URI. An existing file with a matching
                        // digest is read as is.
                        if (!download.isFile() || !FileUtil.getFileSha1Digest(download).equals(hash)) {
                            int ext = imagePath.lastIndexOf('.');
                            // The extension keeps its dot: "p.jpg" gives ".jpg", and a path
                            // without a dot after index 0 sends an empty extension.
                            String extension = ext > 0 ? imagePath.substring(ext) : "";

                            // Read input stream into file, creating directories as needed
                            ResponseBody responseBody = api.getImage(hash, extension).blockingFirst();
                            File dir = download.getParentFile();
                            // mkdirs also creates missing parents, such as the assignment_ and
                            // part_ levels, for an image that has never been stored locally.
                            if (!dir.isDirectory() && !dir.mkdirs()) {
                                throw new RuntimeException("Failed to mkdirs " + dir);
                            }
                            FileUtil.writeInputStreamToFile(responseBody.byteStream(), download);
                        }

                        // Now we are guaranteed that the file is on the disk with correct hash, get the image
                        Bitmap bitmap = BitmapUtil.getBitmapFromFile(download, 0);
                        return new Result(bitmap, Picasso.LoadedFrom.DISK);
                    }
                })
                .build());

        // Created once with the tenant id restored from preferences. The tenant methods below
        // change tenantId but do not recreate this manager.
        modelSyncManager = new ModelSyncManager(this, tenantId);

        // If user has access token check with backend if it's still valid and active (user & tenant),
        // this can gracefully log out the user.
        if (accessToken != null) {
            // Without a token there is nothing to validate, so observers learn at once that the
            // user is logged out.
            attemptGetTenants();
        } else {
            loginStateObservable.onNext(new LoginState(false, true, tenantId));
        }
    }

    // Validates the stored session against the backend and refreshes tenants and user capabilities,
    // a 401 logs the user out
    private void attemptGetTenants() {
        // The result arrives later on an io thread, after onCreate has returned. Until then
        // observers see the initial LoginState from onCreate.
        api.getTenants().subscribe(tmpTenants -> {
            // select the tenant automatically when there is only one
            if (tenantId == 0 && tmpTenants.size() == 1)
                tenantId = tmpTenants.get(0).id;

            // find the current tenant
            for (Tenant oneTenant : tmpTenants) {
                // If no tenant matches, tenant keeps its previous value, which is null on a fresh
                // start.
                if (oneTenant.id == tenantId) {
                    tenant = oneTenant;
                    break;
                }
            }

            // update user capabilities, including admin status
            if (tenantId != 0) {
                // Refreshes capabilities from the tenant object and writes any changes to
                // preferences through the single-argument overload.
                updateUserCapabilities(new UserCapabilitiesResponse(tenant));
            }

            // update the current user login state and tenants lists
            loginStateObservable.onNext(new LoginState(true ,true, tenantId));
            tenants = tmpTenants;
            tenantsObservable.onNext(tenants);

        }, error -> {
            // session is no longer valid
            if (error instanceof HttpException && ((HttpException) error).code() == 401) {
                loginStateObservable.onNext(new LoginState(false, true, tenantId));
                tenants = Collections.emptyList();
                tenantsObservable.onNext(tenants);

            // other errors (e.g. no network) keep the user logged in
            } else {
                // Timeouts and other failures keep the user logged in but report the check as not
                // completed.
                loginStateObservable.onNext(new LoginState(true, false, tenantId));
            }
        });
    }

    /**
     * Splits each entry at its first "=": "a=b=c" becomes key "a" with value "b=c", and "flag"
     * becomes key "flag" with value "". An empty set gives an empty map.
     */
    private Map<String, String> stringSetToMap(Set<String> entries) {
        Map<String, String> map = new HashMap<>();
        for (String entry : entries) {
            int sep = entry.indexOf('=');
            if (sep >= 0) {
                map.put(entry.substring(0, sep), entry.substring(sep + 1));
            } else { // incomplete mapping is a mapping to an empty value (in this implementation)
                map.put(entry, "");
            }
        }
        return map;
    }

    public void updateLocationLogging() {
        // Tracking needs both a logged-in user and the online flag from the backend. Any other
        // combination stops the service.
        if (userIsLoggedIn && userIsOnline) {
            // From Android O on, a background app must start the service as a foreground service,
            // which must then call startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, LocationTrackingService.class));
            } else {
                startService(new Intent(this, LocationTrackingService.class));
            }
        } else {
            stopService(new Intent(this, LocationTrackingService.class));
        }
    }

    /**
     * Returns null when no fix has arrived since the last request. A successful build clears the
     * fix so it is not sent twice.
     */
    private synchronized String getLocationHeaderStringAndResetLastLocation() {
        if (lastLocation != null) {
            try {
                String s = lastLocation.getLatitude() + "|"
                        + lastLocation.getLongitude() + "|"
                        + lastLocation.getAccuracy() + "|"
                        + lastLocation.getTime() / 1000L;
                lastLocation = null;
                return s;
            } catch (Throwable t) {
                Log.e("JtrApplication", "Error building location header string", t);
                // On failure lastLocation stays set, and reporting blocks this OkHttp thread until
                // the report request finishes.
                attemptPostExceptionToBackend(t, null);
            }
        }
        return null;
    }

    /**
     * Create a temporary image file path in the "tmp" directory. The file itself is deleted,
     * only the unique path is returned.
     */
    public File createTemporaryImageFile() throws IOException {
        // Create an image file name, place it in the temporary dir
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // createTempFile inserts a random part between this prefix and the suffix, e.g.
        // "JPEG_1234_" plus random digits plus ".jpg", which keeps the name unique in tmp.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(fileLocation, "tmp");
        // mkdir creates only tmp itself, so fileLocation must already exist.
        if (!storageDir.isDirectory() && !storageDir.mkdir()) {
            throw new RuntimeException("Failed to mkdir " + storageDir);
        }
        File image = File.createTempFile(
                imageFileName,  // prefix
                ".jpg",         // suffix
                storageDir      // directory
        );
        // The empty file is removed so a camera or writer can create it at this path. Only the
        // unique name is kept.
        image.delete();
        return image;
    }

    /**
     * Removes every entry under fileLocation, including tmp, images, videos, signatures and
     * attachments. clearSessionData and unsetTenantId call it.
     */
    private void deleteLocalFiles() {
        File[] toDelete = fileLocation.listFiles();
        for (File file : toDelete) {
            deleteLocalFileRecursively(file);
        }
    }

    /**
     * Children go first because File.delete fails on a directory that is not empty.
     */
    private void deleteLocalFileRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteLocalFileRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Each location getter creates its directory on demand, so callers can write into the returned
     * path at once.
     */
    public File getFileLocationForVideos() {
        File dir = new File(getFileLocation(), "videos");
        ensureDirectory(dir);
        return dir;
    }

    public File getFileLocationForImages() {
        File dir = new File(getFileLocation(), "images");
        ensureDirectory(dir);
        return dir;
    }

    public File getFileLocationForSignatures() {
        File dir = new File(getFileLocation(), "signatures");
        ensureDirectory(dir);
        return dir;
    }

    public File getFileLocationForAttachments() {
        File dir = new File(getFileLocation(), "attachments");
        ensureDirectory(dir);
        return dir;
    }

    public File getFileLocationForAttachments(String assignmentId) {
        File dir = new File(getFileLocationForAttachments(), "assignment_" + assignmentId);
        ensureDirectory(dir);
        return dir;
    }

    /**
     * A null partId returns the assignment directory itself, giving
     * attachments/assignment_<id>/part_<id> only when a part is named.
     */
    public File getFileLocationForAttachments(String assignmentId, String partId) {
        File dir = getFileLocationForAttachments(assignmentId);
        if (partId != null) {
            dir = new File(dir, "part_" + partId);
            ensureDirectory(dir);
        }
        return dir;
    }

    public File getFileLocationForImages(String assignmentId) {
        File dir = new File(getFileLocationForImages(), "assignment_" + assignmentId);
        ensureDirectory(dir);
        return dir;
    }

    public File getFileLocationForWorkLogImages(String workLogId) {
        // Before ensuring work_log_<id>, FileUtil is asked to rename a directory named
        // driving_list_<id> to it, so images stored under that name are found here.
        File toReturn = new File(getFileLocationForImages(), "work_log_" + workLogId);
        FileUtil.nonDestructivelyRenameFile(
                new File(getFileLocationForImages(), "driving_list_" + workLogId),
                toReturn
        );
        ensureDirectory(toReturn);
        return toReturn;
    }

    public File getFileLocationForImages(String assignmentId, String partId) {
        File dir = getFileLocationForImages(assignmentId);
        if (partId != null) {
            dir = new File(dir, "part_" + partId);
            ensureDirectory(dir);
        }
        return dir;
    }

    /**
     * Each null id skips its level. getFileLocationForImages("A", null, "O") traces through the
     * two-argument call to images/assignment_A and then adds observation_O directly beneath it.
     */
    public File getFileLocationForImages(String assignmentId, String partId, String observationId) {
        File dir = getFileLocationForImages(assignmentId, partId);
        if (observationId != null) {
            dir = new File(dir, "observation_" + observationId);
            ensureDirectory(dir);
        }
        return dir;
    }

    /**
     * find() searches anywhere in the name, but the work_log and assignment patterns are anchored
     * with ^, so they need paths relative to the images directory. Each parser returns null when
     * nothing matches.
     */
    public String getWorkLogUuidFromFilename(String filename) {
        Matcher matcher = WORK_LOG_UUID_FROM_FILENAME_PATTERN.matcher(filename);
        return matcher.find() ? matcher.group(1) : null;
    }

    public String getAssignmentUuidFromFilename(String filename) {
        Matcher matcher = ASSIGNMENT_UUID_FROM_FILENAME_PATTERN.matcher(filename);
        return matcher.find() ? matcher.group(1) : null;
    }

    public String getAssignmentPartUuidFromFilename(String filename) {
        Matcher matcher = ASSIGNMENT_PART_UUID_FROM_FILENAME_PATTERN.matcher(filename);
        return matcher.find() ? matcher.group(1) : null;
    }

    public String getObservationUuidFromFilename(String filename) {
        Matcher matcher = OBSERVATION_UUID_FROM_FILENAME_PATTERN.matcher(filename);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * A plain file at the directory's path is deleted first. mkdir creates only the last level,
     * which is why every caller builds its path from a parent getter that has already ensured the
     * parent.
     */
    private void ensureDirectory(File location) {
        if (location.exists() && !location.isDirectory() && !location.delete()) {
            throw new RuntimeException("Could not remove 'images' file which should be a directory");
        }
        if (!location.exists() && !location.mkdir()) {
            throw new RuntimeException("Could not create 'images' directory");
        }
    }

    /**
     * hide() returns a plain Observable, so callers cannot cast it back to a subject and push
     * their own values.
     */
    public Observable<LoginState> getLoginStateObservable() {
        return loginStateObservable.hide();
    }

    public Observable<List<Tenant>> getTenantsObservable() {
        return tenantsObservable.hide();
    }

    public Observable<Boolean> getUpgradeRequiredObservable() {
        return upgradeRequiredObservable.hide();
    }

    public Observable<Boolean> getUserIsOnlineObservable() {
        return userIsOnlineObservable.hide();
    }

    public Observable<Set<String>> getTenantModulesObservable() {
        return tenantModulesObservable.hide();
    }

    public Observable<Map<String, String>> getTenantConfigurationObservable() {
        return tenantConfigurationObservable.hide();
    }

    /**
     * Only the in-memory flag changes. The token, preferences and files stay, so the interceptor
     * keeps sending credentials until login or clearSessionData replaces them.
     */
    public void triggerLoginRequired() {
        userIsLoggedIn = false;
        loginStateObservable.onNext(new LoginState(userIsLoggedIn, true, tenantId));

        // Turn off location tracking
        updateLocationLogging();
    }

    /**
     * As network interceptors, these run once for each actual network request, including redirect
     * follow-ups, and see the final headers OkHttp sends.
     */
    private OkHttpClient createApiHttpClient() {
        // Note that these interceptors are "network" interceptors, not "application" interceptors
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .addNetworkInterceptor(createCommonHttpInterceptor());
        // Log HTTP headers in all but production
        if (!"production".equals(getResources().getString(R.string.app_flavor))) {
            // Logs headers only, with the token and push-token values redacted. The location
            // header is not redacted.
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            loggingInterceptor.redactHeader(HTTP_HEADER_ACCESS_TOKEN);
            loggingInterceptor.redactHeader(HTTP_HEADER_PUSH_TOKEN);
            b.addNetworkInterceptor(loggingInterceptor);
        }
        return b.build();
    }

    // Sets common, credential, location and push token headers
    private Interceptor createCommonHttpInterceptor() {
        // Runs on OkHttp's threads and reads the session fields without a lock. Only the location
        // read is synchronized.
        return chain -> {

            // Decide whether we need to send a new push token with this request, which is true only
            // when there's a token, when that token changed since last update, and either you are
            // logged in or this is the login request
            okhttp3.Request req = chain.request();
            // With pushToken "t2", pushTokenOld "t1" and no access token, the header is added only
            // for a URL ending in /app/login. Once that request returns 200, pushTokenOld becomes
            // "t2" and later requests skip it.
            boolean sendPushToken = pushToken != null && !pushToken.equals(pushTokenOld)
                    && (req.url().toString().endsWith("/app/login") || accessToken != null);

            // Add common request headers
            okhttp3.Request.Builder builder = req.newBuilder();
            builder.header("User-Agent", createUserAgent());
            builder.header("X-Requested-With", "XMLHttpRequest");

            // Only add credentials and location headers when logged in.
            if (accessToken != null) {
                builder.header(HTTP_HEADER_ACCESS_TOKEN, accessToken);
                builder.header(HTTP_HEADER_TENANT_ID, String.valueOf(tenantId));
                builder.header(HTTP_HEADER_DEVICE_ID, deviceId);
                // Reading the location consumes it, so the next request carries a header only if a
                // newer fix has arrived in between.
                String loc = getLocationHeaderStringAndResetLastLocation();
                if (loc != null) {
                    builder.header(HTTP_HEADER_LOCATION, loc);
                }
            }

            if (sendPushToken) {
                builder.header(HTTP_HEADER_PUSH_TOKEN, pushToken);
            }

            Response resp = chain.proceed(builder.build());

            // Only a status of exactly 200 counts as accepted. Any other status leaves
            // pushTokenOld unchanged, so the token is sent again with the next request.
            if (sendPushToken && resp.code() == 200) {
                pushTokenUpdateSuccessful();
            }

            return resp;
        };
    }

    /**
     * When logged out, the token entry maps to null rather than being left out.
     */
    public Map<String, String> getAuthHeaders() {
        Map<String, String> res = new HashMap<>();
        res.put(HTTP_HEADER_ACCESS_TOKEN, accessToken);
        res.put(HTTP_HEADER_TENANT_ID, String.valueOf(tenantId));
        res.put(HTTP_HEADER_DEVICE_ID, deviceId);
        return res;
    }

    // Format: "<app>/<version> (Android; <android version>; <vm version>; <device model>; <locale>)"
    public String createUserAgent() {
        // Uses the device default locale, not the locale field chosen in onCreate.
        Locale locale = Locale.getDefault();
        return String.format("%s/%s (%s; %s; %s; %s; %s)",
                "ZAPIT_Rapportering",
                AndroidEnvironmentUtil.getAppVersion(this),
                "Android",
                AndroidEnvironmentUtil.getAndroidVersion(),
                AndroidEnvironmentUtil.getAndroidVmVersion(),
                AndroidEnvironmentUtil.getDeviceModel(),
                locale != null ? locale.toString() : "?");
    }

    /**
     * Every preference read and write in this class goes through this single private file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The callback receives (success, networkError): (true, false) after storing the session,
     * (false, false) on a 401, and (false, true) on any other failure. It runs on an io thread.
     */
    public void login(String email, String password, BiConsumer<Boolean, Boolean> cb) {
        getApi().login(email, password, deviceId).subscribe(loginResponse -> {

            // Store token and user data from the login response
            Log.d("JtrApplication", "Logged in");
            SharedPreferences.Editor editor = getPrefs().edit();
            accessToken = loginResponse.token;
            editor.putString(PREF_AUTH_ACCESS_TOKEN, accessToken);
            userId = loginResponse.user_id;
            editor.putInt(PREF_AUTH_USER_ID, userId);
            // With multiple tenants the user has to make an active choice
            tenantId = loginResponse.tenants.size() > 1 ? 0 : loginResponse.tenant_id;
            editor.putInt(PREF_AUTH_TENANT_ID, tenantId);
            userName = loginResponse.user_name;
            editor.putString(PREF_AUTH_USER_NAME, userName);
            userEmail = loginResponse.user_email;
            editor.putString(PREF_AUTH_USER_EMAIL, userEmail);
            userInitials = loginResponse.user_initials;
            editor.putString(PREF_AUTH_USER_INITIALS, userInitials);

            // The login response is passed as a UserCapabilitiesResponse and shares this editor,
            // so the single apply() below writes credentials and capabilities together.
            updateUserCapabilities(loginResponse, editor);
            editor.apply();
            // The flag is set before updateLocationLogging so tracking can start, provided the
            // backend also marked the user online.
            userIsLoggedIn = true;
            updateLocationLogging();
            loginStateObservable.onNext(new LoginState(userIsLoggedIn, true, tenantId));
            tenants = loginResponse.tenants;
            tenantsObservable.onNext(tenants);

            if (cb != null) {
                cb.accept(true, false);
            }

        }, error -> {
            if (error instanceof HttpException && ((HttpException) error).code() == 401) {
                Log.d("JtrApplication", "Login failed, invalid credentials");
                if (cb != null) {
                    cb.accept(false, false);
                }

            } else {
                Log.d("JtrApplication", "Login failed, network error");
                if (cb != null) {
                    cb.accept(false, true);
                }
            }
        });
    }

    /**
     * The user stays logged in. Only the tenant choice and all local files are removed, and the
     * capability flags keep their last values.
     */
    public void unsetTenantId() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(PREF_AUTH_TENANT_ID);
        tenantId = 0;
        tenant = null;
        editor.apply();
        deleteLocalFiles();
        loginStateObservable.onNext(new LoginState(true, true, tenantId));
    }

    /**
     * The tenant is looked up in the list from login or attemptGetTenants, and its capabilities
     * are applied before the id is stored in preferences.
     */
    public void setTenantId(int newTenantId) {
        // set current tenant and tenantId
        for (Tenant oneTenant : tenants) {
            if (oneTenant.id == newTenantId) {
                tenant = oneTenant;
                break;
            }
        }
        tenantId = tenant.id;

        updateUserCapabilities(new UserCapabilitiesResponse(tenant));

        SharedPreferences.Editor editor = getPrefs().edit();
        tenantId = newTenantId;
        editor.putInt(PREF_AUTH_TENANT_ID, tenantId);
        editor.apply();
        loginStateObservable.onNext(new LoginState(true, true, tenantId));
    }

    public void logout() {
        // The local session is cleared whatever the backend answers, on the io thread that
        // delivers the result.
        api.logout().subscribe(
                // clean up, notify observers
                response -> clearSessionData(),

                // Clear the local session even if the backend call failed
                throwable -> {
                    Log.e("JtrApplication", "Failed to log out", throwable);
                    clearSessionData();
                }
        );
    }

    /**
     * The device id and the current push token are kept. Clearing pushTokenOld to null makes the
     * interceptor send the push token again on the next login request.
     */
    private void clearSessionData() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(PREF_AUTH_ACCESS_TOKEN);
        editor.remove(PREF_AUTH_USER_EMAIL);
        editor.remove(PREF_AUTH_USER_NAME);
        editor.remove(PREF_AUTH_USER_ID);
        editor.remove(PREF_AUTH_TENANT_ID);
        editor.remove(PREF_AUTH_USER_INITIALS);
        editor.remove(PREF_AUTH_USER_ADMIN);
        editor.remove(PREF_AUTH_USER_CAN_INSPECTION);
        editor.remove(PREF_AUTH_USER_CAN_POST_RENEWAL);
        editor.remove(PREF_AUTH_USER_CAN_FLUSHING);
        editor.remove(PREF_AUTH_USER_CAN_PUMPING);
        editor.remove(PREF_AUTH_USER_CAN_TANK_REPORT);
        editor.remove(PREF_PUSH_TOKEN_OLD);

        accessToken = null;
        userEmail = "";
        userName = "";
        userId = 0;
        tenantId = 0;
        userInitials = "";
        userAdmin = false;
        userCanInspection = userCanPostRenewal = userCanFlushing = userCanPumping = userCanTankReport = false;
        pushTokenOld = null;
        editor.apply();

        userIsLoggedIn = false;
        // updateLocationLogging runs after the flag is cleared so the tracking service is stopped.
        updateLocationLogging();
        deleteLocalFiles();
        loginStateObservable.onNext(new LoginState(userIsLoggedIn, true, tenantId));
    }

    /**
     * Counts enabled assignment types from 0 to 5; a user allowed inspection and pumping gets 2.
     */
    public int getAllowedAssignmentTypeCount() {
        return
            (getUserCanInspection() ? 1 : 0) +
            (getUserCanPostRenewal() ? 1 : 0) +
            (getUserCanFlushing() ? 1 : 0) +
            (getUserCanPumping() ? 1 : 0) +
            (getUserCanTankReport() ? 1 : 0);
    }

    /**
     * Exact, case-sensitive match against the module names last received from the backend.
     */
    public boolean hasModule(String module) {
        return tenantModules.contains(module);
    }

    /**
     * Returns null for an unknown key, and "" for an entry stored without "=".
     */
    public String getConfiguration(String key) {
        return tenantConfiguration.get(key);
    }

    public void setLatestAppVersionCode(int latestVersionCode, String appDownloadUrl) {
        // save URL for download and inform that version's too old right now
        this.appDownloadUrl = appDownloadUrl;
        // With installed version code 41 and latest 42, upgrade is required. An event is emitted
        // only when the answer changes, so repeated checks do not notify observers again.
        boolean upgradeRequired = latestVersionCode > AndroidEnvironmentUtil.getAppVersionCode(this);
        if (upgradeRequired != upgradeRequiredObservable.getValue()) {
            upgradeRequiredObservable.onNext(upgradeRequired);
        }
    }

    /**
     * The context must be able to show a dialog, typically an Activity. The download button is
     * added only when a non-empty URL was saved.
     */
    public void displayNewAppVersionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle("En nyere versjon av appen er tilgjengelig")
            .setMessage("Den nye versjonen bør installeres så snart som mulig")
            .setNegativeButton("Lukk", (dialog, id) -> dialog.cancel());
        if (appDownloadUrl != null && appDownloadUrl.length() > 0) {
            builder.setPositiveButton("Gå til nedlasting", (dialog, id) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(appDownloadUrl));
                context.startActivity(intent);
                dialog.dismiss();
            });
        }
        builder.show();

        // Set to true even if it's just closed, applies for the app lifecycle
        displayedNewAppVersionDialog = true;
    }

    /**
     * Only stores the token. The next intercepted request decides whether it is sent to the
     * backend.
     */
    public void updatePushToken(String token) {
        pushToken = token;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(PREF_PUSH_TOKEN, token);
        editor.apply();
    }

    /**
     * Called by the interceptor after a 200 response, so a token counts as delivered only once the
     * backend has answered.
     */
    public void pushTokenUpdateSuccessful() {
        pushTokenOld = pushToken;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(PREF_PUSH_TOKEN_OLD, pushTokenOld);
        editor.apply();
    }

    /**
     * Each field is written to the editor only when it differs from the stored value. Subjects
     * fire and location tracking updates at once, before the caller applies the editor, and the
     * return value tells whether anything changed.
     */
    public boolean updateUserCapabilities(UserCapabilitiesResponse resp, SharedPreferences.Editor editor) {
        boolean changed = false;

        if (this.userAdmin != resp.user_admin) {
            this.userAdmin = resp.user_admin;
            editor.putBoolean(PREF_AUTH_USER_ADMIN, userAdmin);
            changed = true;
        }
        if (this.userCanInspection != resp.user_can_inspection) {
            this.userCanInspection = resp.user_can_inspection;
            editor.putBoolean(PREF_AUTH_USER_CAN_INSPECTION, userCanInspection);
            changed = true;
        }
        if (this.userCanPostRenewal != resp.user_can_post_renewal) {
            this.userCanPostRenewal = resp.user_can_post_renewal;
            editor.putBoolean(PREF_AUTH_USER_CAN_POST_RENEWAL, userCanPostRenewal);
            changed = true;
        }
        if (this.userCanFlushing != resp.user_can_flushing) {
            this.userCanFlushing = resp.user_can_flushing;
            editor.putBoolean(PREF_AUTH_USER_CAN_FLUSHING, userCanFlushing);
            changed = true;
        }
        if (this.userCanPumping != resp.user_can_pumping) {
            this.userCanPumping = resp.user_can_pumping;
            editor.putBoolean(PREF_AUTH_USER_CAN_PUMPING, userCanPumping);
            changed = true;
        }
        if (this.userCanTankReport != resp.user_can_tank_report) {
            this.userCanTankReport = resp.user_can_tank_report;
            editor.putBoolean(PREF_AUTH_USER_CAN_TANK_REPORT, userCanTankReport);
            changed = true;
        }
        if (this.userIsOnline != resp.user_is_online) {
            this.userIsOnline = resp.user_is_online;
            editor.putBoolean(PREF_AUTH_USER_IS_ONLINE, userIsOnline);
            userIsOnlineObservable.onNext(userIsOnline);
            updateLocationLogging();
            changed = true;
        }
        if (resp.tenant_modules != null) {
            // Compares by size, then element by element after sorting; resp.tenant_modules is
            // sorted in place. ["b","a"] against {"a","b"} is unchanged, while ["a","a"] against
            // {"a","b"} differs and becomes {"a"}.
            boolean modulesChanged = resp.tenant_modules.length != tenantModules.size();
            if (!modulesChanged) {
                Arrays.sort(resp.tenant_modules);
                String[] existingModules = tenantModules.toArray(new String[0]);
                Arrays.sort(existingModules);
                for (int i = 0; i < existingModules.length; i++) {
                    // A null entry counts as a change and is dropped when the new set is built.
                    if (resp.tenant_modules[i] == null || !resp.tenant_modules[i].equals(existingModules[i])) {
                        modulesChanged = true;
                        break;
                    }
                }
            }
            if (modulesChanged) {
                Set<String> modules = new HashSet<>();
                for (String module : resp.tenant_modules) {
                    if (module != null) {
                        modules.add(module);
                    }
                }
                this.tenantModules = modules;
                editor.putStringSet(PREF_AUTH_TENANT_MODULES, tenantModules);
                tenantModulesObservable.onNext(tenantModules);
                changed = true;
            }
        }
        if (resp.tenant_configuration != null) {
            // Any size difference, missing key or different value, compared with Objects.equals,
            // marks the map as changed.
            boolean mapChanged = resp.tenant_configuration.size() != tenantConfiguration.size();
            if (!mapChanged) {
                for (Map.Entry<String, String> entry : resp.tenant_configuration.entrySet()) {
                    if (!tenantConfiguration.containsKey(entry.getKey()) || !Objects.equals(tenantConfiguration.get(entry.getKey()), entry.getValue())) {
                        mapChanged = true;
                        break;
                    }
                }
            }
            if (mapChanged) {
                Set<String> entries = new HashSet<>();
                for (Map.Entry<String, String> entry : resp.tenant_configuration.entrySet()) {
                    // Saved as "key=value" so stringSetToMap can rebuild it. A value containing
                    // "=" survives because the split is at the first "=".
                    entries.add(entry.getKey() + "=" + entry.getValue());
                }
                // Copies the response map so later changes to the response object do not reach the
                // stored configuration.
                this.tenantConfiguration = new HashMap<>(resp.tenant_configuration);
                editor.putStringSet(PREF_AUTH_TENANT_CONFIGURATION, entries);
                tenantConfigurationObservable.onNext(tenantConfiguration);
                changed = true;
            }
        }
        return changed;
    }

    // Applies any changes to the preferences asynchronously
    public boolean updateUserCapabilities(UserCapabilitiesResponse response) {
        SharedPreferences.Editor editor = getPrefs().edit();
        boolean changed = updateUserCapabilities(response, editor);
        editor.apply();
        return changed;
    }

    /**
     * Blocks the calling thread until the report request ends, while the request itself runs on
     * the io scheduler. Failures are only logged.
     */
    public void attemptPostExceptionToBackend(Throwable throwable, Object customData) {
        internalAttemptPostExceptionToBackend(Thread.currentThread(), throwable, customData)
                .blockingSubscribe(
                        // Nothing to do, silent
                        result -> {},

                        // Not much to do either, log
                        error -> Log.e("JtrApplication", "Failed to push exception report", error)
                );
    }

    /**
     * Errors thrown while building the report become an error Observable, so callers always get a
     * stream they can subscribe to.
     */
    private Observable<String> internalAttemptPostExceptionToBackend(Thread thread, Throwable throwable, Object customData) {
        // Create Observable, catch any errors while building the request
        try {
            ErrorReport report = new ErrorReport();
            report.thread_name = thread.getName();
            report.throwable = throwable;
            report.custom_data = customData;
            return api.logUncaughtException(report);
        } catch (Throwable ex) {
            return Observable.error(ex);
        }
    }

    // Implements UncaughtExceptionHandler, and is also called with Observable RxJavaPlugins error handler
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        internalAttemptPostExceptionToBackend(thread, throwable, null)
            .blockingSubscribe(
                    // Call default handler with original throwable
                    next -> {
                        Log.d("JtrApplication", "Exception report pushed");
                        if (defaultUncaughtExceptionHandler != null) {
                            defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
                        }
                    },

                    // This catches any network errors and then passes original exception to default handler
                    error -> {
                        Log.e("JtrApplication", "Failed to push exception report (observable catch)", error);
                        if (defaultUncaughtExceptionHandler != null) {
                            defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
                        }
                    }
            );
    }

    public Api getApi() {
        return api;
    }

    public File getFileLocation() {
        return fileLocation;
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Zero when no user is logged in.
     */
    public int getJtrUserId() {
        return userId;
    }

    public Locale getLocale() {
        return locale;
    }

    public ModelSyncManager getModelSyncManager() {
        return modelSyncManager;
    }

    public TextTranslator getTranslator() {
        return translator;
    }

    public boolean getUserAdmin() {
        return userAdmin;
    }

    public boolean getUserCanFlushing() {
        return userCanFlushing;
    }

    public boolean getUserCanInspection() {
        return userCanInspection;
    }

    public boolean getUserCanPostRenewal() {
        return userCanPostRenewal;
    }

    public boolean getUserCanPumping() {
        return userCanPumping;
    }

    public boolean getUserCanTankReport() {
        return userCanTankReport;
    }

    public String getUserInitials() {
        return userInitials;
    }

    /**
     * Reflects the last value from the backend or preferences, which also drives location
     * tracking.
     */
    public boolean getUserIsOnline() {
        return userIsOnline;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Kept only in memory, so the upgrade dialog can show again after the process restarts.
     */
    public boolean hasDisplayedNewAppVersionDialog() {
        return displayedNewAppVersionDialog;
    }

    /**
     * Overwrites any fix that no request has sent yet, so only the newest fix is sent.
     */
    public synchronized void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }
}
