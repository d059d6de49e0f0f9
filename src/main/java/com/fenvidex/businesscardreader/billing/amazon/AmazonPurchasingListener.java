/*
 * Relays each of the four Amazon in-app purchasing callbacks, unchanged, to the method of the same
 * name on one AmazonIapManager, so all handling of the store's responses happens in that manager.
 */
package com.fenvidex.businesscardreader.billing.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/** Hands each Amazon Appstore response to the AmazonIapManager. */
public class AmazonPurchasingListener implements PurchasingListener {
    private final AmazonIapManager iapManager;

    /**
     * One listener serves one manager for its whole life, since the field is final.
     */
    public AmazonPurchasingListener(AmazonIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        iapManager.onUserDataResponse(response);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        iapManager.onProductDataResponse(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        iapManager.onPurchaseResponse(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        iapManager.onPurchaseUpdatesResponse(response);
    }
}
