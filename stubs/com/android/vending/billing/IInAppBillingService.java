// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService.aidl, API version 3).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * Only a service living in this process answers; with no binder (nothing bound) there is
         * no service.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return (binder instanceof IInAppBillingService) ? (IInAppBillingService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
