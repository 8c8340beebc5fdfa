/*
 * Wraps the Play Store billing service for one-time products. startSetup binds and checks support,
 * and only a positive check stores the service; queryInventory, launchPurchaseFlow and consume all
 * need that service and answer SERVICE_UNAVAILABLE while it is null. A purchase takes two steps:
 * launchPurchaseFlow stores a request code and listener, and handleActivityResult, fed from the
 * activity's result callback, matches the code, clears the listener and reports once. Results
 * travel as IabResult values, with codes read from bundles and intents by getResponseCode, and
 * dispose unbinds and clears all shared state.
 */
package ru.bravevan.preference.iab_utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper of the store. It talks to the Play Store's billing service (API version
 * 3) for one-time products ("inapp"); every listener is called back on the calling thread, except
 * the setup one, which waits for the service connection.
 */
public class IabHelper {

    /**
     * Codes as the billing service returns them. Each value also indexes RESPONSE_DESCRIPTIONS, so
     * the numbering 0 to 8 must stay in step with that array.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Russian texts matched to codes by position, so entry 3 must describe code 3
     * (BILLING_UNAVAILABLE).
     */
    private static final String[] RESPONSE_DESCRIPTIONS = {
            "OK", "Покупка отменена", "Сервис недоступен", "Оплата недоступна", "Товар недоступен",
            "Ошибка разработчика", "Ошибка", "Товар уже куплен", "Товар не куплен"
    };

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Passed to every service call; setup checks support for this version only.
     */
    private static final int API_VERSION = 3;

    /**
     * The application context is kept so that binding and unbinding use the same context,
     * whichever activity built the helper.
     */
    private final Context context;
    /**
     * onServiceConnected compares its own instance against this field to detect a dispose or a
     * newer startSetup, and dispose unbinds what it holds.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set only after isBillingSupported answered OK. Null means setup is unfinished, failed,
     * disposed or disconnected, and every operation checks it first.
     */
    private IInAppBillingService service;

