/*
 * Shows the store list and carries out each kind of item. Energy cards cost gold and set the VIP
 * tier, coin packs go through the IabHelper purchase flow, and the rewarded video and the groups
 * pay fixed gold rewards. Billing connects asynchronously in onCreate. Once connected, the
 * purchases-updated receiver and each inventory query lead to consumeAndCredit, which consumes a
 * purchase before adding its coins. All balances live in PlayerStorage, and the balance line is
 * redrawn after every change.
 */
package ru.bravevan.preference.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.adapters.StoreAdapter;
import app.game.BetValues;
import app.game.CommonDialogView;
import app.game.PlayerStorage;
import app.game.VipPrefs;
import rewardedvideo.RewardedVideoAd;
import ru.bravevan.preference.R;
import ru.bravevan.preference.iab_utils.IabHelper;
import ru.bravevan.preference.iab_utils.IabResult;
import ru.bravevan.preference.iab_utils.Inventory;
import ru.bravevan.preference.iab_utils.Purchase;
import ru.bravevan.preference.iab_utils.ResultReceiver;
import ru.bravevan.preference.iab_utils.SkuDetails;
import ru.bravevan.preference.model.StoreItem;
import ru.bravevan.preference.model.StoreItemCard;
import ru.bravevan.preference.model.StoreItemCoins;

/**
 * Store: energy cards for gold, coins through Play billing, a rewarded video and the social
 * groups.
 */
public class StoreActivity extends AppCompatActivity implements StoreAdapter.OnStoreItemClickListener {

    // No group addresses are known: each constant points at the network's home page.
    private static final String FB_GROUP_URL = "https://www.facebook.com/";
    private static final String VK_GROUP_URL = "https://vk.com/";

    /**
     * The broadcast action that makes the store query its inventory again.
     */
    private static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    /**
     * The request code of the purchase flow; handleActivityResult matches the returned result by
     * it.
     */
    private static final int REQ_PURCHASE = 10001;

    /**
     * One item per ItemKind, shared with the adapter, so prices written by refreshInventory show
     * after notifyDataSetChanged.
     */
    private final List<StoreItem> items = new ArrayList<>();
    private StoreAdapter adapter;

    private IabHelper iabHelper;
    /**
     * Null while the billing service is being connected.
     */
    private IabResult billingSetupResult;
    /**
     * Stays null unless billing setup succeeded; onDestroy unregisters it only when set.
     */
    private ResultReceiver purchasesReceiver;

    /**
     * Gold paid once per group, the first time its page opens.
     */
    public static int getSocialReward() {
        return 100;
    }

