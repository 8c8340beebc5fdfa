/*
 * Robolectric tests that reach the store as a player does: they set up the launcher menu, tap its
 * store button and start StoreActivity from the intent that tap fired, then click rows of the
 * store list and confirm or read the dialogs that follow. Gold, energy, VIP tier and flags are
 * then read back through PlayerStorage and VipPrefs with the same application context. Billing
 * tests bind an InAppBillingService host before the store opens so that the activity finds it, and
 * the other tests run with nothing bound. After each step the main looper is idled, so posted work
 * and dialogs are in place before any assertion.
 */
package ru.bravevan.preference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.game.BetValues;
import app.game.PlayerStorage;
import app.game.VipPrefs;
import rewardedvideo.RewardedVideoAd;
import ru.bravevan.preference.R;
import ru.bravevan.preference.iab_utils.IabHelper;
import ru.bravevan.preference.iab_utils.IabResult;
import ru.bravevan.preference.model.StoreItem.ItemKind;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    /**
     * The same application the activities run in, so the values they write through PlayerStorage
     * can be read here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher (3000 gold, 1000 energy, bronze), adds gold, taps Магазин. */
    private StoreActivity openStore(long extraGold) {
        LauncherMenuActivity launcher = Robolectric.buildActivity(LauncherMenuActivity.class).setup().get();
        // Gold is added after the launcher is set up and before the store opens, so the store
        // shows the new total: 3000 + 40000 = 43000 for the VIP card test.
        PlayerStorage.addGold(app, extraGold);
        launcher.findViewById(R.id.launcher_menu_btnStore).performClick();
        // Robolectric keeps the intents that were started but not launched; building from this one
        // gives the store whatever extras the launcher put in it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        // Runs posted work such as list layout and billing setup answers before the test looks at
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /** The Play Store host with two coin products, bound as the billing service. */
    private InAppBillingService installBillingHost() {
        InAppBillingService host = new InAppBillingService(app);
        host.addProduct("pref_coins_2", "149 ₽");
        host.addProduct("pref_coins_doubler", "299 ₽");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), host);
        return host;
    }

    private static View row(StoreActivity store, ItemKind kind) {
        RecyclerView list = store.findViewById(R.id.store_list);
        // A row's adapter position is taken to be its ItemKind ordinal. The list is scrolled first
        // because findViewHolderForAdapterPosition only finds holders that are laid out and gives
        // null for the rest.
        list.scrollToPosition(kind.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(kind.ordinal()).itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.store_item_description)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // Expects the latest dialog to be built on the layout that holds common_dialog_message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_message)).getText().toString();
    }

    @Test
    public void listsEveryItemWithTheBalance() {
        StoreActivity store = openStore(0);

        RecyclerView list = store.findViewById(R.id.store_list);
        // One row for each ItemKind value.
        assertEquals(ItemKind.values().length, list.getAdapter().getItemCount());
        assertEquals("Перейти в группу ВК (+100 монет)", text(row(store, ItemKind.SOCIAL_VK)));
        assertEquals("g3000 e1000 r0",
                ((TextView) store.findViewById(R.id.store_player_details)).getText().toString());
    }

    @Test
    public void energyCardTakesGoldAndRaisesTheVipTierAndItsBets() {
        StoreActivity store = openStore(40000);

        row(store, ItemKind.CARD_GOLD).performClick();
        confirm();

        // With 43000 gold, buying the gold card leaves 3000, so it costs 40000. Energy goes from
        // 1000 to 21000, a gain of 20000.
        assertEquals(3000, PlayerStorage.getGold(app));
        assertEquals(21000, PlayerStorage.getEnergy(app));
        assertEquals(VipPrefs.VipType.VipTypeGold, VipPrefs.getVipType(app));
        assertEquals(Arrays.asList(5, 10, 20), BetValues.betAmounts(app, false, false));
    }

    @Test
    public void cardDetailsShowWhatTheCardGives() {
        StoreActivity store = openStore(0);

        // Only card rows show a details button. The platinum card's dialog gives its energy and
        // the bets it opens.
        row(store, ItemKind.CARD_PLATINUM).findViewById(R.id.store_item_btnDetails).performClick();
        assertEquals("+50000 энергии\nСтавки: 25, 50, 100", dialogMessage());
        assertEquals(View.GONE, row(store, ItemKind.COINS_1).findViewById(R.id.store_item_btnDetails).getVisibility());
    }

    @Test
    public void cardWithoutEnoughGoldChangesNothing() {
        StoreActivity store = openStore(0);

        row(store, ItemKind.CARD_SILVER).performClick();
        // Gold drops to 2999 after the confirmation dialog is open, so this checks that the
        // balance is tested when the player confirms, not when the row is clicked.
        PlayerStorage.addGold(app, -1);
        confirm();

        assertEquals("Недостаточно монет для покупки карты!", dialogMessage());
        assertEquals(2999, PlayerStorage.getGold(app));
        assertEquals(1000, PlayerStorage.getEnergy(app));
        assertEquals(VipPrefs.VipType.VipTypeBronze, VipPrefs.getVipType(app));
    }

    @Test
    public void coinsGetTheirPricesAndOnlyAPaidPurchaseIsCredited() throws Exception {
        InAppBillingService host = installBillingHost();
        StoreActivity store = openStore(0);
        // The price comes from the host's SKU details, so it is already shown after openStore has
        // idled the looper.
        assertEquals("+24000 монет\nза 149 ₽", text(row(store, ItemKind.COINS_2)));

        // recordPaidPurchase broadcasts that the purchases changed, and the store then credits the
        // purchase: 3000 + 24000 = 27000.
        host.recordPaidPurchase("pref_coins_2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(27000, PlayerStorage.getGold(app));

        // The doubler takes the balance from 27000 to 54000, which is twice that balance.
        host.recordPaidPurchase("pref_coins_doubler");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(54000, PlayerStorage.getGold(app));
    }

    @Test
    public void unpaidPurchaseShowsTheResultAndCreditsNothing() {
        installBillingHost();
        StoreActivity store = openStore(0);

        // For a known product the stub host answers getBuyIntent with billing unavailable, so the
        // purchase fails at once and the player sees that result.
        row(store, ItemKind.COINS_2).performClick();
        assertEquals("Не удалось купить товар (response: Оплата недоступна)", dialogMessage());
        assertEquals(3000, PlayerStorage.getGold(app));
    }

    @Test
    public void withoutTheBillingServiceCoinsTellWhy() {
        StoreActivity store = openStore(0);

        // Nothing is bound here, so the store finds no billing service.
        row(store, ItemKind.COINS_1).performClick();
        assertEquals("Сервис оплаты Google Play не найден (response: Оплата недоступна)", dialogMessage());
        assertEquals(3000, PlayerStorage.getGold(app));
    }

    @Test
    public void billingResponseDescriptions() {
        // The message comes from the response code; the " " passed in does not appear in it.
        assertEquals("Товар уже куплен", new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, " ").getMessage());
        // Codes with no description, below the range (-1) or above it (9), give the code followed
        // by "Неизвестный ответ".
        assertEquals("-1: Неизвестный ответ", IabHelper.getResponseDescription(-1));
        assertEquals("9: Неизвестный ответ", IabHelper.getResponseDescription(9));
    }

    @Test
    public void videoPaysOnlyWhenWatchedToTheEnd() {
        StoreActivity store = openStore(0);

        row(store, ItemKind.VIDEO).performClick();
        // No ad is loaded, so the click only explains that there is no video.
        assertEquals("Сейчас нет видео для просмотра, попробуйте позже.", dialogMessage());
        assertEquals(3000, PlayerStorage.getGold(app));

        // The reward comes from the ad's watched-to-the-end report, not from the click.
        RewardedVideoAd.getInstance().reportWatchedToEnd();
        assertEquals(3000 + StoreActivity.getVideoReward(), PlayerStorage.getGold(app));
    }

    @Test
    public void socialGroupOpensAndPaysOncePerNetwork() {
        StoreActivity store = openStore(0);

        row(store, ItemKind.SOCIAL_VK).performClick();
        Intent view = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("vk.com", view.getData().getHost());
        // The second VK click starts no activity. If it did, the next intent taken would be vk.com
        // rather than facebook.
        row(store, ItemKind.SOCIAL_VK).performClick();
        row(store, ItemKind.SOCIAL_FB).performClick();
        assertEquals("www.facebook.com", shadowOf(store).getNextStartedActivity().getData().getHost());
        // Each network pays once: 2 rewards, however many clicks.
        assertEquals(3000 + 2 * StoreActivity.getSocialReward(), PlayerStorage.getGold(app));
    }

    @Test
    public void noVipNoticeShowsOnce() {
        LauncherMenuActivity launcher = Robolectric.buildActivity(LauncherMenuActivity.class).setup().get();
        // Energy is set to zero by adding its negative.
        PlayerStorage.addEnergy(app, -PlayerStorage.getEnergy(app));
        // Dialogs already shown by the launcher are counted, so only the notices from the store
        // remain in the difference.
        int shown = ShadowDialog.getShownDialogs().size();

        for (int i = 0; i < 2; i++) {
            launcher.findViewById(R.id.launcher_menu_btnStore).performClick();
            Robolectric.buildActivity(StoreActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        }
        // Both stores are opened with zero energy, but only one new dialog is shown. The flag
        // stored on the first opening stops the second notice.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(PlayerStorage.getPrefs(app).getBoolean("no_vip_alert_shown", false));
    }
}
