/*
 * Receives the Amazon Appstore's response callbacks for the buy screen. The user, product-data and
 * purchase-updates answers only set the BillingActivity's matching readiness flag to whether the
 * request succeeded. A purchase answer is turned into a PurchaseResult and a text value, which go
 * to the listener given at construction. A successful purchase is reported to the Appstore as
 * fulfilled before the listener is called.
 */
package com.fenvidex.businesscardreader.billing.amazon;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.fenvidex.businesscardreader.BillingActivity;

import org.json.JSONObject;

/**
 * Handles the Amazon Appstore's answers for the buy screen: sets its readiness flags and calls
 * back with each purchase's result.
 */
public class AmazonIapManager {
    /**
     * Outcomes handed to the listener together with the receipt text, or with "" when there is no
     * receipt.
     */
    public enum PurchaseResult {SUCCESSFUL, LEFT_EVENT, ALREADY_PURCHASED, FAILED, NOT_SUPPORTED, INVALID_SKU}

    public interface AmazonIapManagerCallbackListener {
        void callback(PurchaseResult purchaseResult, String value);
    }

    private final BillingActivity activity;
    private final AmazonIapManagerCallbackListener listener;

    public AmazonIapManager(BillingActivity activity, AmazonIapManagerCallbackListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void onUserDataResponse(UserDataResponse response) {
        // Any status other than SUCCESSFUL sets the flag to false.
        activity.setIsAmazonGetUser(response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL);
    }

    public void onProductDataResponse(ProductDataResponse response) {
        activity.setIsAmazonProductData(response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL);
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        activity.setIsAmazonUpdatesResponse(response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL);
    }

    /** A successful purchase is fulfilled and its receipt (with the sku) handed on. */
    public void onPurchaseResponse(PurchaseResponse response) {
        PurchaseResult result;
        String value = "";
        // Statuses without a case of their own, such as FAILED, fall through to the default and
        // give FAILED.
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                result = PurchaseResult.SUCCESSFUL;
                Receipt receipt = response.getReceipt();
                try {
                    // When the receipt cannot be written as JSON, an empty object "{}" is sent
                    // instead, so the listener still gets JSON it can parse.
                    value = receipt.toJSON().toString();
                } catch (Exception e) {
                    value = new JSONObject().toString();
                }
                // Runs after the value is built, so the purchase is reported fulfilled even when
                // its JSON failed.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                break;
            case ALREADY_PURCHASED:
                result = PurchaseResult.ALREADY_PURCHASED;
                break;
            case INVALID_SKU:
                result = PurchaseResult.INVALID_SKU;
                break;
            case NOT_SUPPORTED:
                result = PurchaseResult.NOT_SUPPORTED;
                break;
            default:
                result = PurchaseResult.FAILED;
                break;
        }
        // Called once for each response, with the mapped result.
        listener.callback(result, value);
    }
}
