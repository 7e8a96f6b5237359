/*
 * Static helpers shared by the tests. setUp resets a per-process storage folder and points
 * external storage at it, grants storage permission, and clears the served answers and the request
 * log. It also drops the LocalBroadcastManager singleton. serve and url lazily start one local
 * HttpServer that answers from a path-to-body map and logs every request. waitFor and idleAwhile
 * run the main looper while background threads work, and waitForRequest polls the log without the
 * looper. The remaining helpers install the game package, write and read files, pick started
 * activities, lay out a RecyclerView and bind UpdateFilesService.
 */
package ru.eldario.onlinerplauncher;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import ru.eldario.onlinerplauncher.ui.service.UpdateFilesService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The tests' part of the Android system: storage, permissions, the game package and HTTP on 127.0.0.1. */
public final class AndroidSystem {
    public static final String GAME = "com.rockstargames.samp";
    // One folder for the whole run, because the app keeps paths under external storage in static fields
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"),
            "onlinerp-storage-" + ProcessHandle.current().pid());
    /**
     * Maps a path without its query to the body served for it; a path with no entry answers 404.
     */
    private static final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /**
     * Every request URI with its query, in arrival order; server threads write it and tests read
     * it, so the list is thread-safe.
     */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Created on the first serve or url and kept for the whole run, since setUp never stops it, so
     * all tests share one port.
     */
    private static HttpServer server;

    /** Empty mounted storage with a Download folder, storage permission granted, nothing served. */
    public static void setUp() {
        deleteRecursive(STORAGE);
        storage("Download").mkdirs();
        // Both the storage root and the public folders point at STORAGE, so the Downloads folder
        // resolves to STORAGE/Download, created above.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answers.clear();
        requests.clear();
        // Screens of an earlier test must not hear this one's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPref prefs() {
        return SharedPref.getInstance(app());
    }

    /**
     * Registers a package named GAME with the given versionCode in the shadow package manager,
     * without any files on storage.
     */
    public static void installGame(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The game installed with its data folder and an ini file holding {@code ini}. */
    public static File installGameWithIni(int versionCode, String ini) {
        installGame(versionCode);
        return write("Android/data/" + GAME + "/files/SAMP/samp_settings.ini", ini);
    }

    public static File storage(String path) {
        return new File(STORAGE, path);
    }

    public static File write(String path, String content) {
        return write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parent folders are created first, and an IO error fails the test as an AssertionError.
     */
    public static File write(String path, byte[] content) {
        File file = storage(path);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    public static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static String serve(String path, String body) {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves {@code body} at {@code path} on 127.0.0.1 and returns its URL. */
    public static synchronized String serve(String path, byte[] body) {
        if (server == null) startServer();
        answers.put(path, body);
        return url(path);
    }

    /** A URL on 127.0.0.1 that answers 404. */
    public static synchronized String url(String path) {
        if (server == null) startServer();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void startServer() {
        try {
            // Port 0 lets the system pick a free port, which url reads back, and backlog 0 uses
            // the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // The lookup uses the path only, so the same body answers any query string.
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body, and for 200 the exact body length is
            // declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        // Daemon threads keep the server from holding the JVM open after the tests end, and a
        // cached pool lets slow answers overlap.
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Runs the main looper, its clock 50 ms on each turn, until {@code condition} holds (ten seconds at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each turn advances the looper clock 50 ms and runs whatever is due, so delayed posts
            // fire, and the 20 ms sleep below gives IO threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            // The condition is tested before the deadline check, so a true result on the last turn
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits, without running the main looper, until the server was asked for a path starting with {@code path}. */
    public static void waitForRequest(String path) {
        long end = System.currentTimeMillis() + 10_000;
        // Matches by prefix of the full URI, so a path also matches requests that carry a query
        // string.
        while (requests.stream().noneMatch(request -> request.startsWith(path))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no request for " + path);
            Thread.yield();
        }
    }

    /** Runs the main looper for about a second, so that answers still under way arrive. */
    public static void idleAwhile() {
        long end = System.currentTimeMillis() + 1_000;
        // Reuses waitFor with a condition that depends only on time, so the looper keeps running
        // for the whole second.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The next activity the screen started that names a component (skipping system settings requests), or null. */
    public static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(activity).getNextStartedActivity();
        return next;
    }

    /** Waits until the screen starts an activity that names a component and returns its intent. */
    public static Intent waitForStarted(Activity activity) {
        Intent[] found = new Intent[1];
        // The one-element array lets the lambda hand back the intent it found.
        waitFor(() -> (found[0] = nextStarted(activity)) != null);
        return found[0];
    }

    /** Lays out a RecyclerView as a screen would and returns the row at {@code position}. */
    public static View row(RecyclerView list, int position) {
        // An exact 480 by 800 measure and layout make RecyclerView create holders for the rows
        // that fit; a position past the first screen has no holder, and the dereference then
        // throws.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets bindService reach the real binder of a created UpdateFilesService, as Android would. */
    public static UpdateFilesService bindUpdateService() {
        UpdateFilesService service = Robolectric.buildService(UpdateFilesService.class).create().get();
        // Any later bindService for an intent to UpdateFilesService connects to this service's
        // binder, so the screen and the test share one instance.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), UpdateFilesService.class),
                new ComponentName(app(), UpdateFilesService.class), service.onBind(new Intent()));
        return service;
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or a missing path, so the recursion stops there and
        // only delete runs.
        if (children != null) for (File child : children) deleteRecursive(child);
        file.delete();
    }
}
