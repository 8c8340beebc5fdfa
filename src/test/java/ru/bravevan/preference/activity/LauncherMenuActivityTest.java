/*
 * Robolectric checks of the launcher menu. The first checks which buttons a fresh start shows, and
 * the starting gold, energy and VIP level found in player storage. The second drives the rules
 * button twice: once when a browser can take the intent, and once when no activity can. Each
 * activity is built through setup, so its whole start sequence up to resume has run before any
 * assertion.
 */
package ru.bravevan.preference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.game.PlayerStorage;
import app.game.VipPrefs;
import ru.bravevan.preference.R;

@RunWith(RobolectricTestRunner.class)
public class LauncherMenuActivityTest {

    @Test
    public void startsWithItsButtonsAndTheWelcomeValues() {
        // Nothing is stored before this build, so the values read below are the ones the launcher
        // writes on a first start: 3000 gold, 1000 energy and bronze VIP.
        LauncherMenuActivity activity = Robolectric.buildActivity(LauncherMenuActivity.class).setup().get();

        for (int id : new int[] { R.id.launcher_menu_btnStart, R.id.launcher_menu_btnRules,
                R.id.launcher_menu_btnSettings, R.id.launcher_menu_btnStore }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The cheat button stays hidden on a normal start, while the four menu buttons above are
        // visible.
        assertEquals(View.GONE, activity.findViewById(R.id.launcher_menu_btnCheat).getVisibility());
        assertEquals(3000, PlayerStorage.getGold(activity));
        assertEquals(1000, PlayerStorage.getEnergy(activity));
        assertEquals(VipPrefs.VipType.VipTypeBronze, VipPrefs.getVipType(activity));
    }

    @Test
    public void rulesOpenTheRulesPageOrToastWithoutABrowser() {
        LauncherMenuActivity activity = Robolectric.buildActivity(LauncherMenuActivity.class).setup().get();
        // Idling the main looper runs the queued startup work, including the sign-in request that
        // has to be answered and cleared before the click.
        shadowOf(Looper.getMainLooper()).idle();
        // never signed in: the sign-in screen comes up over the menu; the player cancels it
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the started list makes the next getNextStartedActivity return only the intent
        // the rules click produces.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.launcher_menu_btnRules).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ru.wikipedia.org", view.getData().getHost());

        // checkActivities(true) makes Robolectric refuse any intent that no activity resolves. The
        // second click therefore takes the no-browser branch: nothing is started and a toast
        // appears instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.launcher_menu_btnRules).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Не обнаружено браузера для просмотра страницы с правилами!", ShadowToast.getTextOfLatestToast());
    }
}
