/*
 * Robolectric tests drive the settings tab of HomeActivity against an installed game whose ini
 * file the tab reads and rewrites. Each test prepares the ini and the served JSON through
 * AndroidSystem helpers, opens the tab with openSettings, then acts on views and checks the views
 * or the values read back with value. Steps that go through dialogs use confirm and choose, which
 * act on the latest dialog and then drain the main looper, so their order in a test follows the
 * taps a user would make. setUp points both URLs at served answers before any activity is built,
 * and a test that needs another answer overwrites the URL before calling openSettings.
 */
package ru.eldario.onlinerplauncher.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.eldario.onlinerplauncher.AndroidSystem.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.ini4j.Ini;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ru.eldario.onlinerplauncher.AndroidDownloads;
import ru.eldario.onlinerplauncher.AndroidSystem;
import ru.eldario.onlinerplauncher.MainActivity;
import ru.eldario.onlinerplauncher.R;
import ru.eldario.onlinerplauncher.SharedPref;
import ru.eldario.onlinerplauncher.ui.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // Called first in every test; the reinstall test calls it again to start its second
        // scenario from scratch.
        AndroidSystem.setUp();
        // These are default answers: an empty server list and an empty update object, so requests
        // made while the activity opens still get a valid reply.
        prefs().saveString(SharedPref.URL_ONLINE_API, serve("/servers", "[]"));
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update", "{}"));
    }

    @Test
    public void settingsTabsShowAndWriteTheIni() throws Exception {
        // The file holds fps_limit 45, pagesize 12, timestamp true and nick Bob, but no
        // increase_graph_lvl or winter_mode; the graphics and vegetation checks below rely on
        // those two being absent.
        File ini = installGameWithIni(1, "[game]\nfps_limit=45\n[gui]\npagesize=12\ntimestamp=true\n[samp]\nnick=Bob\n");
        HomeActivity home = openSettings();
        SeekBar fps = home.findViewById(R.id.sbFps);
        SeekBar chat = home.findViewById(R.id.sbChat);
        CheckBox timestamp = home.findViewById(R.id.cbTimestamp);
        EditText nick = home.findViewById(R.id.etNick);
        // The fps bar shows fps_limit minus 30 (45 gives 15) and the chat bar shows pagesize minus
        // 7 (12 gives 5); the same offsets turn progress back into file values below.
        assertEquals(15, fps.getProgress());
        assertEquals(5, chat.getProgress());
        assertTrue(timestamp.isChecked());
        assertEquals("Bob", nick.getText().toString());
        // winter_mode was missing from the file, so opening the tab has already written it as
        // true.
        assertEquals("true", value(ini, "game", "winter_mode"));

        // Setting progress from code leaves the file at 45; only the listener calls with fromUser
        // true below write it.
        fps.setProgress(30);
        assertEquals("45", value(ini, "game", "fps_limit"));
        // Fps progress 30 gives fps_limit 30+30=60, and chat progress 0 gives pagesize 0+7=7.
        shadowOf(fps).getOnSeekBarChangeListener().onProgressChanged(fps, 30, true);
        shadowOf(chat).getOnSeekBarChangeListener().onProgressChanged(chat, 0, true);
        // Clicking the label toggles the checkbox, which turns timestamp off.
        home.findViewById(R.id.tvTimestamp).performClick();
        assertFalse(timestamp.isChecked());
        // The nick is written to the ini as the text changes, with no separate save step.
        nick.setText("Ann");
        assertEquals("60", value(ini, "game", "fps_limit"));
        assertEquals("7", value(ini, "gui", "pagesize"));
        assertEquals("false", value(ini, "gui", "timestamp"));
        assertEquals("Ann", value(ini, "samp", "nick"));
        timestamp.performClick();
        assertEquals("true", value(ini, "gui", "timestamp"));

        TextView graphic = home.findViewById(R.id.tvGraphic);
        // With increase_graph_lvl absent, the label reads as off.
        assertEquals(home.getString(R.string.graphic_off), graphic.getText().toString());
        home.findViewById(R.id.rlGraphicSpinner).performClick();
        // Starting from off, a dialog appears first, and its positive button must be pressed
        // before the level rows can be picked.
        confirm();
        choose(R.id.tvGraphicHigh);
        // Picking High on its own writes nothing; the second confirmation below stores level 2 and
        // updates the label.
        assertNull(value(ini, "game", "increase_graph_lvl"));
        confirm();
        assertEquals("2", value(ini, "game", "increase_graph_lvl"));
        assertEquals(home.getString(R.string.graphic_high), graphic.getText().toString());

        // Picking Off for vegetation writes winter_mode false at once, with no confirmation.
        home.findViewById(R.id.rlVegetationSpinner).performClick();
        choose(R.id.tvVegetationOff);
        assertEquals("false", value(ini, "game", "winter_mode"));
    }

    @Test
    public void iniBelowMinimaShowsZeroOldChatSizeIsRaisedAndHigherLevelsSkipTheWarning() throws Exception {
        // fps_limit 20 and pagesize 5 are below the bar offsets of 30 and 7, increase_graph_lvl is
        // 3, and winter_mode is already false.
        File ini = installGameWithIni(1, "[game]\nfps_limit=20\nincrease_graph_lvl=3\nwinter_mode=false\n[gui]\npagesize=5\n");
        HomeActivity home = openSettings();
        // Values under the offsets show as progress 0 rather than as a negative progress.
        assertEquals(0, ((SeekBar) home.findViewById(R.id.sbFps)).getProgress());
        assertEquals(0, ((SeekBar) home.findViewById(R.id.sbChat)).getProgress());
        // A pagesize under 7 is rewritten as 7 in the file when the tab opens.
        assertEquals("7", value(ini, "gui", "pagesize"));
        // An existing winter_mode is kept, unlike the missing one in the first test.
        assertEquals("false", value(ini, "game", "winter_mode"));
        // timestamp is absent here, so the box starts unchecked.
        assertFalse(((CheckBox) home.findViewById(R.id.cbTimestamp)).isChecked());
        TextView graphic = home.findViewById(R.id.tvGraphic);
        assertEquals(home.getString(R.string.graphic_ultra), graphic.getText().toString());

        // Starting from level 3, the row list opens without the confirmation dialog, and picking
        // Off writes 0 straight away.
        home.findViewById(R.id.rlGraphicSpinner).performClick();
        choose(R.id.tvGraphicOff);
        assertEquals("0", value(ini, "game", "increase_graph_lvl"));
        assertEquals(home.getString(R.string.graphic_off), graphic.getText().toString());
    }

    @Test
    public void checkForUpdatesShowsLatestVersionOrError() {
        // The installed version 2 equals the served client versionCode of 2; with this answer the
        // check below reports everything as current.
        installGameWithIni(2, "");
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update", "{\"launcher\":{\"versionCode\":24},\"client\":{\"versionCode\":2}}"));
        HomeActivity home = openSettings();
        View check = home.findViewById(R.id.btnCheckForUpdated);
        View progress = home.findViewById(R.id.pbCheckForUpdated);
        // A broadcast to the settings receiver with btnCheckForUpdated set to 1 puts the button
        // into its busy state: disabled, with the progress bar shown.
        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent("ru.eldario.onlinerplauncher.settings.receiver").putExtra("btnCheckForUpdated", 1));
        idle();
        assertFalse(check.isEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // performClick runs the click listener even while the view is disabled, so the check
        // starts from the busy state and clears that state when the answer arrives.
        check.performClick();
        waitFor(() -> dialogText().equals("У вас установлена последняя версия лаунчера и игры."));
        assertTrue(check.isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        FragmentManager fragments = home.getSupportFragmentManager();
        Fragment settings = fragments.findFragmentById(R.id.fragmentContainer);
        // Detaching and reattaching rebuilds the fragment's view, so the button is looked up again
        // below and the check must also work on the new view.
        fragments.beginTransaction().detach(settings).commitNow();
        fragments.beginTransaction().attach(settings).commitNow();
        idle();
        // Nothing is served at /down, so this request fails and the error dialog appears.
        prefs().saveString(SharedPref.URL_UPDATE, url("/down"));
        home.findViewById(R.id.btnCheckForUpdated).performClick();
        waitFor(() -> dialogText().equals("Ошибка попробуйте позднее."));
    }

    @Test
    public void reinstallUninstallsThenDeletesApkAndCacheAndOpensInstaller() {
        installGameWithIni(1, "");
        // The update answer names the client apk and the cache archive, the same two files written
        // into Download below, which a completed reinstall deletes.
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update",
                "{\"client\":{\"versionCode\":1,\"name\":\"game.apk\"},\"files\":{\"archive\":{\"name\":\"cache.7z\"}}}"));
        File apk = write("Download/game.apk", "apk");
        File cache = write("Download/cache.7z", "cache");
        HomeActivity home = openSettings();
        // The test waits until the tab has stored the update answer in CACHE_CLIENT_UPDATE before
        // it presses reinstall.
        waitFor(() -> !prefs().loadString(SharedPref.CACHE_CLIENT_UPDATE).isEmpty());

        home.findViewById(R.id.btnReInstall).performClick();
        // Without the permission, the click only requests REQUEST_DELETE_PACKAGES; granting it and
        // passing the result back to the activity moves on to the uninstall.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.REQUEST_DELETE_PACKAGES, asked.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.REQUEST_DELETE_PACKAGES);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult uninstall = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:" + GAME, uninstall.intent.getDataString());
        // A cancelled uninstall leaves both files in place.
        shadowOf(home).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        assertTrue(apk.exists() && cache.exists());

        // The package is removed before the OK result arrives, matching what a finished uninstall
        // leaves; after that, both files are deleted, MainActivity is started and the home
        // activity finishes.
        shadowOf(app().getPackageManager()).removePackage(GAME);
        shadowOf(home).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertFalse(apk.exists() || cache.exists());
        assertEquals(MainActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());

        // The second scenario starts from a fresh environment: the update server is unreachable,
        // no answer is cached, and the permission is granted up front, so the click goes straight
        // to the uninstall screen.
        AndroidSystem.setUp();
        installGameWithIni(1, "");
        prefs().saveString(SharedPref.URL_UPDATE, url("/down"));
        prefs().saveString(SharedPref.CACHE_CLIENT_UPDATE, null);
        shadowOf(app()).grantPermissions(Manifest.permission.REQUEST_DELETE_PACKAGES);
        HomeActivity offline = openSettings();
        offline.findViewById(R.id.btnReInstall).performClick();
        shadowOf(app().getPackageManager()).removePackage(GAME);
        shadowOf(offline).receiveResult(shadowOf(offline).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Even with no update data at all, a completed uninstall still leads to MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(offline).getComponent().getClassName());
    }

    /**
     * AndroidDownloads is installed as a Robolectric shadow for this test only.
     */
    @Test
    @Config(shadows = AndroidDownloads.class)
    public void resetDownloadsDefaultConfigsAndGraphicsTabShowsThem() throws Exception {
        File ini = installGameWithIni(1, "[game]\nfps_limit=45\n");
        String defaults = "[game]\nfps_limit=60\n[gui]\npagesize=10\n";
        // Each defaultCfgs entry pairs a served file with a destination under the Android folder
        // of storage; the first entry replaces the installed ini, as the assertion on read(ini)
        // shows.
        String cfgs = "[{\"url\":\"" + serve("/cfg/samp_settings.ini", defaults) + "\",\"path\":\"data/" + GAME + "/files/SAMP/\"},"
                + "{\"url\":\"" + serve("/cfg/gta.set", "set") + "\",\"path\":\"data/" + GAME + "/files/\"}]";
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update", "{\"defaultCfgs\":" + cfgs + "}"));
        bindUpdateService();
        HomeActivity home = openSettings();
        waitFor(() -> !prefs().loadString(SharedPref.CACHE_CLIENT_UPDATE).isEmpty());
        SeekBar fps = home.findViewById(R.id.sbFps);
        assertEquals(15, fps.getProgress());

        home.findViewById(R.id.btnReset).performClick();
        // After the reset, the new defaults reach the views: fps_limit 60 gives progress 30 and
        // pagesize 10 gives progress 3; the wait covers the asynchronous fetch.
        waitFor(() -> fps.getProgress() == 30);
        assertEquals(3, ((SeekBar) home.findViewById(R.id.sbChat)).getProgress());
        // The served defaults replace the ini whole, so the earlier fps_limit of 45 is gone.
        assertEquals(defaults, read(ini));
        assertEquals("set", read(storage("Android/data/" + GAME + "/files/gta.set")));
    }

    /**
     * Builds HomeActivity through create, start and resume, switches to the settings tab, waits
     * until both the fps bar and the nick field exist, then drains the main looper so the
     * fragment's pending work has run before views are read.
     */
    private static HomeActivity openSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.settingsFragment).performClick();
        waitFor(() -> home.findViewById(R.id.sbFps) != null && home.findViewById(R.id.etNick) != null);
        idle();
        return home;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parses the file afresh on each call, so it sees every write made since the last call; gives
     * null when the key is absent.
     */
    private static String value(File ini, String section, String key) throws Exception {
        return new Ini(ini).get(section, key);
    }

    /**
     * Returns an empty string unless the latest dialog is a MaterialDialog that is showing, so
     * waitFor can poll it before any dialog exists without a failed cast or a null dereference.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing() ? ((MaterialDialog) dialog).getContentView().getText().toString() : "";
    }

    /**
     * Presses the positive button of the latest dialog; a MaterialDialog must be open, or the cast
     * fails.
     */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /**
     * Clicks the view with the given id inside the latest dialog, such as a graphics or vegetation
     * row.
     */
    private static void choose(int row) {
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        idle();
    }
}
