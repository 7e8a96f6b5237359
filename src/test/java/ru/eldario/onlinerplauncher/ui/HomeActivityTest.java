package ru.eldario.onlinerplauncher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.eldario.onlinerplauncher.AndroidSystem.*;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.eldario.onlinerplauncher.AndroidSystem;
import ru.eldario.onlinerplauncher.MainActivity;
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
        assertEquals("Beta", ((TextView) row(list, 1).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void gameMissingOpensMainActivity() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
