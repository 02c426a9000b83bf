package host;

import android.accounts.*;
import android.app.*;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.*;
import android.content.pm.*;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.*;
import android.hardware.*;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone that the app runs on (launcher, activity manager, sync manager,
 * permission prompt, screen and finger, status bar, camera, gallery and media store, speech
 * recognizer, microphone, account manager), which Robolectric does not have. It opens the manifest's
 * launcher activity, starts the activities that the app asks for on a back stack, runs the syncs
 * that the app requests through the sync adapter services of the manifest, and takes a person's
 * commands from the file named by -Dhost.input (see stubs/host/run and README), printing the
 * screen after each. The app's own log goes to target/host.log. Not a test: its name keeps it out
 * of `mvn test`. It also runs the services that the app starts, and plays the GPS, the
 * orientation sensors, the power button, the usage access settings and the SIM's network statistics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostRunner.SyncManager.class, HostRunner.Tasks.class, HostRunner.Widgets.class,
        HostRunner.WidgetLists.class, HostRunner.Speech.class, HostRunner.Recorder.class, HostRunner.Accounts.class,
        HostRunner.FileWatcher.class, HostRunner.NetStats.class, HostRunner.Buckets.class})
public class HostRunner {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String SYNC_ADAPTER = "android.content.SyncAdapter";

    /** A sync adapter service of the manifest and what its xml says. */
    private static class SyncAdapter {
        String authority, accountType;
        boolean alwaysSyncable;
        Class<? extends Service> service;
        ISyncAdapter binder;
    }

    private static final List<SyncAdapter> ADAPTERS = new ArrayList<>();

    private static SyncAdapter adapter(String authority, String accountType) {
        for (SyncAdapter a : ADAPTERS)
            if (a.authority.equals(authority) && a.accountType.equals(accountType)) return a;
        return null;
    }

    /**
     * The sync manager as the app sees it: a requested sync is pending until it runs, an adapter
     * marked isAlwaysSyncable is syncable, and turning automatic sync on requests a sync.
     */
    @Implements(ContentResolver.class)
    public static class SyncManager extends ShadowContentResolver {
        @Implementation
        protected static boolean isSyncPending(Account account, String authority) {
            Status status = getStatus(account, authority);
            return status != null && status.syncRequests > 0 && adapter(authority, account.type) != null;
        }

        @Implementation
        protected static int getIsSyncable(Account account, String authority) {
            int state = getStatus(account, authority, true).state;
            SyncAdapter adapter = adapter(authority, account.type);
            return state < 0 && adapter != null && adapter.alwaysSyncable ? 1 : state;
        }

