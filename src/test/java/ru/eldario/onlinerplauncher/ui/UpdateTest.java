/*
 * Exercises the update screen that HomeActivity shows in helpFragmentContainer. The URL_UPDATE
 * description is compared with the installed launcher and game, and a newer one is downloaded
 * through the shadowed DownloadManager and offered to the system installer. A failed download
 * offers a retry. InstallFragment's per-file rule is checked end to end after a server tap and
 * directly through getDownloadFiles. Every test starts from setUp's game at version 1 and an empty
 * server list, then builds the screen with startHome.
 */
package ru.eldario.onlinerplauncher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.eldario.onlinerplauncher.AndroidSystem.*;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.eldario.onlinerplauncher.AndroidDownloads;
import ru.eldario.onlinerplauncher.AndroidSystem;
import ru.eldario.onlinerplauncher.R;
import ru.eldario.onlinerplauncher.SharedPref;
import ru.eldario.onlinerplauncher.models.SampFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDownloads.class)
public class UpdateTest {
    /**
     * Every entry() carries this hash; the tests write abc to the files that must count as intact.
     */
    private static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";

    @Before
    public void setUp() {
        AndroidSystem.setUp();
        installGameWithIni(1, "[samp]\nserverid=0\n");
        prefs().saveString(SharedPref.URL_ONLINE_API, serve("/servers", "[]"));
    }

