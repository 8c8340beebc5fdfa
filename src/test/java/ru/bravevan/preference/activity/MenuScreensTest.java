/*
 * Robolectric checks of the screens reached from the launcher menu: the game browser and its
 * result back to the launcher, the way into a new offline game, the new-match settings with their
 * pickers and convention, the convention editor including a rebuild from saved state, the settings
 * toggles and the cheat panel. Screens are chained as they are at runtime. A check reads the
 * intent one screen started through its shadow, builds the next activity from that intent, and
 * hands results back with receiveResult. The helpers wrap the steps that recur: cancelling the
 * first sign-in, choosing a match kind and pressing dialog buttons.
 */
package ru.bravevan.preference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.game.ConventionRules;
import app.game.FeatureFlags;
import app.game.PlayerStorage;
import app.game.VipPrefs;
import ru.bravevan.preference.R;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Every launcher built here finds no stored account and starts the interactive sign-in for
     * result. Cancelling it and clearing the started list means later lookups see only what the
     * caller triggers.
     */
    private static LauncherMenuActivity launcher() {
        LauncherMenuActivity launcher = Robolectric.buildActivity(LauncherMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // never signed in: the player cancels the sign-in screen that comes up over the menu
        Intent signIn = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        shadowOf(launcher).clearNextStartedActivities();
        return launcher;
    }

    /** Clicks "Игра" and answers the browser's request with the given match kind. */
    private static void browse(LauncherMenuActivity launcher, String matchKind) {
        launcher.findViewById(R.id.launcher_menu_btnStart).performClick();
        ShadowActivity.IntentForResult browser = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(GameBrowserActivity.class.getName(), browser.intent.getComponent().getClassName());
        // The list is cleared before the result is delivered, so the launcher's reaction to it is
        // the only started intent the caller reads next.
        shadowOf(launcher).clearNextStartedActivities();
        // The result carries only the match_kind extra, and the launcher branches on it. The
        // callers here pass mk_new_offline.
        shadowOf(launcher).receiveResult(browser.intent, Activity.RESULT_OK,
                new Intent().putExtra("match_kind", matchKind));
    }

    /**
     * Clicks a button of the most recent dialog, then idles the looper so work the click posts,
     * such as starting an activity, has run before the caller checks.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works only for dialogs built on the shared layout that holds common_dialog_message; other
     * dialogs have no such view.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_message)).getText().toString();
    }

    /**
     * Rows react to clicks on their description view, so the click goes there. The view holder
     * exists only for positions that setup has already laid out.
     */
    private static void clickRow(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.game_item_description).performClick();
    }

    @Test
    public void gameBrowserOffersItsGamesAndReturnsTheChoiceToTheLauncher() throws Exception {
        LauncherMenuActivity launcher = launcher();
        launcher.findViewById(R.id.launcher_menu_btnStart).performClick();
        // The browser is built from the very intent the launcher started, so the result the
        // browser sets can later be handed back to the launcher under that intent.
        Intent open = shadowOf(launcher).getNextStartedActivityForResult().intent;

        GameBrowserActivity browser = Robolectric.buildActivity(GameBrowserActivity.class, open).setup().get();
        RecyclerView list = browser.findViewById(R.id.game_browser_list);
        // With no saved game the list has three rows. Rows 1 and 2 both lead to the
        // online-unavailable dialog and leave the browser open.
        assertEquals(3, list.getAdapter().getItemCount());
        clickRow(list, 1);
        assertTrue(dialogMessage().contains("онлайн-игры временно недоступны"));
        clickRow(list, 2);
        assertTrue(dialogMessage().contains("онлайн-игры временно недоступны"));
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.game_browser_btnCancel).performClick();
        assertTrue(browser.isFinishing());

        // An empty lastGame file in the files directory is enough to add a continue row at the
        // top, raising the count from three to four.
        new File(launcher.getFilesDir(), "lastGame").createNewFile();
        browser = Robolectric.buildActivity(GameBrowserActivity.class, open).setup().get();
        list = browser.findViewById(R.id.game_browser_list);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Продолжить офлайн игру",
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.game_item_description)).getText());
        clickRow(list, 0);
        assertTrue(browser.isFinishing());
        // The launcher and browser are built separately here, so the browser's result code and
        // intent are passed to the launcher by hand.
        shadowOf(launcher).receiveResult(open, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameplayActivity.class.getName(), game.getComponent().getClassName());
        // The default of true means this passes only if the launcher stored start_new_game as
        // false explicitly.
        assertFalse(game.getBooleanExtra("start_new_game", true));
    }

    @Test
    public void newOfflineGameOpensTheSettingsOrWithoutGoldTheCoinsDialog() {
        LauncherMenuActivity launcher = launcher();
        browse(launcher, "mk_new_offline");
        assertEquals(NewMatchSettingsActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // Adding the negative of the current balance brings gold to exactly zero. With no gold,
        // the same choice shows the not-enough-coins dialog instead of the settings screen.
        PlayerStorage.addGold(launcher, -PlayerStorage.getGold(launcher));
        browse(launcher, "mk_new_offline");
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(dialogMessage().startsWith("Недостаточно монет"));
        // The positive button of that dialog leads to the store.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(StoreActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The index is a position in the picker's list, not the value itself. In the check below,
     * index 1 gives a bet of 10 and index 2 gives a bullet of 20.
     */
    private static void pick(Button button, int index) {
        button.performClick();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.iid_value)).setValue(index);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void newMatchSettingsPickStakesAndConventionThenStartTheGame() {
        // Set before the build so the screen starts with gold VIP already in storage.
        VipPrefs.setVipType(RuntimeEnvironment.getApplication(), VipPrefs.VipType.VipTypeGold);
        NewMatchSettingsActivity activity = Robolectric.buildActivity(NewMatchSettingsActivity.class).setup().get();
        Button bet = activity.findViewById(R.id.new_match_settings_bet);
        Button bullet = activity.findViewById(R.id.new_match_settings_bullet);
        Button convention = activity.findViewById(R.id.new_match_settings_convention);
        assertEquals("Ставка : 20", bet.getText().toString());
        assertEquals("Пуля : 10", bullet.getText().toString());
        assertEquals("Конвенция: СОЧИ", convention.getText().toString());

        pick(bet, 1);
        assertEquals("Ставка : 10", bet.getText().toString());
        pick(bullet, 2);
        assertEquals("Пуля : 20", bullet.getText().toString());

        convention.performClick();
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConventionEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        // A map holding only ConventionSystem = 2 makes the button show the label asserted below.
        // The same map must come out unchanged in the game intent.
        HashMap<String, Integer> piter = new HashMap<>();
        piter.put("ConventionSystem", 2);
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("convention", piter));
        assertEquals("Конвенция: ПИТЕР", convention.getText().toString());

        activity.findViewById(R.id.new_match_settings_proceed).performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameplayActivity.class.getName(), game.getComponent().getClassName());
        // Here every default is false or 0, so each extra must really be present for the checks to
        // pass.
        assertTrue(game.getBooleanExtra("start_new_game", false));
        assertEquals(10, game.getIntExtra("vist_price", 0));
        assertEquals(20, game.getIntExtra("pulya_size", 0));
        assertEquals(piter, game.getSerializableExtra("convention"));
        // The match name is generated, so only its prefix is fixed.
        assertTrue(game.getStringExtra("match_name").startsWith("game "));
    }

    @Test
    public void conventionEditorSelectsTheSystemTogglesItsSwitchesAndAppliesTheMap() {
        // Without ConventionSystem in the map, the editor still starts with the Sochi system
        // selected.
        HashMap<String, Integer> withoutSystem = ConventionRules.defaultSettings();
        withoutSystem.remove("ConventionSystem");
        ConventionEditorActivity editor = Robolectric.buildActivity(ConventionEditorActivity.class,
                new Intent().putExtra("convention", withoutSystem)).setup().get();
        Button sochi = editor.findViewById(R.id.conventions_bntSochi);
        Button rostov = editor.findViewById(R.id.conventions_bntRostov);
        ListView list = editor.findViewById(R.id.conventions_lstContent);
        assertTrue(sochi.isSelected());
        assertEquals(4, list.getAdapter().getCount());
        // Rows are taken straight from the adapter with no view to reuse. The first Sochi row gets
        // its true button pressed before the system is switched, and the applied map still reports
        // ProgressPassesExit as 1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.convention_item_btnTrue).performClick();

        rostov.performClick();
        assertTrue(rostov.isSelected());
        assertFalse(sochi.isSelected());
        // Switching to the Rostov system shrinks the list from four rows to one, whose title is
        // asserted next.
        assertEquals(1, list.getAdapter().getCount());
        View prikupBonus = list.getAdapter().getView(0, null, list);
        assertEquals("Премия за прикуп", ((TextView) prikupBonus.findViewById(R.id.convention_item_title)).getText());
        prikupBonus.findViewById(R.id.convention_item_btnFalse).performClick();
        assertTrue(prikupBonus.findViewById(R.id.convention_item_btnFalse).isSelected());

        editor.findViewById(R.id.conventions_btnApply).performClick();
        HashMap<?, ?> result = (HashMap<?, ?>) shadowOf(editor).getResultIntent().getSerializableExtra("convention");
        // The applied map stores choices as integers: the Rostov system as 1, and the false button
        // as 0 for PrikupBonus.
        assertEquals(1, result.get("ConventionSystem"));
        assertEquals(1, result.get("ProgressPassesExit"));
        assertEquals(0, result.get("PrikupBonus"));
    }

    /**
     * Returns an unstarted controller so each caller chooses how to set it up. Every call builds a
     * fresh intent holding a new default map.
     */
    private static ActivityController<ConventionEditorActivity> conventionEditor() {
        return Robolectric.buildActivity(ConventionEditorActivity.class,
                new Intent().putExtra("convention", ConventionRules.defaultSettings()));
    }

    @Test
    public void conventionEditorKeepsTheChangesWhenTheScreenIsRebuilt() {
        ActivityController<ConventionEditorActivity> controller = conventionEditor().setup();
        controller.get().findViewById(R.id.conventions_bntRostov).performClick();
        Bundle saved = new Bundle();
        // State is saved before the teardown, the order the system uses when it rebuilds a screen.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // the system hands the rebuilt screen its own copy of the launch extras
        ConventionEditorActivity editor = conventionEditor().setup(saved).get();

        // The Rostov selection can only come from the saved bundle, because the launch intent
        // still holds the default system.
        assertTrue(editor.findViewById(R.id.conventions_bntRostov).isSelected());
        editor.findViewById(R.id.conventions_btnApply).performClick();
        assertEquals(1, ((HashMap<?, ?>) shadowOf(editor).getResultIntent().getSerializableExtra("convention")).get("ConventionSystem"));
    }

    @Test
    public void settingsToggleSoundAndDeck() {
        LauncherMenuActivity launcher = launcher();
        launcher.findViewById(R.id.launcher_menu_btnSettings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        Button sound = settings.findViewById(R.id.settings_btnSound);
        Button deck = settings.findViewById(R.id.settings_btnDeck);
        // Each label names the current state. After one click, sounds_on becomes true with the on
        // label, and the deck stops being the alternative one, showing the default label.
        assertEquals(settings.getString(R.string.launcher_menu_sounds_off), sound.getText().toString());
        assertEquals(settings.getString(R.string.launcher_menu_deck_alter), deck.getText().toString());

        sound.performClick();
        deck.performClick();
        // The clicks write to preferences immediately; Apply is not needed for these values to be
        // stored.
        assertTrue(PlayerStorage.getPrefs(settings).getBoolean("sounds_on", false));
        assertFalse(PlayerStorage.isDeckAlternative(settings));
        assertEquals(settings.getString(R.string.launcher_menu_sounds_on), sound.getText().toString());
        assertEquals(settings.getString(R.string.launcher_menu_deck_default), deck.getText().toString());

        settings.findViewById(R.id.settings_btnApply).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void cheatPanelShowsAndWritesTheStoredValues() {
        // No launcher runs in this check, so storage starts empty: gold reads back as 700 and the
        // rating is shown with six decimals, as 2.500000.
        PlayerStorage.addGold(RuntimeEnvironment.getApplication(), 700);
        PlayerStorage.addRating(RuntimeEnvironment.getApplication(), 2.5f);
        CheatPanel cheat = Robolectric.buildActivity(CheatPanel.class).setup().get();
        EditText coins = cheat.findViewById(R.id.cheat_coins);
        EditText rating = cheat.findViewById(R.id.cheat_rating);
        CheckBox bots = cheat.findViewById(R.id.cheat_refine_bot_bidding);
        assertEquals("700", coins.getText().toString());
        assertEquals("2.500000", rating.getText().toString());
        assertFalse(bots.isChecked());

        coins.setText("1200");
        ((EditText) cheat.findViewById(R.id.cheat_energy)).setText("40");
        rating.setText("4.5");
        bots.setChecked(true);
        // Apply writes the parsed fields to storage, sets the static FeatureFlags.enabled from the
        // checkbox and finishes the panel.
        cheat.findViewById(R.id.cheat_apply).performClick();
        assertEquals(1200, PlayerStorage.getGold(cheat));
        assertEquals(40, PlayerStorage.getEnergy(cheat));
        assertEquals(4.5f, PlayerStorage.getRating(cheat), 0.001f);
        assertTrue(FeatureFlags.enabled);
        assertTrue(cheat.isFinishing());
        // FeatureFlags.enabled is static and outlives this check, so it is set back to false here.
        FeatureFlags.enabled = false;
    }
}
