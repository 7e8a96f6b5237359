package ru.eldario.onlinerplauncher.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.eldario.onlinerplauncher.AndroidSystem.*;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.eldario.onlinerplauncher.AndroidDownloads;
import ru.eldario.onlinerplauncher.AndroidSystem;
import ru.eldario.onlinerplauncher.R;
import ru.eldario.onlinerplauncher.SharedPref;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDownloads.class)
public class UpdateTest {

    @Before
    public void setUp() {
        AndroidSystem.setUp();
        installGameWithIni(1, "[samp]\nserverid=0\n");
        prefs().saveString(SharedPref.URL_ONLINE_API, serve("/servers", "[]"));
    }

    @Test
    public void newerLauncherIsDownloadedAndOfferedToTheInstaller() {
        String apk = serve("/launcher.apk", "launcher bytes");
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update",
                "{\"launcher\":{\"versionCode\":25,\"name\":\"launcher.apk\",\"url\":\"" + apk + "\"}}"));
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        bindUpdateService();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        waitFor(() -> home.findViewById(R.id.btnUpdate) != null);
        home.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> storage("Download/launcher.apk").exists() && home.findViewById(R.id.helpFragmentContainer).getVisibility() == View.GONE);

        assertEquals("launcher bytes", read(storage("Download/launcher.apk")));
        Intent install = shadowOf(home).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(install.getAction())) install = shadowOf(home).getNextStartedActivity();
        assertEquals("content://ru.eldario.onlinerplauncher.fileprovider/downloads/launcher.apk", install.getData().toString());
    }
}