    @Test
    public void newerLauncherIsDownloadedAndOfferedToTheInstaller() {
        String apk = serve("/launcher.apk", "launcher bytes");
        // Launcher versionCode 25 is above 24, which the no-update test shows counts as current,
        // so a launcher update is offered.
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update",
                "{\"launcher\":{\"versionCode\":25,\"name\":\"launcher.apk\",\"url\":\"" + apk + "\"}}"));
        HomeActivity home = startHome().get();

        waitFor(() -> home.findViewById(R.id.btnUpdate) != null);
        home.findViewById(R.id.btnUpdate).performClick();
        assertInstallerOffered(home, "launcher.apk", "launcher bytes");
    }

    /**
     * CancelledDownloads drops each download right after enqueue, so the screen finds no download
     * record and shows the download error title with the retry button.
     */
    @Test
    @Config(shadows = CancelledDownloads.class)
    public void launcherDownloadCancelledFromItsNotificationOffersRetry() {
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update",
                "{\"launcher\":{\"versionCode\":25,\"name\":\"launcher.apk\",\"url\":\"" + serve("/launcher.apk", "launcher bytes") + "\"}}"));
        HomeActivity home = startHome().get();

        waitFor(() -> home.findViewById(R.id.btnUpdate) != null);
        home.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> home.findViewById(R.id.btnRetryDownload).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.error_dw_title), ((TextView) home.findViewById(R.id.textViewDownload)).getText().toString());
    }

    @Test
    public void installScreenHandlesEachBroadcastOnceAfterTheAppReturns() {
        // The client URL is never served, so the first download fails and leaves the retry button
        // shown; the broadcast part starts from that state.
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update", "{\"launcher\":{\"versionCode\":24},"
                + "\"client\":{\"versionCode\":2,\"name\":\"game.apk\",\"url\":\"" + url("/game.apk") + "\"}}"));
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        waitFor(() -> home.findViewById(R.id.btnUpdate) != null);
        home.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> home.findViewById(R.id.btnRetryDownload).getVisibility() == View.VISIBLE);

        // The game is now at version 2; the activity goes through stop and restart, then
        // PACKAGE_ADDED for GAME is sent and the main looper is run so that the receiver fires.
        installGame(2);
        controller.pause().stop().restart().start().resume();
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        shadowOf(Looper.getMainLooper()).idle();
        int restarts = 0;
        // Drains every started intent and counts those with apkInstalled; exactly one means the
        // broadcast was handled once despite the restart.
        for (Intent next; (next = nextStarted(home)) != null; ) if (next.getBooleanExtra("apkInstalled", false)) restarts++;
        assertEquals(1, restarts);
    }

    @Test
    public void currentLauncherAndGameShowNoUpdateScreen() {
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update",
                "{\"launcher\":{\"versionCode\":24,\"name\":\"l.apk\"},\"client\":{\"versionCode\":1,\"name\":\"game.apk\"}}"));
        HomeActivity home = startHome().get();

        // The test takes a filled CACHE_CLIENT_UPDATE as the sign that the description was
        // processed; idling the looper then runs any pending UI work before checking that no
        // update screen appeared.
        waitFor(() -> !prefs().loadString(SharedPref.CACHE_CLIENT_UPDATE).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.findViewById(R.id.btnUpdate));
        assertEquals(View.GONE, home.findViewById(R.id.helpFragmentContainer).getVisibility());
    }

    @Test
    public void newerGameIsOfferedAndAFailedDownloadIsRetried() {
        // Launcher 24 is current and client 2 is above the installed 1, so only the game line is
        // shown, worded with the name from the description.
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update", "{\"launcher\":{\"versionCode\":24},"
                + "\"client\":{\"versionCode\":2,\"name\":\"game.apk\",\"url\":\"" + url("/game.apk") + "\"}}"));
        HomeActivity home = startHome().get();

        waitFor(() -> home.findViewById(R.id.btnUpdate) != null);
        TextView offer = home.findViewById(R.id.tvUpdateGame);
        assertEquals(View.VISIBLE, offer.getVisibility());
        assertEquals("Игра: версия game.apk", offer.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.tvUpdateLauncher).getVisibility());
        home.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> home.findViewById(R.id.btnRetryDownload).getVisibility() == View.VISIBLE);
        // The file is served only now, so the retry becomes the second request for /game.apk.
        serve("/game.apk", "game bytes");
        home.findViewById(R.id.btnRetryDownload).performClick();
        assertInstallerOffered(home, "game.apk", "game bytes");
        assertEquals(Arrays.asList("/game.apk", "/game.apk"), fileRequests(".apk"));
    }

    @Test
    public void serverTapFetchesOnlyMissingAndChangedGameFiles() {
        // intact holds abc, which matches the entries' hash; changed holds other content.
        write("Android/obb/intact.txt", "abc");
        write("Android/obb/changed.txt", "old");
        for (String name : new String[] {"intact.txt", "changed.txt", "missing.txt", "outside.txt"}) serve("/f/" + name, "new " + name);
        prefs().saveString(SharedPref.URL_ONLINE_API, serve("/servers", "[{\"serverid\":3,\"name\":\"Alpha\"}]"));
        // Every entry checks both existence and hash; lost.txt is listed but never served,
        // sub/missing.txt needs a new folder, and ../outside.txt points out of the obb folder.
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update", "{\"launcher\":{\"versionCode\":24},\"files\":"
                + "{\"archive\":{\"url\":\"\",\"name\":\"cache.7z\",\"size\":1},\"list\":[" + entry("obb/intact.txt", true, true) + ","
                + entry("obb/changed.txt", true, true) + "," + entry("obb/lost.txt", true, true) + "," + entry("obb/sub/missing.txt", true, true) + ","
                + entry("../outside.txt", true, true) + "]}}"));
        HomeActivity home = startHome().get();
        RecyclerView list = home.findViewById(R.id.rvServers);
        View installScreen = home.findViewById(R.id.helpFragmentContainer);

        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        waitFor(() -> installScreen.getVisibility() == View.VISIBLE);
        waitFor(() -> installScreen.getVisibility() == View.GONE);

        assertEquals(Arrays.asList("/f/changed.txt", "/f/lost.txt", "/f/missing.txt"), fileRequests("/f/"));
        assertEquals("abc", read(storage("Android/obb/intact.txt")));
        assertEquals("new changed.txt", read(storage("Android/obb/changed.txt")));
        assertEquals("new missing.txt", read(storage("Android/obb/sub/missing.txt")));
        assertFalse(storage("Android/obb/lost.txt").exists() || storage("outside.txt").exists());
        // Download must be empty once the files are in place.
        assertEquals(0, storage("Download").list().length);
    }

    @Test
    public void md5RuleListsCheckedFilesThatAreMissingOrChanged() {
        // intact holds abc and every other file holds old.
        for (String name : new String[] {"intact", "changed", "unhashed", "hashed"}) write("Android/obb/" + name, name.equals("intact") ? "abc" : "old");
        // intact's hash is upper-cased to show that the comparison ignores case; unhashed and gone
        // check existence only, hashed and hashedGone check the hash only.
        prefs().saveString(SharedPref.CACHE_SAMP_FILES, "{\"list\":[" + entry("obb/intact", true, true).replace(ABC_MD5, ABC_MD5.toUpperCase())
                + "," + entry("obb/changed", true, true) + "," + entry("obb/missing", true, true) + "," + entry("obb/unhashed", true, false)
                + "," + entry("obb/gone", true, false) + "," + entry("obb/hashed", false, true) + "," + entry("obb/hashedGone", false, true) + "]}");

        List<String> names = new ArrayList<>();
        for (SampFile file : InstallFragment.Companion.getDownloadFiles(app())) names.add(file.getName());
        // intact passes despite the upper case, and unhashed exists, so it passes too; every other
        // entry is either absent or differs from the hash, and the result keeps the list's order.
        assertEquals(Arrays.asList("changed", "missing", "gone", "hashed", "hashedGone"), names);
    }

    private static ActivityController<HomeActivity> startHome() {
        // Grants the install-packages permission and binds the update service before the activity
        // is built, so both are in place when it starts.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        bindUpdateService();
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** The user cancels each download from its notification at once, so the download service has no row for it. */
    @Implements(DownloadManager.class)
    public static class CancelledDownloads extends AndroidDownloads {
        @Override
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // The parent enqueue still runs so a real id is returned; then its record is removed,
            // as a cancel from the notification would do.
            long id = super.enqueue(request);
            remove(id);
            return id;
        }
    }

    /**
     * Builds one JSON entry whose name is the last path segment, so obb/sub/missing.txt downloads
     * from /f/missing.txt and ../outside.txt from /f/outside.txt.
     */
    private static String entry(String path, boolean checkExists, boolean checkHash) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return "{\"name\":\"" + name + "\",\"path\":\"" + path + "\",\"url\":\"" + url("/f/" + name) + "\",\"hash\":\"" + ABC_MD5
                + "\",\"checkExists\":" + checkExists + ",\"checkHash\":" + checkHash + "}";
    }

    /**
     * Keeps matching request paths in order, duplicates included, so repeated fetches stay
     * visible.
     */
    private static List<String> fileRequests(String part) {
        List<String> found = new ArrayList<>();
        for (String request : requests) if (request.contains(part)) found.add(request);
        return found;
    }

    /**
     * Waits for the file in Download and for the update screen to close, then discards earlier
     * started intents until the ACTION_VIEW one, whose data must be the file-provider URI for that
     * name.
     */
    private static void assertInstallerOffered(HomeActivity home, String name, String bytes) {
        waitFor(() -> storage("Download/" + name).exists() && home.findViewById(R.id.helpFragmentContainer).getVisibility() == View.GONE);
        assertEquals(bytes, read(storage("Download/" + name)));
        Intent install = shadowOf(home).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(install.getAction())) install = shadowOf(home).getNextStartedActivity();
        assertEquals("content://ru.eldario.onlinerplauncher.fileprovider/downloads/" + name, install.getData().toString());
    }
}
