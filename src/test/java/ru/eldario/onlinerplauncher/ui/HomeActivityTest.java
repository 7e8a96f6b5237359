/*
 * Checks HomeActivity's server list fetched from URL_ONLINE_API, the ini rewrite and game start
 * after a tap, the fallback to the cached list, the help overlay and the redirect when the game is
 * absent. setUp serves an empty update description and two servers, Alpha and Beta, before each
 * test. installGameWithIni decides whether the game counts as installed.
 */
package ru.eldario.onlinerplauncher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.eldario.onlinerplauncher.AndroidSystem.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import ru.eldario.onlinerplauncher.AndroidSystem;
import ru.eldario.onlinerplauncher.R;
import ru.eldario.onlinerplauncher.SharedPref;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        AndroidSystem.setUp();
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update", "{}"));
        prefs().saveString(SharedPref.URL_ONLINE_API, serve("/servers",
                "[{\"serverid\":1,\"name\":\"Alpha\",\"online\":10},{\"serverid\":2,\"name\":\"Beta\",\"online\":20}]"));
    }

    @Test
    public void startShowsServedServers() {
        installGameWithIni(1, "[samp]\nserverid=0\n");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.rvServers);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Rows keep the served order, so index 1 is Beta.
        assertEquals("Beta", ((TextView) row(list, 1).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void tapOnServerWritesItsIdAndStartsTheGame() {
        File ini = installGameWithIni(1, "[samp]\nserverid=0\n");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.rvServers);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Tapping Beta writes its id into the ini in the spaced "serverid = 2" form and starts the
        // game activity that the assert names.
        row(list, 1).performClick();
        assertEquals("com.rockstargames.samp/.SAMP", waitForStarted(home).getComponent().flattenToShortString());
        assertTrue(read(ini).contains("serverid = 2"));
    }

    @Test
    public void tapThenLeavingTheScreenStartsNoGame() {
        File ini = installGameWithIni(1, "[samp]\nserverid=0\n");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        RecyclerView list = home.findViewById(R.id.rvServers);
        // Waits for the start-up update check and the list, lets pending work settle, then clears
        // requests so that the next /update can only come from the tap.
        waitFor(() -> requests.contains("/update") && list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        idleAwhile();
        requests.clear();
        row(list, 1).performClick();
        // The tap repeats the update check, and the screen is destroyed while it runs; afterwards
        // no game may start and the ini must keep its unspaced "serverid=0".
        waitForRequest("/update");
        controller.pause().stop().destroy();
        idleAwhile();
        assertNull(nextStarted(home));
        assertTrue(read(ini).contains("serverid=0"));
    }

    @Test
    public void cachedServersShowWhenTheListIsUnreachable() {
        installGameWithIni(1, "[samp]\n");
        // SERVERS_LIST holds a cached list and the online API points at an unserved path, so the
        // fetch fails and the single cached entry is shown.
        prefs().saveString(SharedPref.SERVERS_LIST, "[{\"serverid\":3,\"name\":\"Cached\"}]");
        prefs().saveString(SharedPref.URL_ONLINE_API, url("/down"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.rvServers);
        waitFor(() -> requests.contains("/down"));
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Cached", ((TextView) row(list, 0).findViewById(R.id.tvName)).getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void helpOpensOverHomeAndBackClosesIt() {
        installGameWithIni(1, "[samp]\n");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View container = home.findViewById(R.id.helpFragmentContainer);
        // The help fragment opens in helpFragmentContainer and makes it visible; back removes the
        // fragment and hides the container instead of finishing HomeActivity.
        home.showHelpFragment();
        waitFor(() -> home.findViewById(R.id.tvHelp) != null);
        assertEquals(View.VISIBLE, container.getVisibility());
        home.onBackPressed();
        waitFor(() -> home.findViewById(R.id.tvHelp) == null);
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(home.isFinishing());
    }

    @Test
    public void gameMissingOpensMainActivity() {
        // Without installGameWithIni the game counts as missing, so HomeActivity starts
        // MainActivity and finishes.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("ru.eldario.onlinerplauncher/.MainActivity", nextStarted(home).getComponent().flattenToShortString());
        assertTrue(home.isFinishing());
    }
}
