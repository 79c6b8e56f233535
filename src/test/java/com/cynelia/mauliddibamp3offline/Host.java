/*
 * Acts as the Android host process for tests by shadowing ContextImpl. bindService creates or
 * reuses one controller per service component, calls onBind and posts onServiceConnected to the
 * main looper. Started intents, which Robolectric only records, are pulled out by startPending and
 * delivered with rising start ids. A service is destroyed once it is neither started nor bound:
 * stopSelfStopped ends the started state, and unbindService drops the last binding. settle repeats
 * all of this, plus background loopers and AsyncTask threads, until three rounds in a row find
 * nothing to do.
 */
package com.cynelia.mauliddibamp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Android host's part, which Robolectric leaves out: it starts a screen through the
 * manifest's launcher entry, runs each service that the app starts or binds (one instance per
 * service, alive while started or bound), hands binders to connections, and idles the loopers
 * until the app has nothing left to do. Tests and the start use it with
 * @Config(shadows = {Host.class, Host.ManagedDialogs.class}).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Host extends ShadowContextImpl {
    /**
     * One controller per component, kept from first start or bind until destroy;
     * insertion-ordered.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * A key here means the service counts as started; the value is the last start id passed to
     * onStartCommand.
     */
    private static final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    /**
     * A service is bound while any entry's value is its component.
     */
    private static final Map<ServiceConnection, ComponentName> connections = new LinkedHashMap<>();
    /**
     * Background tasks run on real threads; the count tells settle() when they are done.
     */
    private static final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Shared by all tests; it makes threads as tasks arrive.
     */
    private static final ExecutorService taskThreads = Executors.newCachedThreadPool();

    /**
     * Forgets the services of the last run; each test and the start call it first.
     */
    @Resetter
    public static void reset() {
        // Controllers are only forgotten, not destroyed, so no onDestroy runs for the previous
        // run's services.
        services.clear();
        lastStartIds.clear();
        connections.clear();
        // Registers the in-memory media store again, so each run starts with no rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The count goes up before the task is handed to a thread, so settle sees it as busy even
        // before the thread starts. The decrement sits in finally, so a task that throws still
        // counts down.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // A new process: the app's static state starts empty, local broadcasts included.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio546855_cache.dat", null);
        Audio546855_PlaylistManager.setPlaylist(null);
    }

    @Implementation
    protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
        // An intent that resolves to nothing binds nothing and creates no service.
        final ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        // onBind runs on every bindService call, with that call's intent.
        final IBinder binder = obtain(name, intent).get().onBind(intent);
        connections.put(connection, name);
        // Posted rather than called, so the connection only hears of the binder when the main
        // looper next runs (settle or runMain).
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        // Only the last connection to a component unbinds it; then the service is destroyed unless
        // it is still started.
        ComponentName name = connections.remove(connection);
        if (name != null && !connections.containsValue(name) && services.containsKey(name)) {
            services.get(name).get().onUnbind(new Intent().setComponent(name));
            if (!lastStartIds.containsKey(name)) {
                destroy(name);
            }
        }
    }

    /**
     * Launches the named screen the way the launcher does: through its MAIN/LAUNCHER entry.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return launch(screen, null);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        // Only launcher activities of the app's own package are candidates.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // setup() drives the screen to resumed. settle() then lets services bound or
                // started during that run and connect.
                ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
                settle();
                return controller;
            }
        }
        // Screens without a MAIN/LAUNCHER entry can't be launched this way.
        throw new IllegalArgumentException(screen.getName() + " has no launcher entry");
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Runs started services, background loopers, background tasks and the main looper until none
     * has work left. The clock does not move: delayed work stays delayed.
     */
    public static void settle() {
        // At most 2000 rounds. A round is busy if it started services, idled a looper, stopped a
        // service or found tasks running. Three quiet rounds in a row, each followed by a 10 ms
        // sleep, end the loop, giving real threads time to post more work. Example: a task thread
        // posts to the main looper during the first quiet round's sleep; the next round idles it,
        // is busy, and the count goes back to 0.
        int quietRounds = 0;
        for (int round = 0; round < 2000 && quietRounds < 3; round++) {
            boolean busy = startPending();
            // Copied because idling may create or end loopers during the loop.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                // Loopers of finished threads are skipped; the main looper is handled below.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            busy |= stopSelfStopped();
            // Running tasks keep the loop going and sleep, so their threads can finish.
            if (runningTasks.get() > 0) {
                busy = true;
                sleep();
            }
            quietRounds = busy ? 0 : quietRounds + 1;
            if (!busy) {
                sleep();
            }
        }
    }

    /**
     * Runs the started services and the main looper once, leaving background threads to go on
     * by themselves.
     */
    public static void runMain() {
        // Single pass: it does not idle background loopers or check for stopped services.
        startPending();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers the services started since the last call; true when there were any.
     */
    private static boolean startPending() {
        boolean any = false;
        Intent started;
        // Starting a service can start others; the loop picks those up in the same call.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(started);
            any = true;
        }
        return any;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so a caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static void start(Intent intent) {
        ComponentName name = resolve(intent);
        if (name == null) {
            return;
        }
        Service service = obtain(name, intent).get();
        // Start ids per component run 1, 2, 3… and are kept until the service stops.
        int startId = lastStartIds.getOrDefault(name, 0) + 1;
        lastStartIds.put(name, startId);
        service.onStartCommand(intent, 0, startId);
    }

    /**
     * A service that stopped itself after its last start is no longer started; unbound, it ends.
     */
    private static boolean stopSelfStopped() {
        boolean changed = false;
        // Copied because destroy removes entries while the loop runs.
        for (ComponentName name : new ArrayList<>(lastStartIds.keySet())) {
            ShadowService shadow = shadowOf(services.get(name).get());
            // A stop id of 0 is taken as stopSelf() without an id. stopSelf(id) stops the service
            // only when id equals the last start id. Example: starts 1 and 2, then stopSelf(1):
            // the last id is 2, so the service stays started.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(name))) {
                lastStartIds.remove(name);
                // A bound service stays alive after its started state ends.
                if (!connections.containsValue(name)) {
                    destroy(name);
                }
                changed = true;
            }
        }
        return changed;
    }

    private static void destroy(ComponentName name) {
        // Removed first, so service() returns null as soon as the controller is destroyed.
        ServiceController<? extends Service> controller = services.remove(name);
        lastStartIds.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    private static ComponentName resolve(Intent intent) {
        // An explicit component is used as given; otherwise the manifest is searched, and null
        // means no match.
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info != null ? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name) : null;
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> obtain(ComponentName name, Intent intent) {
        // The first intent builds and creates the service; later starts and binds reuse that same
        // instance.
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                // A component whose class is missing fails the test at once.
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /**
     * Android's managed dialogs, which Robolectric prepares only once: onPrepareDialog runs before
     * every show, and removeDialog dismisses.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;
        /**
         * Dialogs cached per activity and id, so each id is created once.
         */
        private final Map<Integer, Dialog> dialogs = new HashMap<>();

        @Implementation
        @Override
        protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                // onCreateDialog runs only when no dialog is cached; if it returns null, nothing
                // is cached and nothing is shown.
                dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
                if (dialog == null) {
                    return false;
                }
                dialogs.put(id, dialog);
            }
            // Runs before every show, so a cached dialog is refreshed each time.
            ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            dialog.show();
            return true;
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            // dismissDialog keeps the dialog cached, so a later show reuses it; an id never shown
            // throws.
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
            }
            dialog.dismiss();
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Removed from the cache, so the next show calls onCreateDialog again.
            Dialog dialog = dialogs.remove(id);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The device's media store, which Robolectric lacks: rows kept in memory, added, looked up by
     * id for their type, and deleted by "column=?".
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows in insertion order, keyed by ids starting at 1 that a provider instance never
         * reuses.
         */
        private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = nextId++;
            // Stored as a copy of the values passed in.
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Only the column before '=' and selectionArgs[0] are used. For example, "_data = ?"
            // with {"/a.mp3"} deletes every row whose _data is "/a.mp3" and returns how many were
            // removed.
            String column = selection.substring(0, selection.indexOf('=')).trim();
            int before = rows.size();
            rows.values().removeIf(row -> selectionArgs[0].equals(row.getAsString(column)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            // The id comes from the URI's last segment; an unknown id gives null.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No cursor is ever returned.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Nothing is updated; it reports 0 rows.
            return 0;
        }
    }
}