        @Implementation
        protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
            boolean was = getStatus(account, authority, true).syncAutomatically;
            ShadowContentResolver.setSyncAutomatically(account, authority, sync);
            if (sync && !was) ShadowContentResolver.requestSync(account, authority, new Bundle());
        }
    }

    /**
     * The file watcher: a file moved into a watched folder, or written and closed there, is heard as
     * on a phone (Robolectric's watcher hears only creates, deletes and changes).
     */
    @Implements(FileObserver.class)
    public static class FileWatcher extends ShadowFileObserver {
        @Implementation
        protected void __constructor__(String path, int mask) {
            super.__constructor__(path, heard(mask));
        }

        @Implementation
        protected void __constructor__(List<File> files, int mask) {
            super.__constructor__(files, heard(mask));
        }

        private static int heard(int mask) {
            return (mask & (FileObserver.MOVED_TO | FileObserver.CLOSE_WRITE)) == 0 ? mask : mask | FileObserver.CREATE | FileObserver.MODIFY;
        }
    }

    /**
     * The activity manager's finishAffinity: the activities below in the task finish too; and its
     * navigateUpTo: the activities above the parent finish too, or the parent starts if none is open.
     */
    @Implements(Activity.class)
    public static class Tasks extends ShadowActivity {
        static final Set<Object> affinityFinished = new HashSet<>();
        static final Map<Object, Intent> upTo = new HashMap<>();

        @Implementation
        protected void finishAffinity() {
            affinityFinished.add(this);
            super.finishAffinity();
        }

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            upTo.put(this, upIntent);
            finish();
            return true;
        }
    }

    /**
     * The widget service, which ignores an update for a widget id that is not placed, shows a placed
     * widget in the home screen's frame (which lists need), and has the lists of placed widgets
     * fetch their items again when the app says that their data changed.
     */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        static final List<Integer> placed = new ArrayList<>();

        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            if (!placed.contains(appWidgetId)) return;
            if (getViewFor(appWidgetId).getParent() == null) {
                AppWidgetHostView frame = new AppWidgetHostView(RuntimeEnvironment.getApplication());
                frame.setAppWidget(appWidgetId, null);
                frame.addView(getViewFor(appWidgetId));
            }
            super.updateAppWidget(appWidgetId, views);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, viewId);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            for (int id : appWidgetIds) {
                View list = placed.contains(id) ? getViewFor(id).findViewById(viewId) : null;
                RemoteViewsService.RemoteViewsFactory factory = WidgetLists.factories.get(list);
                if (factory == null) continue;
                factory.onDataSetChanged();
                ((BaseAdapter) ((AbsListView) list).getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /** The home screen's side of a widget's list: the items come from the app's RemoteViewsService. */
    @Implements(AbsListView.class)
    public static class WidgetLists extends ShadowAbsListView {
        static final Map<View, RemoteViewsService.RemoteViewsFactory> factories = new HashMap<>();
        @RealObject AbsListView list;

        @Implementation
        protected void setRemoteViewsAdapter(Intent intent, boolean isAsync) throws Exception {
            if (factories.containsKey(list)) return; // the same list keeps its adapter
            RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
            RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
            factory.onCreate();
            factories.put(list, factory);
            list.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return factory.getCount(); }

                @Override public Object getItem(int position) { return null; }

                @Override public long getItemId(int position) { return factory.getItemId(position); }

                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    RemoteViews item = factory.getViewAt(position);
                    item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                    View row = item.apply(parent.getContext(), parent);
                    // in the list, so that a tap on it finds the list's click template
                    ReflectionHelpers.setField(row, "mParent", parent);
                    return row;
                }
            });
        }
    }

    /** The speech recognizer: the one that the app started listening waits for the person's words. */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
    public static class Speech extends ShadowSpeechRecognizerImpl {
        static Speech listening;

        @Implementation
        protected void startListening(Intent intent) {
            super.startListening(intent);
            listening = this;
        }

        /** The words heard, or none (null) when the person says nothing. */
        void hear(String words) {
            listening = null;
            triggerOnReadyForSpeech(new Bundle());
            if (words == null) {
                triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
                return;
            }
            ((RecognitionListener) ReflectionHelpers.getField(getState(), "recognitionListener")).onBeginningOfSpeech();
            triggerOnEndOfSpeech();
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
            triggerOnResults(results);
        }
    }

    /** The microphone: on stop an AMR recording leaves its clip, silent frames of 20 ms, at the output file. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long started;

        @Implementation
        protected void start() {
            super.start();
            started = System.currentTimeMillis();
        }

        @Implementation
        protected void stop() {
            super.stop();
            clip(new File(getOutputPath()), System.currentTimeMillis() - started);
        }

        static void clip(File file, long millis) {
            try (OutputStream clip = new FileOutputStream(file)) {
                clip.write("#!AMR-WB\n".getBytes());
                byte[] frames = new byte[(int) millis / 20];
                Arrays.fill(frames, (byte) 0x7c); // a frame without speech data
                clip.write(frames);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The account manager's token: from its cache, else from the app's authenticator service, as
     * the system asks it (a token that it returns is cached).
     */
    @Implements(AccountManager.class)
    public static class Accounts extends ShadowAccountManager {
        static IAccountAuthenticator authenticator;

        @Implementation
        protected String blockingGetAuthToken(Account account, String type, boolean notifyAuthFailure) {
            String token = peekAuthToken(account, type);
            if (token != null || authenticator == null) return token;
            Bundle[] result = {new Bundle()}; // stays empty after an error: no token
            try {
                ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the system's call
                authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                    @Override public void onResult(Bundle bundle) {
                        result[0] = bundle;
                    }

                    @Override public void onRequestContinued() {}

                    @Override public void onError(int code, String message) {}
                }, account, type, new Bundle()); // the local binder answers before it returns
                ShadowBinder.reset();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            token = result[0].getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) setAuthToken(account, type, token);
            return token;
        }
    }

    /**
     * The phone's network statistics: the mobile data that each uid used on the SIM, kept as
     * buckets from one reading (use) to the next; queryDetails answers those in the asked period.
     */
    @Implements(NetworkStatsManager.class)
    public static class NetStats {
        static final String SIM = "655010123456789"; // the SIM's subscriber id
        static final List<NetworkStats.Bucket> kept = new ArrayList<>();
        static long since = System.currentTimeMillis();

        /** The statistics service that the app's manager talks to, and a SIM in the phone. */
        public static void install(Context context) {
            ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, new INetworkStatsService.Default());
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(SIM);
        }

        /**
         * Mobile data that the package used since the last reading, in a bucket with its uid; a
         * package that the phone lacks is installed first, with a uid of its own.
         */
        public static int use(Context context, long rxBytes, long txBytes, String packageName) throws Exception {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            PackageManager packages = context.getPackageManager();
            int uid = Process.myUid();
            try {
                uid = packages.getPackageUid(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                while (packages.getNameForUid(++uid) != null) ;
                PackageInfo info = new PackageInfo();
                info.packageName = packageName;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = packageName;
                info.applicationInfo.uid = uid;
                shadowOf(packages).installPackage(info);
            }
            ReflectionHelpers.setField(bucket, "mUid", uid);
            ReflectionHelpers.setField(bucket, "mRxBytes", rxBytes);
            ReflectionHelpers.setField(bucket, "mTxBytes", txBytes);
            ReflectionHelpers.setField(bucket, "mBeginTimeStamp", since);
            ReflectionHelpers.setField(bucket, "mEndTimeStamp", since = System.currentTimeMillis());
            kept.add(bucket);
            return uid;
        }

        /** Other apps' buckets only while the app has usage access, as the platform answers. */
        @Implementation
        protected NetworkStats queryDetails(int networkType, String subscriberId, long start, long end) {
            Context app = RuntimeEnvironment.getApplication();
            boolean access = ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
            for (NetworkStats.Bucket bucket : kept)
                if (networkType == ConnectivityManager.TYPE_MOBILE && SIM.equals(subscriberId)
                        && (access || bucket.getUid() == Process.myUid())
                        && bucket.getEndTimeStamp() > start && bucket.getStartTimeStamp() < end)
                    ((Buckets) Shadow.extract(stats)).buckets.add(bucket);
            return stats;
        }
    }

    /** A query's answer: its buckets, one after another. */
    @Implements(NetworkStats.class)
    public static class Buckets {
        final Queue<NetworkStats.Bucket> buckets = new ArrayDeque<>();

        @Implementation
        protected boolean hasNextBucket() {
            return !buckets.isEmpty();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            NetworkStats.Bucket next = buckets.poll();
            if (next == null) return false;
            for (String field : new String[]{"mUid", "mRxBytes", "mTxBytes", "mBeginTimeStamp", "mEndTimeStamp"})
                ReflectionHelpers.setField(bucket, field, ReflectionHelpers.getField(next, field));
            return true;
        }
    }

    /**
     * The media store's images: the files that the media scanner was given, queried by their
     * _ID, _DATA, DATE_TAKEN (the file's time) and ORIENTATION (0), and opened by their content URI.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private final List<File> files = new ArrayList<>(); // _ID is the place in the list, from 1

        @Override public boolean onCreate() { return true; }

        /** The scanner's call (MediaStore.scanFile): the file's content URI. */
        @Override public Bundle call(String method, String path, Bundle extras) {
            if (!files.contains(new File(path))) files.add(new File(path));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    files.indexOf(new File(path)) + 1));
            return out;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            boolean all = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI), newestFirst = order != null && order.endsWith("DESC");
            for (int n = 0; n < files.size(); n++) {
                long id = newestFirst ? files.size() - n : n + 1;
                if (!all && id != ContentUris.parseId(uri)) continue;
                File file = files.get((int) id - 1);
                MatrixCursor.RowBuilder row = rows.newRow();
                row.add(MediaStore.Images.Media._ID, id).add(MediaStore.Images.Media.DATA, file.getPath())
                        .add(MediaStore.Images.Media.DATE_TAKEN, file.lastModified()).add(MediaStore.Images.Media.ORIENTATION, 0);
            }
            return rows;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** An activity on the back stack, whether it is started and resumed, and who started it for which result. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Entry caller;
        int requestCode;
        boolean started, noHistory;
    }

    /** One thing on the screen that a person can act on. */
    private static class Target {
        String id, text;
        Runnable click, longClick;
        TextView field;
        View view;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final List<Entry> stack = new ArrayList<>();
    private final List<String> notes = new ArrayList<>();
    private final List<Target> targets = new ArrayList<>();
    private ShadowActivity.PermissionsRequest prompt, answered;
    private int toastsSeen;
    private final Set<Notification> noticesSeen = new HashSet<>();
    private PrintStream out;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
            magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    /** The gps command's place, once given, and when the GPS last reported it. */
    private Location here;
    private long fixed;
    /** The phone's x, y and z axes (right edge, top, out of the screen) in east, north and up, once held. */
    private double[][] held;

    @Test
    public void run() throws Exception {
        out = System.out;
        PrintStream log = new PrintStream(new FileOutputStream("target/host.log"), true);
        System.setOut(log);
        System.setErr(log);
        ShadowLog.stream = log;
        loadSyncAdapters();
        loadAuthenticator();
        phoneApps();
        ContentResolver.setMasterSyncAutomatically(true);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // usage access is off, as on a new phone
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        String file = System.getProperty("host.input");
        BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file));
        for (String line = "launch"; line != null && !line.trim().equals("quit"); line = in.readLine())
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) act(line.trim());
    }

    /** Runs one command, lets the device settle and prints the screen. */
    private void act(String line) {
        out.println("\n> " + line);
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        try {
            switch (words[0]) {
                case "launch": if (stack.isEmpty() || !arg.isEmpty()) open(launcherIntent(arg), -1); break; // else the task comes to the front
                case "show": break;
                case "wait": idle((long) (1000 * (arg.isEmpty() ? 1 : Double.parseDouble(arg)))); break;
                case "click": find(arg).click.run(); break;
                case "longclick": find(arg).longClick.run(); break;
                case "type": type(arg); break;
                case "set": set(arg); break;
                case "touch": touch(arg); break;
                case "back": back(); break;
                case "start": open(startIntent(arg), -1); break;
                case "widget": placeWidget(); break;
                case "gps": gps(arg.split("\\s+")); break;
                case "hold": hold(arg.split("\\s+")); break;
                case "power": power(); break;
                case "say": Speech.listening.hear(arg); break;
                case "usage": usage(arg.split("\\s+")); break;
                default: notes.add("? commands: show, click X, longclick X, type FIELD TEXT, set X VALUE, touch X XPX YPX, "
                        + "back, start ACTIVITY [KEY=VALUE ...], launch [LABEL], widget, wait [SECONDS], quit, "
                        + "gps LAT LNG [ALT] [ACCURACY], hold flat|upright|side HEADING, power, say WORDS, usage RXBYTES TXBYTES [PACKAGE]");
            }
        } catch (Throwable e) {
            crash(e);
        }
        settle();
        try {
            out.print(screen(true));
        } catch (Throwable e) {
            out.println("! " + e);
        }
    }

    private void crash(Throwable e) {
        notes.add("! " + e + (e.getStackTrace().length > 0 ? "\n!   at " + e.getStackTrace()[0] : ""));
    }

    // ---- the launcher and the activity manager ----

    /**
     * The manifest's MAIN/LAUNCHER activity whose icon has that label; with none given, the first of
     * the app's own package, else the first.
     */
    private Intent launcherIntent(String label) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
        String chosen = found.get(0).activityInfo.name;
        for (int i = found.size() - 1; i >= 0; i--) {
            String name = found.get(i).activityInfo.name;
            if (label.isEmpty() ? name.substring(0, name.lastIndexOf('.')).equals(app.getPackageName())
                    : label.equalsIgnoreCase(found.get(i).loadLabel(pm).toString())) chosen = name;
        }
        return main.setClassName(app.getPackageName(), chosen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** "ACTIVITY KEY=VALUE ...": 5 is an int, 5L a long, true or false a boolean, else a string. */
    private Intent startIntent(String arg) throws Exception {
        String[] words = arg.split("\\s+");
        String name = words[0];
        for (ActivityInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            if (info.name.endsWith("." + name)) name = info.name;
        Intent intent = new Intent().setClassName(app.getPackageName(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (int i = 1; i < words.length; i++) {
            String key = words[i].substring(0, words[i].indexOf('=')), value = words[i].substring(key.length() + 1);
            if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else if (value.matches("-?\\d+L")) intent.putExtra(key, Long.parseLong(value.replace("L", "")));
            else if (value.matches("true|false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        return intent;
    }

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Starts an activity on top of the stack (a singleTop one on top gets the intent), or outside the app. */
    private void open(Intent intent, int requestCode) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            return; // the permission prompt: see permissionAsked
        ComponentName component = intent.getComponent();
        ResolveInfo resolved = component == null ? pm.resolveActivity(intent, 0) : null;
        if (resolved != null)
            component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        if (component == null && askApp(intent, requestCode)) return;
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            notes.add("~ outside the app: " + intent);
            return;
        }
        Entry top = top(), entry = new Entry();
        if (top != null && top.activity.getClass().getName().equals(component.getClassName())
                && (pm.getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            top.controller.newIntent(intent);
            return;
        }
        entry.caller = top;
        entry.requestCode = requestCode;
        entry.noHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0;
        if (top != null && top.started) top.controller.pause();
        entry.controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class),
                new Intent(intent).setComponent(component));
        entry.activity = entry.controller.get();
        stack.add(entry);
        entry.controller.create();
        if (!entry.activity.isFinishing()) {
            entry.controller.start().postCreate(null).resume().visible();
            entry.started = true;
        }
        if (top != null && top.started) {
            top.controller.stop();
            top.started = false;
            if (top.noHistory) top.activity.finish();
        }
    }

    /** Opens the activities that the app asked for since the last look. */
    private boolean startRequested() throws Exception {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        boolean any = false;
        ShadowActivity.IntentForResult next;
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
            open(next.intent, next.requestCode);
            any = true;
        }
        return any;
    }

    /** Takes finished activities off the stack, hands their results back and resumes the one that comes on top. */
    private boolean finishDone() throws Exception {
        boolean any = false;
        Intent parent = null;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.activity.isFinishing()) continue;
            if (Tasks.affinityFinished.remove(Shadow.extract(entry.activity)))
                for (Entry below : stack) below.activity.finish();
            Intent up = Tasks.upTo.remove(Shadow.extract(entry.activity));
            if (up != null && !upTo(up, i)) parent = up;
            stack.remove(entry);
            Entry under = i == stack.size() ? top() : null;
            boolean resume = under != null && !under.started && !under.activity.isFinishing();
            if (entry.started) entry.controller.pause();
            if (resume) under.controller.restart();
            if (entry.requestCode >= 0 && stack.contains(entry.caller)) {
                ShadowActivity finished = shadowOf(entry.activity);
                shadowOf(entry.caller.activity).callOnActivityResult(entry.requestCode, finished.getResultCode(),
                        finished.getResultIntent());
            }
            if (resume) {
                under.controller.resume();
                under.started = true;
            }
            if (entry.started) entry.controller.stop();
            entry.controller.destroy();
            any = true;
        }
        if (parent != null) open(parent, -1);
        return any;
    }

    /** Up from the screen at i: the screens above its parent finish; false if the parent is not open. */
    private boolean upTo(Intent up, int i) {
        for (int j = i - 1; j >= 0; j--) {
            if (stack.get(j).activity.getClass().getName().equals(up.getComponent().getClassName())) return true;
            stack.get(j).activity.finish();
        }
        return false;
    }

    private void back() {
        Dialog dialog = topDialog();
        if (prompt != null) answer(false);
        else if (dialog != null) dialog.onBackPressed();
        else if (top() != null) top().activity.onBackPressed();
    }

    // ---- the services ----

    /**
     * Destroys the services that the app stopped, then creates (if not running) and starts those that
     * it started, with their intents, and destroys those that stopped themselves, as the activity
     * manager does.
     */
    private boolean runServices() throws Exception {
        boolean any = false;
        ShadowApplication manager = shadowOf(app);
        for (Intent intent; (intent = manager.getNextStoppedService()) != null; any = true)
            stopService(intent.getComponent().getClassName());
        for (Intent intent; (intent = manager.getNextStartedService()) != null; any = true) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                notes.add("~ service " + name.substring(name.lastIndexOf('.') + 1) + " started");
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        for (String name : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) any |= stopService(name);
        return any;
    }

    private boolean stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service == null) return false;
        service.destroy();
        notes.add("~ service " + name.substring(name.lastIndexOf('.') + 1) + " stopped");
        return true;
    }

    // ---- the GPS, the orientation sensors and the power button ----

    /** "LAT LNG [ALT] [ACCURACY]": location is on, and the phone is at this place (5 m accurate unless given). */
    private void gps(String[] words) {
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(Double.parseDouble(words[0]));
        place.setLongitude(Double.parseDouble(words[1]));
        if (words.length > 2) place.setAltitude(Double.parseDouble(words[2]));
        place.setAccuracy(words.length > 3 ? Float.parseFloat(words[3]) : 5);
        here = place;
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fix();
    }

    /** The GPS and network providers' fix of the place, now, to the last known locations and the listeners. */
    private void fix() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(here);
            fix.setProvider(provider);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
        }
        fixed = SystemClock.elapsedRealtime();
    }

    /**
     * "flat|upright|side HEADING": lying face up with its top toward HEADING (degrees from true
     * north), or held upright or on its side (rolled left) with its back toward it.
     */
    private void hold(String[] words) {
        double h = Math.toRadians(Double.parseDouble(words[1])), sin = Math.sin(h), cos = Math.cos(h);
        double[] ahead = {sin, cos, 0}, back = {-sin, -cos, 0}, right = {cos, -sin, 0}, left = {-cos, sin, 0}, up = {0, 0, 1};
        switch (words[0]) {
            case "flat": held = new double[][]{right, ahead, up}; break;
            case "upright": held = new double[][]{right, up, back}; break;
            case "side": held = new double[][]{up, left, back}; break;
            default: throw new IllegalArgumentException("hold flat, upright or side");
        }
    }

    /**
     * Once given a place, the GPS reports it each second (a listener gets it as often as it asked);
     * once held, the sensors report gravity and the earth's field at the place (else at 0, 0), both
     * along the phone's axes.
     */
    private void sense() {
        if (here != null && SystemClock.elapsedRealtime() - fixed >= 1000) fix();
        if (held == null) return;
        Location at = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        GeomagneticField earth = at == null ? new GeomagneticField(0, 0, 0, System.currentTimeMillis())
                : new GeomagneticField((float) at.getLatitude(), (float) at.getLongitude(), (float) at.getAltitude(), at.getTime());
        double[] field = {earth.getY() / 1000, earth.getX() / 1000, -earth.getZ() / 1000}; // nT east, north, down to uT east, north, up
        float[] gravity = new float[3], magnetic = new float[3];
        for (int i = 0; i < 3; i++) {
            gravity[i] = (float) (SensorManager.GRAVITY_EARTH * held[i][2]);
            magnetic[i] = (float) (held[i][0] * field[0] + held[i][1] * field[1] + held[i][2] * field[2]);
        }
        long now = SystemClock.elapsedRealtimeNanos();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).setTimestamp(now).build(), accelerometer);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, magnetic).setTimestamp(now).build(), magnetometer);
    }

    /** The power button: the screen goes off, or on, and the receivers that the app registered hear it. */
    private void power() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = !power.isInteractive();
        shadowOf(power).setIsInteractive(screenOn);
        app.sendBroadcast(new Intent(screenOn ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        notes.add("~ screen " + (screenOn ? "on" : "off"));
    }

    /** "RXBYTES TXBYTES [PACKAGE]": mobile data that the package (the app, unless named) used since the last. */
    private void usage(String[] words) throws Exception {
        int uid = NetStats.use(app, Long.parseLong(words[0]), Long.parseLong(words[1]), words.length > 2 ? words[2] : app.getPackageName());
        notes.add("~ mobile data of uid " + uid + ": " + words[0] + " bytes received, " + words[1] + " sent");
    }

    // ---- the home screen's widgets ----

    /**
     * Places the manifest's widget, as a home screen does: the app gets the enabling and the update
     * for its new id, which the widget service delivers.
     */
    private void placeWidget() throws Exception {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        ActivityInfo provider = pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
        XmlResourceParser xml = app.getResources().getXml(provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlResourceParser.START_TAG) ;
        Widgets.placed.add(ReflectionHelpers.getStaticField(ShadowAppWidgetManager.class, "nextWidgetId")); // the id that it gets
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(Class.forName(provider.name).asSubclass(AppWidgetProvider.class),
                xml.getAttributeResourceValue(ANDROID, "initialLayout", 0));
    }

    // ---- the permission prompt ----

    private boolean permissionAsked() {
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top().activity).getLastRequestedPermission();
        if (prompt != null || request == null || request == answered) return false;
        prompt = request;
        return true;
    }

    private void answer(boolean allow) {
        int[] results = new int[prompt.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(prompt.requestedPermissions);
        answered = prompt;
        prompt = null;
        top().activity.onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions, results);
    }

    // ---- the phone's own apps: camera, gallery, speech; and what a phone has anyway ----

    /** A request to the camera or the gallery, waiting for the person's answer, and who asked with which code. */
    private Intent asked;
    private Entry asker;
    private int askedCode;
    private Uri gallery;

    /**
     * Mounted storage with a picture in the gallery, a media store, names for the networks, a
     * default ringtone and notification sound that the media player plays, and a SIM with the
     * network statistics.
     */
    private void phoneApps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "gallery.jpg");
        picture.getParentFile().mkdirs();
        writePicture(Uri.fromFile(picture));
        gallery = MediaStore.scanFile(app.getContentResolver(), picture);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo())
            ReflectionHelpers.setField(network, "mTypeName", ConnectivityManager.getNetworkTypeName(network.getType()));
        for (Uri sound : new Uri[]{Settings.System.DEFAULT_RINGTONE_URI, Settings.System.DEFAULT_NOTIFICATION_URI})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        NetStats.install(app);
    }

    /** A camera, gallery or usage access settings request (also inside a chooser) waits for the person; true if it is one. */
    private boolean askApp(Intent intent, int requestCode) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        boolean image = String.valueOf(intent.getType()).startsWith("image/")
                || MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(intent.getData());
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && !Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(intent.getAction())
                && !(image && (Intent.ACTION_PICK.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction()))))
            return false;
        asked = intent;
        asker = top();
        askedCode = requestCode;
        if (asker.started) asker.controller.pause().stop();
        asker.started = false;
        return true;
    }

    /** The camera's, gallery's, usage access settings' or speech recognizer's line, in place of the screen's controls. */
    private void appScreen(StringBuilder s) {
        if (asked == null) {
            s.append(" speech  (say WORDS) [Cancel]\n");
            target("cancel", "Cancel", () -> Speech.listening.hear(null));
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            s.append(" camera  [Shoot] [Cancel]\n");
            target("shoot", "Shoot", () -> {
                writePicture(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
                appAnswer(Activity.RESULT_OK, new Intent());
            });
            target("cancel", "Cancel", () -> appAnswer(Activity.RESULT_CANCELED, null));
        } else if (Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(asked.getAction())) {
            s.append(" settings  allow usage access for ").append(app.getPackageName()).append("?  [Allow] [Deny]\n");
            target("allow", "Allow", () -> {
                shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
                appAnswer(Activity.RESULT_CANCELED, null);
            });
            target("deny", "Deny", () -> appAnswer(Activity.RESULT_CANCELED, null));
        } else {
            s.append(" gallery  [Pick] [Cancel]\n");
            target("pick", "Pick", () -> appAnswer(Activity.RESULT_OK, new Intent().setData(gallery)));
            target("cancel", "Cancel", () -> appAnswer(Activity.RESULT_CANCELED, null));
        }
    }

    /** A small JPEG (a plain white picture) at a file or content URI. */
    private void writePicture(Uri uri) {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().fillRect(0, 0, 64, 48);
        try (OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
                : new FileOutputStream(ShadowContentResolver.getProvider(uri).openFile(uri, "w").getFileDescriptor())) {
            javax.imageio.ImageIO.write(picture, "jpg", out); // Bitmap.compress writes no JPEG in Robolectric's legacy graphics
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The app's answer reaches the screen that asked (for a result), which comes back to the front. */
    private void appAnswer(int resultCode, Intent data) {
        Entry caller = asker;
        asked = null;
        if (!stack.contains(caller)) return;
        caller.controller.restart();
        if (askedCode >= 0) shadowOf(caller.activity).callOnActivityResult(askedCode, resultCode, data);
        caller.controller.resume();
        caller.started = true;
    }

    // ---- the account manager ----

    /** The manifest's authenticator service, which the account manager asks for tokens. */
    private void loadAuthenticator() throws Exception {
        shadowOf(app).grantPermissions(Process.myPid(), Process.SYSTEM_UID, android.Manifest.permission.ACCOUNT_MANAGER);
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(intent, 0)) {
            Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
            Accounts.authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
        }
    }

    // ---- the sync manager ----

    /** The manifest's sync adapter services and what their xml names. */
    private void loadSyncAdapters() throws Exception {
        List<SyncAdapterType> types = new ArrayList<>();
        Intent intent = new Intent(SYNC_ADAPTER).setPackage(app.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = app.getResources().getXml(info.serviceInfo.metaData.getInt(SYNC_ADAPTER));
            while (xml.next() != XmlResourceParser.START_TAG) ;
            SyncAdapter adapter = new SyncAdapter();
            adapter.authority = xml.getAttributeValue(ANDROID, "contentAuthority");
            adapter.accountType = xml.getAttributeValue(ANDROID, "accountType");
            adapter.alwaysSyncable = xml.getAttributeBooleanValue(ANDROID, "isAlwaysSyncable", false);
            adapter.service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            ADAPTERS.add(adapter);
            types.add(new SyncAdapterType(adapter.authority, adapter.accountType, true, true));
        }
        ShadowContentResolver.setSyncAdapterTypes(types.toArray(new SyncAdapterType[0]));
    }

    /**
     * Runs each requested sync through its adapter's binder, as the system does: a request
     * without the manual or ignore-settings extra runs only while automatic sync is on.
     */
    private boolean runSyncs() throws Exception {
        boolean any = false;
        for (Account account : AccountManager.get(app).getAccounts())
            for (SyncAdapter adapter : ADAPTERS) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, adapter.authority);
                if (!adapter.accountType.equals(account.type) || status == null || status.syncRequests == 0) continue;
                status.syncRequests = 0;
                Bundle extras = status.syncExtras == null ? new Bundle() : new Bundle(status.syncExtras);
                String name = adapter.authority.substring(adapter.authority.lastIndexOf('.') + 1);
                if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL) && !extras.getBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS)
                        && !(ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically(account, adapter.authority))) {
                    notes.add("~ sync " + name + " not run: automatic sync is off");
                    continue;
                }
                SyncResult result;
                while ((result = sync(adapter, account, extras)).syncAlreadyInProgress)
                    idle(20); // the last sync's thread is still ending: the sync manager tries again
                notes.add("~ sync " + name + " for " + account.name + ": " + (result.hasError() ? "failed " + result : "done"));
                any = true;
            }
        return any;
    }

    private SyncResult sync(SyncAdapter adapter, Account account, Bundle extras) throws Exception {
        if (adapter.binder == null) {
            Service service = Robolectric.buildService(adapter.service).create().get();
            adapter.binder = ISyncAdapter.Stub.asInterface(service.onBind(new Intent(SYNC_ADAPTER)));
        }
        SyncResult[] result = new SyncResult[1];
        CountDownLatch done = new CountDownLatch(1);
        ISyncContext context = new ISyncContext.Stub() {
            @Override public void sendHeartbeat() {}

            @Override public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                done.countDown();
            }
        };
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the system's call
        adapter.binder.startSync(context, adapter.authority, account, extras);
        ShadowBinder.reset();
        while (!done.await(20, TimeUnit.MILLISECONDS)) ShadowLooper.idleMainLooper();
        return result[0];
    }

    // ---- time passing ----

    /**
     * Lets the looper, background tasks, activity starts and syncs run until nothing is due now.
     * The clock moves a little with each command, so a blinking label still ticks; a time-out
     * waits for wait, as for a person who waits.
     */
    private void settle() {
        for (long quiet = 0, end = System.currentTimeMillis() + 30_000; quiet < 6 && System.currentTimeMillis() < end; ) {
            try {
                boolean busy = idle(20) | startRequested() | finishDone() | runServices() | runSyncs() | permissionAsked()
                        | ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
                screen(false); // looked at: its lists draw their rows
                quiet = busy ? 0 : quiet + 1;
            } catch (Throwable e) {
                crash(e);
                quiet = 0;
            }
        }
    }

    /**
     * Lets real and looper time pass together, drawing the screen's frames (which run view
     * animations); true if work came due that the clock did not bring (a background thread's).
     */
    private boolean idle(long millis) throws InterruptedException {
        boolean posted = false;
        for (long end = System.currentTimeMillis() + millis; ; posted |= !shadowOf(Looper.getMainLooper()).isIdle()) {
            sense();
            View screen = top() == null ? null : top().activity.getWindow().getDecorView();
            if (screen != null && screen.getWidth() > 0)
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() >= end) return posted;
            Thread.sleep(20);
        }
    }

    // ---- the screen ----

    private Dialog topDialog() {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity))
                context = ((ContextWrapper) context).getBaseContext();
            if (dialog.isShowing() && top() != null && context == top().activity) found = dialog;
        }
        return found;
    }

    /**
     * What a person sees, collecting what they can act on; the notes, new toasts and new
     * notifications are used up when shown, and the notifications stay in the status bar to tap.
     */
    private String screen(boolean show) {
        targets.clear();
        StringBuilder s = new StringBuilder(show && !notes.isEmpty() ? String.join("\n", notes) + "\n" : "");
        if (show) notes.clear();
        Entry top = top();
        if (top == null) {
            s.append("== home screen: no activity of the app is open (`launch` opens it)\n");
            for (int id : Widgets.placed) {
                s.append(" widget\n");
                walk(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), s, "   ");
            }
        }
        if (top != null) {
            StringJoiner names = new StringJoiner(" > ", "[", "]");
            for (Entry entry : stack) names.add(entry.activity.getClass().getSimpleName());
            s.append("== ").append(top.activity.getClass().getSimpleName()).append(" \"").append(top.activity.getTitle())
                    .append("\"   ").append(names).append('\n');
            walk(top.activity.getWindow().getDecorView(), s, " ");
            Dialog dialog = topDialog();
            boolean app = asked != null || Speech.listening != null && !Speech.listening.isDestroyed();
            if (prompt != null || dialog != null || app) targets.clear();
            if (prompt != null) {
                s.append(" prompt  allow ").append(String.join(", ", prompt.requestedPermissions).replace("android.permission.", ""))
                        .append("?  [Allow] [Deny]\n");
                target("allow", "Allow", () -> answer(true));
                target("deny", "Deny", () -> answer(false));
            } else if (app) {
                appScreen(s);
            } else if (dialog != null) {
                s.append(" dialog\n");
                walk(dialog.getWindow().getDecorView(), s, "   ");
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            String text = ReflectionHelpers.getField(Shadow.extract(toasts.get(i)), "text");
            View own = toasts.get(i).getView(); // a toast with its own view shows the texts in it
            s.append(" toast   \"").append(text == null && own != null ? rowText(own) : text).append("\"\n");
        }
        if (show) toastsSeen = toasts.size();
        for (StatusBarNotification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            if (!noticesSeen.contains(posted.getNotification()))
                s.append(" notice  \"").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
                        .append(extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
            if (show) noticesSeen.add(posted.getNotification());
            target("notice", null, () -> tapNotice(posted)); // by its id alone: the status bar is not the screen
        }
        return s.toString();
    }

    /** A tap on a notification: its content intent is sent, and one that cancels itself goes. */
    private void tapNotice(StatusBarNotification posted) {
        if ((posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0)
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(posted.getTag(), posted.getId());
        ReflectionHelpers.callInstanceMethod(posted.getNotification().contentIntent, "send");
    }

    private Target target(String id, String text, Runnable click) {
        Target target = new Target();
        target.id = id;
        target.text = text;
        target.click = click;
        targets.add(target);
        return target;
    }

    /** A view to tap: the finger lands on the deepest clickable (or long-clickable) view under it. */
    private void target(View view, String id, String text) {
        Target target = target(id, text, () -> tap(view, false));
        target.longClick = () -> tap(view, true);
        target.view = view;
    }

    private static void tap(View view, boolean longPress) {
        while (!(longPress ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View)
            view = (View) view.getParent();
        if (longPress) view.performLongClick();
        else view.performClick();
    }

    private String idOf(int id) {
        try {
            return id == View.NO_ID || id == 0 ? null : app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private static String tag(String id) {
        return id == null ? "" : " #" + id;
    }

    /** A line for each view that shows something or takes a click; lists, menus and the drawer compacted. */
    private void walk(View view, StringBuilder s, String indent) {
        String id = idOf(view.getId());
        if (view.getVisibility() != View.VISIBLE) {
            return;
        } else if (view instanceof NavigationView || view.getClass().getSimpleName().equals("ActionMenuView")) {
            // the drawer's items, or the action bar's and its overflow's (the platform's or the support library's)
            Menu menu = ReflectionHelpers.callInstanceMethod(view, "getMenu");
            menu(view instanceof NavigationView ? "drawer " : "menu   ", menu, s, indent);
            for (int i = 0; i < menu.size(); i++) // the action views that stand in the bar, as a search field
                if (menu.getItem(i).getActionView() != null && menu.getItem(i).getActionView().getParent() == view)
                    walk(menu.getItem(i).getActionView(), s, indent);
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            s.append(indent).append("choice ").append(tag(id));
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                String text = rowText(spinner.getAdapter().getView(i, null, spinner));
                int position = i;
                s.append(i == spinner.getSelectedItemPosition() ? "  (o) " : "  ( ) ").append(text);
                target(id, text, () -> spinner.setSelection(position));
            }
            s.append('\n');
        } else if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            ListAdapter adapter = list.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            s.append(indent).append("list   ").append(tag(id)).append(" (").append(count).append(" rows)\n");
            for (int i = 0; i < Math.min(count, 30); i++) {
                int position = i;
                View row = adapter.getView(i, null, list);
                boolean checked = list.isItemChecked(i);
                if (row instanceof Checkable && list.getChoiceMode() != AbsListView.CHOICE_MODE_NONE)
                    ((Checkable) row).setChecked(checked); // as the list does when it lays the row out
                String rowId = (id == null ? "row" : id) + "." + i, text = rowText(row);
                s.append(indent).append("  ").append(rowId).append(checked && !(row instanceof Checkable) ? " [x] " : "  ")
                        .append(text).append('\n');
                target(rowId, text, () -> { if (row.isClickable()) row.performClick(); else list.performItemClick(row, position, adapter.getItemId(position)); })
                        .longClick = () -> longClick(list, row, position);
                rowViews(row, rowId);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group.isClickable() && id != null) {
                s.append(indent).append("view   ").append(tag(id)).append('\n');
                target(view, id, null);
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                boolean closedDrawer = group instanceof DrawerLayout
                        && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                        && !((DrawerLayout) group).isDrawerVisible(child);
                boolean offPage = group instanceof ViewPager && !((ViewPager.LayoutParams) child.getLayoutParams()).isDecor
                        && (int) ReflectionHelpers.getField(child.getLayoutParams(), "position") != ((ViewPager) group).getCurrentItem();
                if (closedDrawer && child instanceof NavigationView)
                    menu("drawer (closed)", ((NavigationView) child).getMenu(), s, indent);
                else if (!closedDrawer && !offPage) walk(child, s, indent);
            }
        } else if (view instanceof TextView) {
            textView((TextView) view, id, s, indent);
        } else if (view instanceof AbsSeekBar) {
            AbsSeekBar bar = (AbsSeekBar) view;
            s.append(indent).append("seek   ").append(tag(id)).append(" \"").append(view.getClass().getSimpleName()).append("\" ")
                    .append(bar.getProgress()).append('/').append(bar.getMax()).append('\n');
            target(view, id, view.getClass().getSimpleName());
        } else if (view instanceof ProgressBar) {
            s.append(indent).append("busy   ").append(tag(id)).append('\n');
        } else if (view.isClickable() && (id != null || view.getContentDescription() != null)) {
            CharSequence description = view.getContentDescription();
            s.append(indent).append(view instanceof ImageView ? "image  " : "view   ").append(tag(id))
                    .append(description == null ? "" : " \"" + description + "\"").append('\n');
            target(view, id, description == null ? null : description.toString());
        } else if (!view.getClass().getName().startsWith("android.")) {
            // a view of its own that draws what it shows: touched at a point (see touch)
            String name = view.getClass().getSimpleName();
            s.append(indent).append("custom ").append(tag(id)).append(" \"").append(name).append("\" ")
                    .append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
            target(view, id, name);
        }
    }

    private void textView(TextView view, String id, StringBuilder s, String indent) {
        boolean field = view instanceof EditText;
        String text = view.getText().toString();
        if (field && (view.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
            text = text.replaceAll(".", "*");
        if (text.isEmpty() && view.getContentDescription() != null) text = view.getContentDescription().toString();
        if (text.isEmpty() && id == null && !field) return;
        s.append(indent).append(field ? "field  " : view instanceof CompoundButton ? "check  " : view.isClickable() ? "button " : "text   ")
                .append(tag(id)).append(view instanceof Checkable ? (((Checkable) view).isChecked() ? " [x]" : " [ ]") : "")
                .append(" \"").append(text.replace("\n", " / ")).append('"')
                .append(field && view.getHint() != null ? " (" + view.getHint() + ")" : "")
                .append(view.isEnabled() ? "\n" : " (disabled)\n");
        target(view, id, field && view.getHint() != null ? view.getHint().toString() : text);
        targets.get(targets.size() - 1).field = field ? view : null;
    }

    /** The views in a list row that take their own taps, as targets ROWID/VIEWID. */
    private void rowViews(View view, String rowId) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            String id = idOf(child.getId());
            if (id != null && child.getVisibility() == View.VISIBLE && (child.isClickable() || child.isLongClickable()))
                target(child, rowId + "/" + id, rowText(child));
            rowViews(child, rowId);
        }
    }

    /** A long press on a list row: starts or extends a multiple choice, else goes to the list's listener. */
    private void longClick(AbsListView list, View row, int position) {
        if (list.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
            list.setItemChecked(position, !list.isItemChecked(position));
        else if (list.getOnItemLongClickListener() != null)
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
    }

    /** The texts of a list row, with the states of its check boxes. */
    private static String rowText(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String check = view instanceof Checkable ? (((Checkable) view).isChecked() ? "[x]" : "[ ]") : "";
        if (view instanceof TextView)
            return (check + " " + ((TextView) view).getText().toString().replace("\n", " / ")).trim();
        StringJoiner s = new StringJoiner(" | ");
        if (!check.isEmpty()) s.add(check);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = rowText(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) s.add(text);
        }
        return s.toString();
    }

    private void menu(String kind, Menu menu, StringBuilder s, String indent) {
        List<String> items = items(menu, menu);
        if (!items.isEmpty()) s.append(indent).append(kind).append(' ').append(String.join(" | ", items)).append('\n');
    }

    /** The visible items of a menu and its submenus; a click goes through the menu, as a tap on the item. */
    private List<String> items(Menu root, Menu menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String id = idOf(item.getItemId());
            if (!item.isVisible()) continue;
            items.add((item.isCheckable() ? (item.isChecked() ? "[x] " : "[ ] ") : "") + item.getTitle() + tag(id));
            if (item.hasSubMenu()) items.addAll(items(root, item.getSubMenu()));
            else if (item.getActionView() == null || !item.getActionView().isShown()) // else the action view is tapped
                target(id, String.valueOf(item.getTitle()), () -> ReflectionHelpers.callInstanceMethod(root, "performItemAction",
                        ClassParameter.from(MenuItem.class, item), ClassParameter.from(int.class, 0)));
        }
        return items;
    }

    // ---- the finger and the keyboard ----

    private Target find(String what) {
        return find(what, false);
    }

    /**
     * The target (a field, if asked) whose id or text is the argument, else one with a word that
     * starts with it: the first, or the Nth for an argument that ends in :N.
     */
    private Target find(String what, boolean field) {
        Matcher reference = Pattern.compile("#?(.*?)(?::(\\d+))?").matcher(what);
        reference.matches();
        String key = reference.group(1);
        int n = reference.group(2) == null ? 1 : Integer.parseInt(reference.group(2));
        Pattern word = Pattern.compile("(?i).*\\b" + Pattern.quote(key) + ".*");
        for (boolean exact : new boolean[]{true, false}) {
            int seen = 0;
            for (Target target : targets)
                if ((!field || target.field != null) && (key.equals(target.id) || (target.text != null
                        && (exact ? target.text.equalsIgnoreCase(key) : word.matcher(target.text).matches()))) && ++seen == n)
                    return target;
        }
        throw new IllegalArgumentException("nothing on the screen is " + (field ? "a field " : "") + "\"" + what + "\"");
    }

    /** "FIELD TEXT": types into the field with that id, hint or text. */
    private void type(String arg) {
        String[] words = arg.split("\\s+", 2);
        TextView field = find(words[0], true).field;
        field.requestFocus();
        field.setText(words.length > 1 ? words[1] : "");
    }

    /** "X VALUE": moves seek bar X to VALUE, as a drag does, which its listener hears from the user. */
    private void set(String arg) {
        String[] words = arg.split("\\s+");
        View bar = find(words[0]).view;
        ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class,
                Integer.parseInt(words[1])), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
    }

    /** "X XPX YPX": a finger put down and lifted at that point of view X. */
    private void touch(String arg) {
        String[] words = arg.split("\\s+");
        View view = find(words[0]).view;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0));
    }
}
