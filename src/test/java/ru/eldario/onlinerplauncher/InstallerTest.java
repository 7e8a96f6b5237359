/*
 * Drives the install flow end to end under Robolectric: MainActivity checks free space and picks a
 * package, InstallActivity fetches or reuses the cache archive, unpacks it into the game data
 * folder and fetches the apk, then hands over to FinishActivity. Each test builds InstallActivity
 * from the intent() helper, whose extras point at files registered with serve(). Downloads and
 * unpacking run off the main thread, so the tests poll with waitFor. The shared requests log
 * records every fetched path in order. AndroidSystem.setUp() runs before each scenario so storage,
 * permissions and that log start fresh.
 */
package ru.eldario.onlinerplauncher;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.eldario.onlinerplauncher.AndroidSystem.*;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads go through the AndroidDownloads shadow of DownloadManager, so fetched paths show up in
 * requests and the files appear in the emulated Download folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDownloads.class)
public class InstallerTest {
    /**
     * Game data folder, relative to the storage root; sevenZip() prefixes each entry with data/
     * plus the same package folder, so an archive unpacked under Android/ lands here.
     */
    private static final String DATA = "Android/data/com.rockstargames.gtasa/";

    @Before
    public void setUp() {
        AndroidSystem.setUp();
    }

    @Test
    public void fullInstallStartsOnlyWithEnoughFreeSpace() throws IOException {
        String downloads = storage("Download").getPath();
        // ShadowStatFs counts 4096-byte blocks, so 256_000 available blocks is 1000 MB, below the
        // 4200 MB the dialog names, and no activity may start.
        ShadowStatFs.registerStats(downloads, 2_000_000, 256_000, 256_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonFull).performClick();
        String text = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
        assertTrue(text, text.contains("4200") && text.contains("1000"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // 768_000 blocks is 3000 MB, still under 4200, yet the start goes through because
        // samp-cache-full.7z already sits in Download; the file is one byte long, so only its
        // presence counts.
        ShadowStatFs.registerStats(downloads, 2_000_000, 768_000, 768_000);
        write("Download/samp-cache-full.7z", new byte[1]);
        main.findViewById(R.id.buttonFull).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own start.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("is_full", false));

        // 1_280_000 blocks is 5000 MB, enough even without the archive, so the full install starts
        // with both download URLs.
        ShadowStatFs.registerStats(downloads, 2_000_000, 1_280_000, 1_280_000);
        storage("Download/samp-cache-full.7z").delete();
        main.findViewById(R.id.buttonFull).performClick();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals("samp-full.apk", install.getStringExtra("filename"));
        assertEquals("samp-cache-full.7z", install.getStringExtra("cache_filename"));
        assertTrue(install.getBooleanExtra("is_full", false));
        assertFalse(install.getBooleanExtra("is_update", true));
        assertTrue(install.getStringExtra("url").startsWith("https://") && install.getStringExtra("cache_url").startsWith("https://"));
    }

    @Test
    public void chooserOpensHelpManualLinkAndUpdate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonQuestion).performClick();
        // The intent started by the help button is fed to a real HelpActivity to check that it
        // shows the help text.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(help.getString(R.string.help_text), ((TextView) help.findViewById(R.id.tvHelp)).getText().toString());
        main.findViewById(R.id.buttonHands1).performClick();
        assertEquals(MainActivity.ONLINE_INSTRUCTION, shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.buttonLiteUpdate).performClick();
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("is_update", false));
        assertEquals("samp-extras.7z", update.getStringExtra("extras_filename"));
    }

    @Test
    public void firstInstallFetchesCacheUnpacksItThenOffersTheFetchedApk() throws IOException {
        // finished() waits for InstallActivity to close and returns the FinishActivity intent it
        // left behind.
        Intent finish = finished(start(false));
        // The cache archive is requested before the apk; both come from the files that intent()
        // serves.
        assertEquals(asList("/cache.7z", "/game.apk"), requests);
        // The archive entry files/cache.txt ends up under DATA, and the apk is saved in Download
        // under its filename extra.
        assertEquals("cache", read(storage(DATA + "files/cache.txt")));
        assertEquals("apk bytes", read(storage("Download/game.apk")));
        assertEquals("game.apk", finish.getStringExtra("filename"));

        FinishActivity done = Robolectric.buildActivity(FinishActivity.class, finish).setup().get();
        done.findViewById(R.id.buttonInstall).performClick();
        Intent offer = shadowOf(done).getNextStartedActivity();
        // The install offer passes the apk through the app's file provider under its downloads
        // path, not as a file URI.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, offer.getAction());
        assertEquals("content://ru.eldario.onlinerplauncher.fileprovider/downloads/game.apk", offer.getDataString());
        done.findViewById(R.id.buttonHands3).performClick();
        assertEquals(MainActivity.ONLINE_INSTRUCTION, shadowOf(done).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateReplacesLoaderFilesAndNeedsTheGameData() throws IOException {
        // Seeds the files an update must remove (the SAMP folder, the texdb/samp contents and
        // texdb/samp.img) and one texdb file it must leave alone.
        write(DATA + "files/SAMP/old.txt", "old");
        write(DATA + "files/texdb/samp/loader.txt", "loader");
        write(DATA + "files/texdb/samp.img", "img");
        write(DATA + "files/texdb/keep.txt", "keep");
        finished(start(true));
        // An update fetches the extras archive in place of the cache archive, then the apk.
        assertEquals(asList("/extras.7z", "/game.apk"), requests);
        assertFalse(storage(DATA + "files/SAMP").exists());
        assertFalse(storage(DATA + "files/texdb/samp/loader.txt").exists());
        assertFalse(storage(DATA + "files/texdb/samp.img").exists());
        assertTrue(storage(DATA + "files/texdb/keep.txt").exists());
        // The extras entry is unpacked into texdb/samp after the old contents are cleared, so only
        // the new file remains there.
        assertEquals("extras", read(storage(DATA + "files/texdb/samp/extras.txt")));

        // After a fresh setUp there is no game data, so the update asks via dir_body_lite3;
        // declining closes the screen before any download.
        AndroidSystem.setUp();
        InstallActivity noData = start(true);
        choose(R.string.dir_body_lite3, DialogAction.NEGATIVE);
        assertTrue(noData.isFinishing());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void backAndCancelAreRefusedWhileUnpacking() throws IOException {
        // Unpack tasks are captured and never run, so InstallActivity stays in its unpacking state
        // for the whole test.
        List<Runnable> unpacking = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(unpacking::add);
        // With the archive already in Download, nothing needs downloading, and the single captured
        // task is the unpack.
        write("Download/cache.7z", sevenZip("files/cache.txt", "cache"));
        InstallActivity install = start(false);
        assertEquals(1, unpacking.size());
        // Back and cancel are each refused with their own toast, and the activity keeps running.
        install.onBackPressed();
        assertEquals(install.getString(R.string.error_not_done), ShadowToast.getTextOfLatestToast());
        install.findViewById(R.id.buttonCancel).performClick();
        assertEquals(install.getString(R.string.error_not_done_unpacking), ShadowToast.getTextOfLatestToast());
        assertFalse(install.isFinishing());
    }

    @Test
    public void failedUnpackOrDownloadStopsTheInstallAndLetsTheUserLeave() throws IOException {
        // A file that is not a 7z archive makes the unpack fail; the archive was already present
        // and the install stops, so nothing is requested, not even the apk.
        write("Download/cache.7z", "not an archive");
        InstallActivity broken = start(false);
        waitFor(() -> title(broken).equals(broken.getString(R.string.error_unpack_title)));
        assertTrue(requests.isEmpty());
        broken.onBackPressed();
        assertTrue(broken.isFinishing());

        AndroidSystem.setUp();
        // /lost.7z is never served, so the cache download fails and the title switches to the
        // download error.
        InstallActivity failed = Robolectric.buildActivity(InstallActivity.class, intent(false).putExtra("cache_url", url("/lost.7z"))).setup().get();
        waitFor(() -> title(failed).equals(failed.getString(R.string.error_dw_title)));
        // The download polling thread is read by reflection and awaited, so cancel is pressed only
        // after polling has stopped.
        Thread polling = ReflectionHelpers.getField(failed, "downloadThread");
        waitFor(() -> !polling.isAlive());
        failed.findViewById(R.id.buttonCancel).performClick();
        assertTrue(failed.isFinishing());

        // With storage permission denied, back finishes the screen right away instead of being
        // refused.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InstallActivity again = start(false);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void cacheAndGameFolderDecideBetweenUnpackingAndFetching() throws IOException {
        // Scenario one: the archive is present and there is no game folder, so it is unpacked
        // without being fetched and only the apk is requested.
        write("Download/cache.7z", sevenZip("files/cache.txt", "cache"));
        finished(start(false));
        assertEquals(asList("/game.apk"), requests);
        assertTrue(storage(DATA + "files/cache.txt").exists());

        AndroidSystem.setUp();
        write("Download/cache.7z", sevenZip("files/cache.txt", "cache"));
        // Scenario two: the archive is present but the game folder already holds data, so
        // dir_body_lite asks first; NEGATIVE keeps old.txt and skips the unpack.
        write(DATA + "files/old.txt", "old");
        InstallActivity keep = start(false);
        choose(R.string.dir_body_lite, DialogAction.NEGATIVE);
        finished(keep);
        assertEquals(asList("/game.apk"), requests);
        assertTrue(storage(DATA + "files/old.txt").exists());
        assertFalse(storage(DATA + "files/cache.txt").exists());

        AndroidSystem.setUp();
        write("Download/cache.7z", sevenZip("files/cache.txt", "cache"));
        write(DATA + "files/old.txt", "old");
        // Scenario three: POSITIVE wipes both the data folder and the game's obb folder before
        // unpacking.
        write("Android/obb/com.rockstargames.gtasa/main.obb", "obb");
        InstallActivity again = start(false);
        choose(R.string.dir_body_lite, DialogAction.POSITIVE);
        finished(again);
        assertEquals(asList("/game.apk"), requests);
        assertFalse(storage(DATA + "files/old.txt").exists());
        assertFalse(storage("Android/obb/com.rockstargames.gtasa/main.obb").exists());
        assertTrue(storage(DATA + "files/cache.txt").exists());

        AndroidSystem.setUp();
        // Scenario four: there is no archive, so dir_body_lite2 asks instead; POSITIVE wipes the
        // old data, fetches the archive and unpacks it.
        write(DATA + "files/old.txt", "old");
        InstallActivity fetch = start(false);
        choose(R.string.dir_body_lite2, DialogAction.POSITIVE);
        finished(fetch);
        assertEquals(asList("/cache.7z", "/game.apk"), requests);
        assertFalse(storage(DATA + "files/old.txt").exists());
        assertTrue(storage(DATA + "files/cache.txt").exists());
    }

    /**
     * setup() drives the activity through create, start and resume with the extras from intent(),
     * so the install has begun when this returns.
     */
    private static InstallActivity start(boolean update) throws IOException {
        return Robolectric.buildActivity(InstallActivity.class, intent(update)).setup().get();
    }

    /**
     * Serves game.apk, a cache archive holding files/cache.txt and an extras archive holding
     * files/texdb/samp/extras.txt, then passes their URLs; is_full is always true, and update
     * chooses between the cache path and the extras path.
     */
    private static Intent intent(boolean update) throws IOException {
        return new Intent(app(), InstallActivity.class)
                .putExtra("url", serve("/game.apk", "apk bytes")).putExtra("filename", "game.apk")
                .putExtra("cache_url", serve("/cache.7z", sevenZip("files/cache.txt", "cache")))
                .putExtra("cache_filename", "cache.7z").putExtra("is_full", true).putExtra("is_update", update)
                .putExtra("extras_url", serve("/extras.7z", sevenZip("files/texdb/samp/extras.txt", "extras")))
                .putExtra("extras_filename", "extras.7z");
    }

    /**
     * Waits until the activity finishes, then requires the next started activity to be
     * FinishActivity.
     */
    private static Intent finished(InstallActivity install) {
        waitFor(install::isFinishing);
        Intent finish = shadowOf(install).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        return finish;
    }

    private static String title(InstallActivity install) {
        return ((TextView) install.findViewById(R.id.textViewDownload)).getText().toString();
    }

    /**
     * Checks that the latest dialog shows exactly the expected string before pressing, so a test
     * fails on the wrong prompt instead of answering it.
     */
    private static void choose(int content, DialogAction action) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(content), dialog.getContentView().getText().toString());
        dialog.getActionButton(action).performClick();
    }

    /**
     * Builds a one-entry archive in memory; finish() writes the archive headers, and
     * channel.array() can be longer than the data written, so the copy is trimmed to size().
     */
    private static byte[] sevenZip(String name, String content) throws IOException {
        SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel();
        try (SevenZOutputFile out = new SevenZOutputFile(channel)) {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName("data/com.rockstargames.gtasa/" + name);
            out.putArchiveEntry(entry);
            out.write(content.getBytes("UTF-8"));
            out.closeArchiveEntry();
            out.finish();
            return Arrays.copyOf(channel.array(), (int) channel.size());
        }
    }
}