    /**
     * Gold paid each time the rewarded video is watched to the end.
     */
    public static int getVideoReward() {
        return 50;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        // Items follow the ItemKind declaration order.
        for (StoreItem.ItemKind kind : StoreItem.ItemKind.values()) {
            items.add(StoreItem.getItem(kind));
        }
        adapter = new StoreAdapter(items);
        adapter.listener = this;
        RecyclerView list = findViewById(R.id.store_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        updateBalance();

        // The video listener credits the reward and redraws the balance; onDestroy clears it so it
        // no longer points at this screen.
        RewardedVideoAd.getInstance().setListener(new RewardedVideoAd.Listener() {
            @Override
            public void onVideoUnavailable() {
                showMessage("Сейчас нет видео для просмотра, попробуйте позже.");
            }

            @Override
            public void onVideoWatchedToEnd() {
                PlayerStorage.addGold(StoreActivity.this, getVideoReward());
                updateBalance();
            }
        });

        iabHelper = new IabHelper(this);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Kept for buyCoins, which refuses purchases only after a failed setup.
                billingSetupResult = result;
                if (result.isFailure()) {
                    Log.w("Store", "billing setup failed: " + result);
                    return;
                }
                purchasesReceiver = new ResultReceiver(new ResultReceiver.Listener() {
                    @Override
                    public void onTriggered() {
                        refreshInventory();
                    }
                });
                // The Play Store sends this broadcast, so the receiver is exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(purchasesReceiver, new IntentFilter(PURCHASES_UPDATED), RECEIVER_EXPORTED);
                } else {
                    registerReceiver(purchasesReceiver, new IntentFilter(PURCHASES_UPDATED));
                }
                // The first query after connecting also credits any paid purchase left unconsumed.
                refreshInventory();
            }
        });

        // The notice shows on this opening of the store only if the tier has ended and it was not
        // yet taken.
        showNoVipAlertOnce();
    }

    @Override
    protected void onDestroy() {
        if (purchasesReceiver != null) {
            unregisterReceiver(purchasesReceiver);
        }
        iabHelper.dispose();
        RewardedVideoAd.getInstance().setListener(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper claims the result of its own purchase flow; any other result goes to the
        // default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStoreItemClicked(StoreAdapter adapter, StoreItem item) {
        if (item instanceof StoreItemCard) {
            confirmCard((StoreItemCard) item);
        } else if (item instanceof StoreItemCoins) {
            buyCoins((StoreItemCoins) item);
        } else if (item.itemKind == StoreItem.ItemKind.VIDEO) {
            RewardedVideoAd.getInstance().show();
        } else {
            // The remaining kinds are the two groups; each kind has its own reward key, so each
            // group pays once.
            openGroup(item.itemKind == StoreItem.ItemKind.SOCIAL_FB ? FB_GROUP_URL : VK_GROUP_URL,
                    "social_reward_" + item.itemKind.name());
        }
    }

    @Override
    public void onStoreItemDetailsClicked(StoreAdapter adapter, StoreItem item) {
        StoreItemCard card = (StoreItemCard) item;
        // The listed bets are those of the tier this card would grant.
        showMessage(String.format("+%d энергии\nСтавки: %s", card.energyToAdd,
                TextUtils.join(", ", BetValues.betAmountsForVip(this, vipTypeOf(card), false, false))));
    }

    private void updateBalance() {
        TextView balance = findViewById(R.id.store_player_details);
        balance.setText(PlayerStorage.getPlayerDetails(this, balance.getLineHeight()));
    }

    private void showMessage(CharSequence message) {
        Builder dialogBuilder = new Builder(this, R.style.MyDialogTheme);
        dialogBuilder.setView(CommonDialogView.createDialogView(getLayoutInflater(), "", message));
        dialogBuilder.setPositiveButton("OK", null);
        dialogBuilder.create().show();
    }

    /**
     * Shown once after the VIP tier ran out; VipPrefs.clearNoVipAlert lets it show again.
     */
    private void showNoVipAlertOnce() {
        if (VipPrefs.takeNoVipAlert(this)) {
            showMessage("Энергия закончилась, и VIP-статус пропал. Купите карту, чтобы вернуть его.");
        }
    }

    private static VipPrefs.VipType vipTypeOf(StoreItemCard card) {
        switch (card.itemKind) {
            case CARD_GOLD: return VipPrefs.VipType.VipTypeGold;
            case CARD_PLATINUM: return VipPrefs.VipType.VipTypePlatinum;
            // Any card kind other than gold or platinum grants bronze.
            default: return VipPrefs.VipType.VipTypeBronze;
        }
    }

    private void confirmCard(final StoreItemCard card) {
        Builder dialogBuilder = new Builder(this, R.style.MyDialogTheme);
        dialogBuilder.setView(CommonDialogView.createDialogView(getLayoutInflater(), "",
                "Купить: " + card.description + "?"));
        dialogBuilder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyCard(card);
            }
        });
        dialogBuilder.setNegativeButton("Нет", null);
        dialogBuilder.create().show();
    }

    private void buyCard(StoreItemCard card) {
        // A player short of gold gets a message and nothing changes.
        if (PlayerStorage.getGold(this) < card.price) {
            showMessage("Недостаточно монет для покупки карты!");
            return;
        }
        PlayerStorage.addGold(this, -card.price);
        PlayerStorage.addEnergy(this, card.energyToAdd);
        // The tier becomes this card's tier, whatever tier was held before.
        VipPrefs.setVipType(this, vipTypeOf(card));
        // Clearing the flag lets the notice show again when this tier ends.
        VipPrefs.clearNoVipAlert(this);
        updateBalance();
    }

    private void buyCoins(StoreItemCoins item) {
        // While setup is still running the result is null, and the flow is launched anyway.
        if (billingSetupResult != null && billingSetupResult.isFailure()) {
            showMessage(billingSetupResult.getMessage());
            return;
        }
        // The purchase result arrives through onActivityResult, which hands it to the helper and
        // so to this listener.
        iabHelper.launchPurchaseFlow(this, item.getSKU(), REQ_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    showMessage(result.getMessage());
                    return;
                }
                consumeAndCredit(purchase);
            }
        }, "");
    }

    /**
     * Gives the coin items their prices and credits the paid purchases not yet consumed.
     */
    private void refreshInventory() {
        // Only coin items have SKUs to query.
        List<String> skus = new ArrayList<>();
        for (StoreItem item : items) {
            if (item instanceof StoreItemCoins) {
                skus.add(((StoreItemCoins) item).getSKU());
            }
        }
        iabHelper.queryInventory(skus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    Log.w("Store", "inventory query failed: " + result);
                    return;
                }
                // For each SKU, a known price goes onto its item, and a purchase still held is
                // consumed and credited.
                for (String sku : skus) {
                    SkuDetails details = inventory.getSkuDetails(sku);
                    if (details != null) {
                        coinsItem(sku).applyItemPrice(details.getPrice());
                    }
                    Purchase purchase = inventory.getPurchase(sku);
                    if (purchase != null) {
                        consumeAndCredit(purchase);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private StoreItemCoins coinsItem(String sku) {
        for (StoreItem item : items) {
            if (item instanceof StoreItemCoins && ((StoreItemCoins) item).getSKU().equals(sku)) {
                return (StoreItemCoins) item;
            }
        }
        // null for a SKU no coin item has; SKUs taken from items always find one.
        return null;
    }

    /**
     * Credits only a purchase the Play Store confirms by consuming it, so none is credited twice.
     */
    private void consumeAndCredit(Purchase purchase) {
        // A purchase of an unknown SKU is logged and neither consumed nor credited.
        StoreItemCoins item = coinsItem(purchase.getSku());
        if (item == null) {
            Log.w("Store", "not a store product: " + purchase);
            return;
        }
        IabResult result = iabHelper.consume(purchase);
        // A failed consume shows the message and credits nothing; the purchase stays unconsumed
        // for a later inventory query.
        if (result.isFailure()) {
            showMessage(result.getMessage());
            return;
        }
        // The doubler adds the current balance again: 300 gold becomes 600, while a balance of -50
        // gets 0 and stays -50.
        if (item.itemKind == StoreItem.ItemKind.COINS_DBLR) {
            // A debt is not doubled.
            PlayerStorage.addGold(this, Math.max(0, PlayerStorage.getGold(this)));
        } else {
            PlayerStorage.addGold(this, item.coinsToAdd);
        }
        updateBalance();
    }

    private void openGroup(String url, String rewardKey) {
        try {
            // With no app to open the page, the method returns before the reward, so nothing is
            // paid.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w("Store", "no browser for " + url);
            return;
        }
        SharedPreferences prefs = PlayerStorage.getPrefs(this);
        // The first visit sets the flag and pays 100 gold; later visits only open the page.
        if (!prefs.getBoolean(rewardKey, false)) {
            prefs.edit().putBoolean(rewardKey, true).apply();
            PlayerStorage.addGold(this, getSocialReward());
            updateBalance();
        }
    }
}
