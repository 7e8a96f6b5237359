/*
 * Robolectric tests drive the shop tab of HomeActivity, a donation form with account, sum and
 * email fields and a server spinner filled from the online API, whose button sends a request to
 * the donate URL. setUp installs the game with serverid 0, serves two servers, points the donate
 * URL at /donate without serving it yet, and opens the tab; each test then serves the answer it
 * needs. fill and select set the form, and the tests check the button state, the request sent, the
 * ini and the activity started from the answer.
 */
package ru.eldario.onlinerplauncher.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.eldario.onlinerplauncher.AndroidSystem.*;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.eldario.onlinerplauncher.AndroidSystem;
import ru.eldario.onlinerplauncher.R;
import ru.eldario.onlinerplauncher.SharedPref;
import ru.eldario.onlinerplauncher.ui.HomeActivity;
import ru.eldario.onlinerplauncher.ui.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {
    /**
     * The installed game ini, which is checked for the serverid written after a donation.
     */
    private File ini;
    /**
     * Built once per test and kept open across tab switches.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        AndroidSystem.setUp();
        ini = installGameWithIni(1, "[samp]\nserverid=0\n");
        prefs().saveString(SharedPref.URL_UPDATE, serve("/update", "{}"));
        // Two servers make the spinner hold three items, which openShop waits for; position 0
        // leaves the button disabled, and position 2 maps to server 7.
        prefs().saveString(SharedPref.URL_ONLINE_API, serve("/servers",
                "[{\"serverid\":1,\"name\":\"Alpha\",\"online\":10},{\"serverid\":7,\"name\":\"Beta\",\"online\":20}]"));
        prefs().saveString(SharedPref.URL_DONATE_API, url("/donate"));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        openShop();
    }

    @Test
    public void validFormSendsDonationAndOpensPaymentPage() {
        // Served only now, so each test can give /donate its own answer.
        serve("/donate", "{\"status\":\"ok\",\"url\":\"http://127.0.0.1/pay/42\"}");
        // Position 2 is server 7; the nick, sum and email contain characters that must be
        // URL-encoded.
        fill("Neo_[1]=x", "150", "a+b@mail.ru", 2);
        assertTrue(button().isEnabled());
        button().performClick();

        Intent page = waitForStarted(home);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/pay/42", page.getStringExtra("EXTRA_WEB_VIEW_URL"));
        // The query carries server, nickname, sum and email in that order, each percent-encoded: [
        // becomes %5B, ] %5D, = %3D, + %2B and @ %40.
        assertTrue(requests.contains("/donate?server=7&nickname=Neo_%5B1%5D%3Dx&sum=150&email=a%2Bb%40mail.ru"));
        // Sending also stores the chosen server id in the ini, replacing the 0 from setUp.
        assertTrue(read(ini).matches("(?s).*serverid\\s*=\\s*7\\s.*"));
    }

    @Test
    public void buttonFollowsFormRulesAndEmailIsKept() {
        assertFalse(button().isEnabled());
        // The Cyrillic letters and the space are dropped from the account, which leaves Neo_1;
        // with spinner position 0 the button stays disabled.
        fill("Игрок Neo_1", "100", "a@b.ru", 0);
        assertEquals("Neo_1", text(R.id.etAccount).getText().toString());
        assertFalse(button().isEnabled());
        select(1);
        assertTrue(button().isEnabled());
        // Clearing any one field disables the button, and restoring that field enables it again.
        for (int id : new int[] {R.id.etAccount, R.id.etSum, R.id.etEmail}) {
            String old = text(id).getText().toString();
            text(id).setText("");
            assertFalse(button().isEnabled());
            text(id).setText(old);
            assertTrue(button().isEnabled());
        }
        // A sum of 0 also disables the button.
        text(R.id.etSum).setText("0");
        assertFalse(button().isEnabled());

        // After leaving for the play tab and coming back, the email typed earlier is shown again.
        home.findViewById(R.id.rlPlay).performClick();
        openShop();
        assertEquals("a@b.ru", text(R.id.etEmail).getText().toString());
    }

    @Test
    public void errorAnswerShowsMessageAndFailureRestoresButton() {
        // An error status shows its message in a dialog and opens no page, even though the answer
        // has a url.
        serve("/donate", "{\"status\":\"error\",\"url\":\"http://127.0.0.1/pay\",\"message\":\"Аккаунт не найден\"}");
        fill("Neo", "100", "a@b.ru", 1);
        button().performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Аккаунт не найден", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertNull(nextStarted(home));

        // Nothing is served at this path, so the request fails.
        prefs().saveString(SharedPref.URL_DONATE_API, url("/missing"));
        button().performClick();
        // While the request runs the progress bar shows; once it fails, the button is shown again
        // and the progress bar hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.pbReplenish).getVisibility());
        waitFor(() -> button().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.pbReplenish).getVisibility());
    }

    @Test
    public void answerArrivingAfterTheViewIsGoneIsDropped() {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Rx errors that can't be delivered to a subscriber go to this list instead of the default
        // handling, so the test can assert that none occurred.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            serve("/donate", "{\"status\":\"ok\",\"url\":\"http://127.0.0.1/pay/1\"}");
            fill("Neo", "100", "a@b.ru", 1);
            button().performClick();
            // The fragment is detached only after the request has reached the server, so the
            // answer arrives once the view is gone.
            waitForRequest("/donate");
            FragmentManager fragments = home.getSupportFragmentManager();
            Fragment shop = fragments.findFragmentById(R.id.fragmentContainer);
            fragments.beginTransaction().detach(shop).commitNow();
            idleAwhile();
            // The late answer neither raises an Rx error nor opens the payment page.
            assertTrue(errors.toString(), errors.isEmpty());
            assertNull(nextStarted(home));

            // After reattaching, the server list loads again into the new spinner.
            fragments.beginTransaction().attach(shop).commitNow();
            waitFor(() -> ((Spinner) home.findViewById(R.id.spDesc)).getCount() == 3);
        } finally {
            // Restores the global Rx handler so later tests are unaffected.
            RxJavaPlugins.reset();
        }
    }

    /**
     * Switches to the shop tab and waits until the server list has filled the spinner.
     */
    private void openShop() {
        home.findViewById(R.id.shoppingFragment).performClick();
        waitFor(() -> home.findViewById(R.id.spDesc) != null
                && ((Spinner) home.findViewById(R.id.spDesc)).getCount() == 3);
    }

    private void fill(String nick, String sum, String email, int server) {
        text(R.id.etAccount).setText(nick);
        text(R.id.etSum).setText(sum);
        text(R.id.etEmail).setText(email);
        select(server);
    }

    /**
     * Advances the main looper by 100 ms so the spinner's item-selected callback, which Android
     * delivers after setSelection returns, has run before the button is checked.
     */
    private void select(int position) {
        ((Spinner) home.findViewById(R.id.spDesc)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private TextView text(int id) {
        return home.findViewById(id);
    }

    private View button() {
        return home.findViewById(R.id.btnReplenish);
    }

}
