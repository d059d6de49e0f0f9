/*
 * Stand-in for Google Play's in-app billing service interface (API version 3), which no registry
 * serves. The Play Billing Library binds Play's billing service and calls it through a binder
 * with this descriptor; Stub decodes those calls. The stand-in service is stubs.PlayBillingStub.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Calls 1 to 5 of the interface: each starts with the API version and the package name. */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes past the fifth go to Binder's default handling here, though Play's interface
            // defines further calls after consumePurchase.
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 4)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            Bundle result;
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    int supported = isBillingSupported(apiVersion, packageName, data.readString());
                    reply.writeNoException();
                    reply.writeInt(supported);
                    return true;
                case 4:
                    int consumed = consumePurchase(apiVersion, packageName, data.readString());
                    reply.writeNoException();
                    reply.writeInt(consumed);
                    return true;
                case 1:
                    result = getSkuDetails(apiVersion, packageName, data.readString(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    break;
                case 2:
                    result = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
                    break;
                default:
                    result = getPurchases(apiVersion, packageName, data.readString(), data.readString());
                    break;
            }
            reply.writeNoException();
            // A null Bundle throws here, whereas AIDL-generated stubs write 0 and no Bundle.
            reply.writeInt(1);
            result.writeToParcel(reply, 0);
            return true;
        }
    }
}