    /**
     * Together with purchaseListener this describes the one purchase in flight. A second
     * launchPurchaseFlow overwrites both, so only the latest purchase gets an answer.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String getResponseDescription(int code) {
        // Codes outside 0..8 get a generic text carrying the number; for example, -1 gives "-1:
        // Неизвестный ответ".
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        return code + ": Неизвестный ответ";
    }

    /**
     * Binds to the Play Store's billing service and checks that it sells one-time products.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // An anonymous instance lets the callback test itself against the field. Its listener
        // calls come later, when the system delivers the connection, not during this method.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Disposed before the service connected.
                if (serviceConnection != this) {
                    return;
                }
                // A null interface is reported as billing unavailable, and the service field stays
                // null.
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                if (connected == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Сервис оплаты Google Play не найден"));
                    return;
                }
                int response;
                try {
                    response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A remote failure during the support check becomes a result code rather than
                    // an exception out of the callback.
                    response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
                }
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    service = connected;
                }
                // The listener always gets the raw support answer. If the service answers 3, for
                // example, service stays null and later calls answer 2, so callers must check this
                // result.
                listener.onIabSetupFinished(new IabResult(response, null));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the service so later calls fail at once. The connection stays registered,
                // so dispose is still needed to unbind.
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The bind names the Play Store package explicitly. On failure the connection is cleared
        // so that dispose does not unbind something never bound, and the listener is answered at
        // once on the calling thread.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Сервис оплаты Google Play не найден"));
        }
    }

    public void dispose() {
        // A second call unbinds nothing because the field was cleared. Clearing it also makes a
        // late onServiceConnected return early.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Reads the owned, not yet consumed purchases and the details of the given products.
     */
    public void queryInventory(List<String> skus, QueryInventoryFinishedListener listener) {
        // Answers synchronously with a null inventory.
        if (service == null) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, null), null);
            return;
        }
        Inventory inventory = new Inventory();
        int response;
        try {
            // Purchases are read first, and details only if that worked, so a failed purchase page
            // keeps its own code.
            response = queryPurchases(inventory);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                response = querySkuDetails(inventory, skus);
            }
        } catch (RemoteException e) {
            // Binder failures and unparsable JSON both discard the partly filled inventory,
            // because the listener gets null whenever the code isn't OK.
            response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        } catch (JSONException e) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        listener.onQueryInventoryFinished(new IabResult(response, null),
                response == BILLING_RESPONSE_RESULT_OK ? inventory : null);
    }

    /**
     * Pages through owned purchases. The first call passes a null token, each later call passes
     * the previous page's token, and paging stops when the token is missing or empty. A non-OK
     * page returns its code, and the pages already read stay in the inventory.
     */
    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures are paired by index. A missing data list adds nothing from that
            // page, and a missing signature list gives null signatures.
            for (int i = 0; purchaseData != null && i < purchaseData.size(); i++) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i),
                        signatures != null ? signatures.get(i) : null));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        // A null or empty list makes no service call and counts as success.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // The list is copied because Bundle stores string lists only as ArrayList.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(answer);
        ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
        // Details are added only on OK, but the code is returned either way.
        for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && details != null && i < details.size(); i++) {
            inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, details.get(i)));
        }
        return response;
    }

    /**
     * Asks the Play Store for the purchase screen of the product. The answer arrives through
     * handleActivityResult, or at once when the service refuses to sell.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        if (service == null) {
            // Failures are reported synchronously with a null purchase.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, null), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, developerPayload);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Не удалось купить товар"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Code and listener are stored before the screen starts so handleActivityResult can
            // match its answer; the catch below clears the listener again if starting throws.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // Uses an empty fill-in intent and zero flag masks, so the pending intent is sent as
            // the service built it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE,
                    "Не удалось открыть покупку"), null);
        }
    }

    /**
     * Hands the Play Store's purchase screen answer to the purchase listener. Answers false for
     * any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different code, or no pending listener (already answered, disposed or never launched),
        // returns false so the activity handles the result itself.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before the callback, so a result is delivered at most once, even
        // if the listener starts a new purchase.
        purchaseListener = null;

        // A null intent counts as ERROR. Extras without RESPONSE_CODE count as OK through
        // getResponseCode.
        int response = (data != null) ? getResponseCode(data.getExtras()) : BILLING_RESPONSE_RESULT_ERROR;
        String purchaseData = (data != null) ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        // Cancellation wins over any code in the intent.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, null), null);
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
                    : BILLING_RESPONSE_RESULT_ERROR, "Покупка не завершена"), null);
        } else {
            Purchase purchase = null;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException e) {
                // Unparsable purchase JSON still calls the listener, but with ERROR and a null
                // purchase.
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
            listener.onIabPurchaseFinished(new IabResult(response, null), purchase);
        }
        return true;
    }

    /**
     * Consumes a one-time purchase so that it may be bought again. Success means the Play Store
     * held the purchase as paid and has now used it up.
     */
    public IabResult consume(Purchase purchase) {
        // Runs on the calling thread and waits on the binder call. Remote failures come back as
        // SERVICE_UNAVAILABLE.
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, null);
        }
        // A purchase without a token is refused here as ITEM_NOT_OWNED, without asking the
        // service.
        if (purchase.getToken() == null || purchase.getToken().length() == 0) {
            return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Покупка без токена");
        }
        try {
            return new IabResult(service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken()), null);
        } catch (RemoteException e) {
            return new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, null);
        }
    }

    /**
     * A missing code counts as OK, as the service leaves it out on success.
     */
    private static int getResponseCode(Bundle bundle) {
        // bundle.get is used instead of getInt so that an Integer or a Long code is read alike.
        // Any other type counts as ERROR.
        Object code = (bundle != null) ? bundle.get("RESPONSE_CODE") : null;
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return BILLING_RESPONSE_RESULT_ERROR;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
