/*
 * Runs the home screen against a local server with the game installed and dumps its visible text
 * to stdout, so it asserts nothing beyond the list loading.
 */
package ru.eldario.onlinerplauncher;

import static ru.eldario.onlinerplauncher.AndroidSystem.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.eldario.onlinerplauncher.ui.HomeActivity;

/**
 * The README's start command: opens HomeActivity under Robolectric with the game installed, storage
 * granted and the server list served on 127.0.0.1, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        AndroidSystem.setUp();
        installGameWithIni(1, "[samp]\nnick=Player\nserverid=1\n");
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update.json", "{}"));
        prefs().saveString(SharedPref.URL_ONLINE_API, serve("/servers.json",
                "[{\"serverid\":1,\"name\":\"Online RP 01\",\"online\":412},"
                        + "{\"serverid\":2,\"name\":\"Online RP 02\",\"online\":238}]"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.rvServers);
        // The server list loads in the background, so printing waits until the adapter holds rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        row(list, 0);
        System.out.println("=== HomeActivity ===");
        print(home.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints non-empty TextView text in layout order; a view
     * that is not visible is skipped together with all of its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
