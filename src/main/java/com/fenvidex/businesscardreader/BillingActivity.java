/*
 * Drives the purchase screen: it switches between personal and corporate pricing pages, starts
 * in-app purchases through Google Play Billing or the Amazon IAP SDK depending on
 * GlobalVariables.isAmazonApk, and reports the results to a socket server through
 * OCRServerManager. startSocketRequest records a request code and its newline-separated key=value
 * parameters in fields and sets isSocketRequestRunning. Replies come back as a broadcast, and
 * handleSocketResponse parses them line by line: a result of -1 is success, 0 retries on the next
 * server, and any other value stops. Parsed counts are kept in the corporative* fields and in the
 * Billing singleton, and Update redraws the counters from that shared state after each change. A
 * verified Play purchase is posted to the server and consumed, and a sync then refreshes the
 * counts.
 */
package com.fenvidex.businesscardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.billing.amazon.AmazonIapManager;
import com.fenvidex.businesscardreader.billing.amazon.AmazonPurchasingListener;
import com.fenvidex.businesscardreader.billing.utils.Security;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared state machine for server requests: at most one OCRServerManager request is in
 * flight, tracked by isSocketRequestRunning, and the UI spinner mirrors that flag through
 * onUpdate.
 */
public class BillingActivity extends ZeroActivity
{
    private static final String LOG_TAG = "BillingActivity";
    static final int RC_REQUEST = 10001;

    /**
     * Manager for the request currently in flight. startSocketRequest creates it, endSocketReq
     * sets it to null, and handleSocketResponse reads its active id to drop broadcasts that belong
     * to an older request.
     */
    OCRServerManager oCRServerManager;
    /**
     * Created anew in every onStart and unregistered in onStop, so server replies are delivered
     * only while the activity is started.
     */
    private BroadcastReceiver _socketResponseReceiver;
    String activeIpRecogn;
    /**
     * True from a successful OCRServerManager start until a reply or a final failure clears it;
     * while it is true, startSocketRequest stores the new code and parameters but does not open a
     * second request.
     */
    boolean isSocketRequestRunning = false;
    /**
     * Code of the last request passed to startSocketRequest; tryLaunchNextSocketRequest checks it
     * to decide whether the "gck" failure toast is shown when no server is left.
     */
    String codeSocketRequest = "";
    String paramSocketRequest = "";
    /**
     * Corporate counters start at -1 to mean "not received yet"; clearCorpVariable resets them to
     * 0 instead. Update shows the used line only when corporativeUserUsed is above 0 and prints a
     * negative corporativeAllUsed as 0.
     */
    int corporativeUserUsed = -1;
    int corporativeAllUsed = -1;
    String corporativeKeyExpire = "";
    int corporativeTotal = -1;
    boolean corporativeKeyOwner = false;

    private static int activeRecognId = 0;

    /** Large progress bar. */
    ProgressBar waitProgressBar;

    /** Flag that indicates which page active: personal or corporate. **/
    static boolean thisPersonalPage = true;

    /** Base 64 encoded public key. */
    String base64EncodedPublicKey = "";
    private BillingClient mBillingClient;
    /**
     * Filled asynchronously by querySkuDetails once the billing client connects; onBuyClick looks
     * up the selected SKU here, so a click before the details arrive gets null from the map.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    /**
     * Set just before launchBillingFlow and cleared by the short CountDownTimer in onBuyClick, so
     * repeated taps within that window return early.
     */
    boolean isPurchaseProcessing = false;

    /**
     * Positional product list: indexes 0 to 3 are the personal items and indexes from 4 on are
     * corporate. handlePurchase maps an index to a scan count and getSelectedSkuIndex maps a radio
     * button to an index, so the order in the string array matters.
     */
    private String[] arrSkuId = null;

    /**
     * Refers only to the most recent wait timer created by Update; onDestroy cancels that one.
     */
    private CountDownTimer cdTimer;
    /**
     * Static timestamp in milliseconds, written each time a request or a retry on the next server
     * starts.
     */
    private static long timeAvbRecogn = 0;

    /**
     * Callback for Billing.sync, created in onCreate and passed by doSync and doSyncChangeUser.
     */
    Billing.GetResultSyncListener getResSync;

    /**
     * Amazon IAP state flags, all required before an Amazon purchase is launched.
     */
    private boolean isAmazonUpdatesResponse = false;
    /**
     * All three Amazon flags must be true before onBuyClick calls PurchasingService.purchase;
     * nothing in this class sets them back to false.
     */
    public void setIsAmazonUpdatesResponse(boolean isAmazonUpdatesResponse) {
        this.isAmazonUpdatesResponse = isAmazonUpdatesResponse;
    }
    private boolean isAmazonProductData = false;
    public void setIsAmazonProductData(boolean isAmazonProductData) {
        this.isAmazonProductData = isAmazonProductData;
    }
    private boolean isAmazonGetUser = false;
    public void setIsAmazonGetUser(boolean isAmazonGetUser) {
        this.isAmazonGetUser = isAmazonGetUser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must be set first because every findViewById call below depends on it.
        setContentView(R.layout.billing);

        // The icon labels and the seek button draw their glyphs from this bundled icon font.
        final Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        ((TextView) findViewById(R.id.personalLayoutIcon)).setTypeface(font);
        ((TextView) findViewById(R.id.corpLayoutIcon)).setTypeface(font);
        ((Button) findViewById(R.id.btnKeySeek)).setTypeface(font);

        // Multi mode selects a different product array; both arrays are indexed positionally by
        // handlePurchase and getSelectedSkuIndex, so they need the same personal-then-corporate
        // layout.
        arrSkuId = getResources().getStringArray(CrmData.isMultiMode()
                ? R.array.multy_purchase_items_array : R.array.purchase_items_array);
        base64EncodedPublicKey = getResources().getString(R.string.MIIBI_KEY);
        Log.d(LOG_TAG, "onCreate " + Crm.getTypeOfCrm(BillingActivity.this).toLowerCase());

        // Runs when a Billing.sync finishes: it always hides the wait screen, and it redraws the
        // counters only on success, so a failed sync leaves the old values on screen.
        getResSync = new Billing.GetResultSyncListener()
        {
            @Override
            public void isSyncSucc(boolean isSucc)
            {
                Log.d(LOG_TAG, "isSyncSucc " + isSucc);
                setWaitScreen(false);
                if (!isSucc)
                {
                    return;
                }
                Update();
            }

            @Override
            public void needResync()
            {
                Log.d(LOG_TAG, "needResync ");
            }
        };

        // Without the public key no purchase signature can be checked, so setup stops here:
        // billing is not initialised, the progress bar is not looked up and the first Update never
        // runs.
        if (TextUtils.isEmpty(base64EncodedPublicKey))
        {
            Log.e(LOG_TAG, "onCreate: base64EncodedPublicKey is Empty!!!");
            return;
        }

        // Debug builds show a test button that sends a corporate key request with a fixed address,
        // a total of 140 and an order id with five random letters, to exercise the "gck" path
        // without a store purchase.
        if (Utils.isDebugMode(this))
        {
            final Button btntest = ((Button) findViewById(R.id.btn_test_recgn));
            btntest.setVisibility(View.VISIBLE);
            btntest.setOnClickListener
            (
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Log.d(LOG_TAG, "onClick btn_test_recgn");
                            String rand10 = Utils.randomLiteralStr(5);
                            getCorpKey("test.user@mail.example", 140, "23 test order_" + rand10, "descr 231 test purchas");
                        }
                    }
            );

        }

        waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);

        // Only one store backend is set up per build: the Amazon listener for Amazon builds,
        // otherwise the Play BillingClient.
        if (GlobalVariables.isAmazonApk)
        {
            setupAmazonIAPOnCreate();
        } else
        {
            initBilling();
        }

        showGoogleAcc();
        if (Crm.isCorporateUser(BillingActivity.this))
        {
            ((EditText) findViewById(R.id.key)).setText(Crm.getCorporateKey(this));
        }

        // Opens the corporate page for corporate users and the personal page otherwise; updatePage
        // also starts the first server refresh.
        updatePage(!Crm.isCorporateUser(this));

        // Finishes a corporate purchase that is still pending. A per-account preference keyed by
        // the lower-cased email stays 0 until handled; a user who already holds a corporate key is
        // only marked done, and anyone else gets a key request for the purchased count.
        if(Billing.getBuyCorpCount() > 0)
        {
            int checkCorpBuyDone = Crm.getIntPrefsByKey(this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase());
            if(checkCorpBuyDone == 0)
            {
                Log.d(LOG_TAG, "onCreate; find corp pay!!!");
                if(Crm.isCorporateUser(this))
                {
                    Log.d(LOG_TAG, "onCreate; find corp pay dont close", 1);
                    Crm.savePrefsByKey(this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);
                }
                else
                {
                    getCorpKey(GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Billing.getBuyCorpCount(), "", "");
                }
            }
        }

        // Redraws counters with whatever state exists now; server replies call Update again when
        // they arrive.
        Update();
    }

    /**
     * Both page buttons go through updatePage, which also stores the choice and refreshes data
     * from the server.
     */
    public void corpPageClick(View v) {
        updatePage(false);
    }

    public void personalPageClick(View v) {
        updatePage(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart", 9);

        // Receive socket server response
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };
        IntentFilter socketResponseFilter = new IntentFilter("com.fenvidex.businesscardreader.socket_req_result");
        // From Android 13 a runtime receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(_socketResponseReceiver, socketResponseFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(_socketResponseReceiver, socketResponseFilter);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop", 9);

        // Unregister socket server response
        if (_socketResponseReceiver != null) {
            // The field keeps its reference after unregistering; onStart replaces it with a new
            // receiver before registering again.
            BillingActivity.this.unregisterReceiver(_socketResponseReceiver);
        }

    }

    /**
     * Updating corporate/personal layouts.
     */
    private void updatePage(boolean isPersonal) {
        // Stays empty unless a key is known for the chosen page; an empty key makes the method
        // redraw locally instead of asking the server.
        String corpKey = "";
        // Static, so the chosen page persists across instances; Update reads it to decide which
        // set of counters to draw.
        thisPersonalPage = isPersonal;

        if(isPersonal) {
            this.findViewById(R.id.personalLayout).setBackgroundColor(getResources().getColor(R.color.pressedEndColor));
            this.findViewById(R.id.corpLayout).setBackgroundColor(getResources().getColor(R.color.bgColorDisabled));

            ((TextView) findViewById(R.id.personalLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setShadowLayer(0.6f, 1f, 1f, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.personalLayoutIcon)).setShadowLayer(0.6f, 1f, 1f, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTypeface(null, Typeface.BOLD);

            ((TextView) findViewById(R.id.corpLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setShadowLayer(0.6f, 0f, 0f, Color.parseColor("#FFFFFFFF"));
            ((TextView) findViewById(R.id.corpLayoutIcon)).setShadowLayer(0.6f, 0f, 0f, Color.parseColor("#FFFFFFFF"));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTypeface(null, Typeface.NORMAL);

            findViewById(R.id.llPersonal).setVisibility(View.VISIBLE);
            findViewById(R.id.llCorp).setVisibility(View.GONE);
            // Billing type "1" shows the coupon block, and the personal refresh then uses the
            // shared "universal_key" placeholder.
            if("1".equalsIgnoreCase(CrmData.getBillingType()))
            {
                findViewById(R.id.llCoupon).setVisibility(View.VISIBLE);
                corpKey = "universal_key";
            }
            else
            {
                findViewById(R.id.llCoupon).setVisibility(View.GONE);
            }
        }
        else
        {
            this.findViewById(R.id.corpLayout).setBackgroundColor(getResources().getColor(R.color.pressedEndColor));
            this.findViewById(R.id.personalLayout).setBackgroundColor(getResources().getColor(R.color.bgColorDisabled));

            ((TextView) findViewById(R.id.personalLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setShadowLayer(0.6f, 0f, 0f, Color.parseColor("#FFFFFFFF"));
            ((TextView) findViewById(R.id.personalLayoutIcon)).setShadowLayer(0.6f, 0f, 0f, Color.parseColor("#FFFFFFFF"));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTypeface(null, Typeface.NORMAL);

            ((TextView) findViewById(R.id.corpLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setShadowLayer(0.6f, 1f, 1f, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.corpLayoutIcon)).setShadowLayer(0.6f, 1f, 1f, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTypeface(null, Typeface.BOLD);

            // A stored percentage replaces the " 10% " text in the bulk pricing string. For
            // example 15 gives " 15% "; 0 and 10 leave the text as it is.
            int savedProc = Crm.getIntPrefsByKey(this, "pypproprc");
            String sourceText = getString(R.string.bulk_pricing);
            if(savedProc != 0 && savedProc != 10)
            {
                String replStr = String.format(" %d", savedProc) + "% ";
                sourceText = sourceText.replaceAll(" 10% ", replStr);
            }
            TextView linkHree = (TextView)findViewById(R.id.needMorePlans);
            linkHree.setMovementMethod(LinkMovementMethod.getInstance());
            // Html.fromHtml with a flags argument exists only from API 24; older devices use the
            // one-argument form. LinkMovementMethod makes the links in that text clickable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                linkHree.setText(Html.fromHtml(sourceText, Html.FROM_HTML_MODE_LEGACY));
            }else
                linkHree.setText(Html.fromHtml(sourceText));

            findViewById(R.id.llPersonal).setVisibility(View.GONE);
            findViewById(R.id.llCorp).setVisibility(View.VISIBLE);
            // Only a user who already holds a corporate key has a key to refresh on the corporate
            // page.
            if(Crm.isCorporateUser(this))
            {
                corpKey = Crm.getCorporateKey(this);
            }
        }

        // remember which page is shown: pageCorpPrice = !isPersonal;
        Crm.savePrefsByKey(this, "page_corp_price", !isPersonal);

        // With socket access and a key, the server reply ends in Update; without either, the page
        // is redrawn from the state already held.
        if(Utils.isSocketRequestAccess(this))
        {
            if(!TextUtils.isEmpty(corpKey))
            {
                startSocketRequest("122", corpKey);
            }
            else
            {
                Update();
            }
        }
        else
        {
            Update();
        }

        return;
    }

    public void onContactEmailClick(View v) {
        // Records the click in analytics, then opens an email to the support address with a
        // prefilled subject and body.
        Utils.sendStatistic(mTracker, "Send Mail", "Suggest", null, 1L);
        Log.sendSuggestionsByEmail(this, getString(R.string.about_contact_email),
                getString(R.string.about_suggestion_email_subj), getString(R.string.about_suggestion_email_body));
    }

    public void onMagneticOneCorpLicUrlClick(View v) {
        Utils.sendStatistic(mTracker, "Click Corp Price", "License", null, 1L);
        String url = "https://shop.example/business-card-reader-corporate-license-android";
        // Opens the corporate license page through Utils.runUrl, after the click is recorded.
        Utils.runUrl(this, url);
    }

    /**
     * Called when a reply reports a connection error (result 0). It asks the manager to try its
     * next server; when none is left the request ends, and a corporate key request also shows a
     * temporary-failure toast because the key was not delivered.
     */
    public void tryLaunchNextSocketRequest()
    {
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp");
        try{
            boolean isOk = oCRServerManager.nextSocketRequest();
            if(!isOk)
            {
                endSocketReq();
                if("gck".equalsIgnoreCase(codeSocketRequest))
                {
                    Toast.makeText(BillingActivity.this, getString(R.string.toast_get_key_temporary_fail), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Calendar c = Calendar.getInstance();
                // Restarts the request timestamp so it measures from the retry, not from the first
                // attempt.
                timeAvbRecogn = c.getTimeInMillis();
            }
        }
        catch (Exception e)
        {
            // An exception here, including a manager that is already null, ends the request so the
            // spinner does not stay on.
            Log.e(LOG_TAG, "tryLaunchNextAvbRozp E: " + e.getMessage());
            endSocketReq();
        }
    }

    private void endSocketReq()
    {
        // Dropping the manager makes handleSocketResponse skip the stale-id check for any late
        // broadcast.
        oCRServerManager = null;
        isSocketRequestRunning = false;
        onUpdate();
    }

    /**
     * Receives every server reply. Extras: req_id identifies the request, req_resp is the body or
     * error code, req_code is the request code, and req_code_result is -1 for success, 0 for a
     * connection error, and anything else for a final error.
     */
    private void handleSocketResponse(Intent recIntent)
    {
        int id = recIntent.getIntExtra("req_id", -1);
        String response = recIntent.getStringExtra("req_resp");
        String request = recIntent.getStringExtra("req_code");
        int result = recIntent.getIntExtra("req_code_result", 0);
        if (oCRServerManager != null)
        {
            try
            {
                // The value of getMaxDif is not used; the call sits inside the try, so any
                // exception it raises is only logged and handling goes on.
                oCRServerManager.getRecognIdTime().getMaxDif();
                int actRecognId = oCRServerManager.getActiveRecognId();
                // A reply whose id differs from the manager's active request belongs to an earlier
                // request and is dropped without any state change.
                if (id != actRecognId)
                {
                    Log.d(LOG_TAG, String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored", actRecognId, id), 5);
                    return;
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "handleSocketResponse E1: " + e.getMessage());
            }
        }
        Log.d(LOG_TAG, String.format("handleSocketResponse code - %s result - %s", request, result == -1), 5);

        // -1 - success
        if(result == -1)
        {
            // request must be non-null here, since a switch on a null String throws
            // NullPointerException.
            switch(request)
            {
                // get user data
                case "122":
                {
                    Log.d(LOG_TAG, "GET_USER_DATA result - " + response, 3);
                    // Each reply line has the form name=value. For example
                    // "key=12\ntotal=50\nused=3" sets key 12, total 50 and used 3; lines with
                    // other names are logged and skipped.
                    String[] s = response.split("\n");
                    if(s.length > 0)
                    {
                        int total = 0;
                        int used = -1;
                        int key = -1;
                        for(int i = 0; i < s.length; i++)
                        {
                            String[] s1 = s[i].split("=");
                            switch (s1[0])
                            {
                                case "find":
                                    break;

                                // Parse failures in the numeric cases are swallowed, so the local
                                // or field keeps its earlier value, such as -1 for key or 0 for
                                // total.
                                case "key":
                                {
                                    try
                                    {
                                        key = Integer.parseInt(s1[1]);
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                break;

                                case "total":
                                {
                                    try
                                    {
                                        total = Integer.parseInt(s1[1]);
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                break;

                                case "used":
                                {
                                    try
                                    {
                                        used = Integer.parseInt(s1[1]);
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                break;

                                case "used_all":
                                {
                                    try
                                    {
                                        corporativeAllUsed = Integer.parseInt(s1[1]);
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                break;

                                case "expire":
                                {
                                    try
                                    {
                                        corporativeKeyExpire = s1[1];
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                break;

                                case "owner":
                                {
                                    corporativeKeyOwner = (s1[1].equalsIgnoreCase("true"));
                                }
                                break;

                                // Any billing value other than "1" is stored as "0", and CrmData
                                // is written only when the value changes.
                                case "billing":
                                {
                                    String billing = s1[1];
                                    if(!"1".equalsIgnoreCase(billing))
                                    {
                                        billing = "0";
                                    }
                                    if(!CrmData.getBillingType().equalsIgnoreCase(billing))
                                    {
                                        CrmData.setBillingType(billing);
                                    }
                                }
                                break;

                                default:
                                    Log.d(LOG_TAG, String.format("getUserData unknown key - %s", s[i]));
                            }
                        }
                        // A key value of at least 10 counts as an accepted key. If the user is not
                        // corporate yet, the text typed in the key field is what gets saved, not
                        // anything from the reply. With key=12, used=3 and total=50,
                        // corporativeUserUsed becomes 3 and corporativeTotal 50.
                        if(key >= 10)
                        {
                            if(!Crm.isCorporateUser(this))
                            {
                                Log.d(LOG_TAG, String.format("getUserData saving key ..."));
                                Crm.saveCorporateKey(this, ((EditText) findViewById(R.id.key)).getText().toString());
                                Toast.makeText(this, getString(R.string.corp_key_accepted), Toast.LENGTH_SHORT).show();
                            }
                            corporativeUserUsed = used;
                            corporativeTotal = total;
                        }
                    }
                }break;

                // get corporate key
                case "gck":
                {
                    // A new corporate key: it is shown in the field and saved, this user's usage
                    // starts at 0, and the per-account pending-purchase flag is set so onCreate
                    // does not ask again. A sync then refreshes the counts.
                    Log.d(LOG_TAG, "GET_CORP_KEY result - " + response, 3);
                    String[] s = response.split("\n");
                    if(s.length > 0)
                    {
                        String licenseKey = "";
                        for(int i = 0; i < s.length; i++)
                        {
                            String[] s1 = s[i].split("=");
                            switch (s1[0])
                            {
                                case "key":
                                {
                                    licenseKey = s1[1];
                                }
                                break;

                                case "total":
                                {
                                    try
                                    {
                                        corporativeTotal = Integer.parseInt(s1[1]);
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                break;

                                default:
                                    Log.d(LOG_TAG, String.format("S_GET_CORP_KEY unknown key - %s", s[i]));
                            }
                        }
                        ((EditText) findViewById(R.id.key)).setText(licenseKey);
                        Crm.saveCorporateKey(this, licenseKey);
                        corporativeUserUsed = 0;
                        Crm.savePrefsByKey(this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);

                        doSync();
                    }
                }break;

                // seek corporate key
                case "sck":
                {
                    // Handled the same way as "gck": the found key is shown and saved, usage
                    // resets to 0, the pending-purchase flag is set and a sync follows.
                    Log.d(LOG_TAG, "SEEK_CORP_KEY result - " + response, 3);
                    String[] s = response.split("\n");
                    if(s.length > 0)
                    {
                        String licenseKey = "";
                        for(int i = 0; i < s.length; i++)
                        {
                            String[] s1 = s[i].split("=");
                            switch (s1[0])
                            {
                                case "key":
                                {
                                    licenseKey = s1[1];
                                }
                                break;

                                case "total":
                                {
                                    try
                                    {
                                        corporativeTotal = Integer.parseInt(s1[1]);
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                break;

                                default:
                                    Log.d(LOG_TAG, String.format("SEEK_CORP_KEY unknown key - %s", s[i]));
                            }
                        }
                        ((EditText) findViewById(R.id.key)).setText(licenseKey);
                        Crm.saveCorporateKey(this, licenseKey);
                        corporativeUserUsed = 0;
                        Crm.savePrefsByKey(this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);

                        doSync();
                    }
                }break;

                // put purchase
                case "pup":
                    // Only billing type "1" syncs after a purchase is stored. The running flag is
                    // cleared first because doSync then calls startSocketRequest("122"), which
                    // does not start anything while a request is marked running.
                    Log.d(LOG_TAG, "key PUT_PURCHASE ", 3);

                    if("1".equalsIgnoreCase(CrmData.getBillingType()))
                    {
                        isSocketRequestRunning = false;
                        doSync();
                    }
                    break;

                // add new user
                case "anu":
                {
                    // The reply's billing line decides the follow-up: "0" starts a Billing sync
                    // for the new account, while any other value relies on the shared Update after
                    // the switch.
                    Log.d(LOG_TAG, "ADD_NEW_USER result - " + response, 3);
                    String[] s = response.split("\n");
                    if(s.length > 0)
                    {
                        String strBilling = "";
                        for(int i = 0; i < s.length; i++)
                        {
                            String[] s1 = s[i].split("=");
                            switch (s1[0])
                            {
                                case "billing":
                                {
                                    strBilling = s1[1];
                                }
                                break;

                                default:
                                    Log.d(LOG_TAG, String.format("ADD_NEW_USER unknown key - %s", s[i]));
                            }
                        }
                        if("0".equalsIgnoreCase(strBilling))
                        {
                            doSyncChangeUser();
                        }
                    }
                }break;

                // use coupon
                case "usc":
                {
                    // strBilling defaults to "1", so a reply without a billing line is treated as
                    // billing type "1"; the counts default to 0.
                    Log.d(LOG_TAG, "GET_USE_CUPON result - " + response, 3);
                    String[] s = response.split("\n");
                    if(s.length > 0)
                    {
                        String strBilling = "1";
                        int nTotal = 0;
                        int ncCupon = 0;
                        int nUsed = 0;
                        for(int i = 0; i < s.length; i++)
                        {
                            String[] s1 = s[i].split("=");
                            switch (s1[0])
                            {
                                case "billing":
                                {
                                    strBilling = s1[1];
                                    if(!"1".equalsIgnoreCase(strBilling))
                                    {
                                        strBilling = "0";
                                    }
                                    Utils.strToInt(strBilling, 0);
                                    if(!CrmData.getBillingType().equals(strBilling))
                                    {
                                        CrmData.setBillingType(strBilling);
                                    }
                                }
                                break;

                                case "total":
                                {
                                    try
                                    {
                                        nTotal = Utils.strToInt(s1[1], -1);
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                break;

                                case "cupon":
                                {
                                    try
                                    {
                                        ncCupon = Utils.strToInt(s1[1], -1);
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                break;

                                case "used":
                                {
                                    try
                                    {
                                        nUsed = Integer.parseInt(s1[1]);
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                                break;

                                default:
                                    Log.d(LOG_TAG, String.format("use coupon unknown key - %s", s[i]));
                            }
                        }
                        // Counts are applied only when both are non-negative under billing "1".
                        // For example total=200 and used=20 set Billing to 200 and 20 and show the
                        // accepted toast; billing "0" instead stores the type and shows the
                        // activation error.
                        if(nUsed >= 0 && nTotal >= 0 && "1".equalsIgnoreCase(strBilling))
                        {
                            Billing.getBillingPtr().setTotalCount(nTotal);
                            Billing.getBillingPtr().setUsedCount(nUsed);
                            Toast.makeText(this, getString(R.string.cupon_accepted), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            if("0".equalsIgnoreCase(strBilling))
                            {
                                Log.d(LOG_TAG, String.format("use coupon old billing!"));
                                CrmData.setBillingType(strBilling);
                                Toast.makeText(this, getString(R.string.server_error_activate_coupon), Toast.LENGTH_LONG).show();
                                Update();
                            }
                        }
                    }
                }
                break;

                default:
                    Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", request), 5);
                    break;
            }
            // Every successful reply, whatever its code, ends with a redraw and with the running
            // flag cleared so the next request can start.
            Update();
            isSocketRequestRunning = false;
            onUpdate();
        }
        else
        {
            // 0 - connection error, try next server
            if (result == 0)
            {
                // Result 0 moves on to the next server; the running flag stays set until
                // tryLaunchNextSocketRequest ends the request.
                tryLaunchNextSocketRequest();
            }
            else
            {
                // Any other result is final: the request stops, and a body of three characters or
                // fewer is treated as an error code while a longer body is shown to the user as it
                // is.
                Log.d(LOG_TAG, String.format("getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!", id, response), 1);
                isSocketRequestRunning = false;
                onUpdate();
                if (!TextUtils.isEmpty(response)) {
                    if (response.length() < 4) {
                        switch (response) {
                            // Error "013" starts a sync; "025" shows the coupon activation error;
                            // other short codes are only logged.
                            case "013":

                                doSync();
                                break;

                            case "025":

                                Toast.makeText(this, R.string.server_error_activate_coupon, Toast.LENGTH_LONG).show();
                                break;

                            default:
                                Log.d(LOG_TAG, String.format("getSocketConnectResult unhundl error code - (%s)", response), 1);
                                break;
                        }
                    } else {
                        Toast.makeText(this, response, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Keeps the spinner in step with isSocketRequestRunning; the try covers a call before
     * waitProgressBar is looked up.
     */
    protected void onUpdate() {
        try{
            waitProgressBar.setVisibility(isSocketRequestRunning ? View.VISIBLE : View.GONE);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "onUpdate E1: " + e.getMessage());
        }
        // Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Amazon data is requested again on each resume, so the three readiness flags can be set
     * before the user taps buy.
     */
    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume ");
        super.onResume();

        if (GlobalVariables.isAmazonApk)
        {
            amazonPrepareData();
        }
    }

    /**
     * Builds the Play BillingClient with its purchase listener and starts the connection; SKU
     * details and owned purchases are queried only after setup reports OK.
     */
    private void initBilling()
    {
        try
        {
            mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult,
                                                       List<Purchase> purchases) {
                            // Only the first Purchase in the list is processed.
                            Log.d(LOG_TAG, "onPurchasesUpdated (0-ok): " + billingResult.getResponseCode());
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && purchases != null) {
                                Log.d(LOG_TAG, "onPurchasesUpdated count: " + purchases);
                                Purchase p = purchases.get(0);
                                // A purchase that fails the SKU or signature check shows a
                                // warning. A verified one is consumed so the same consumable SKU
                                // can be bought again; the consume callback only logs.
                                boolean isSucc = handlePurchase(p);
                                if (!isSucc) {
                                    Toast.makeText(BillingActivity.this, R.string.fake_purchase_msg, Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    // Consume the purchase
                                    if (p != null)
                                    {
                                        ConsumeParams consumeParams =
                                                ConsumeParams.newBuilder()
                                                        .setPurchaseToken(p.getPurchaseToken())
                                                        .build();
                                        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
                                        {
                                            @Override
                                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                                            {
                                                Log.e(LOG_TAG, "purch CONFIRM ");
                                            }
                                        });
                                    }
                                    else
                                    {
                                        Log.e(LOG_TAG, "purch NULL");
                                    }
                                }
                            }
                            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                            {
                                Log.e(LOG_TAG, "onPurchasesUpdated ITEM_ALREADY_OWNED ");  //if user buy same item 2 time

                                boolean isErr = false;
                                List<Purchase> allPurchasRes = queryPurchases();
                                try
                                {
                                    for (int i = 0; i < allPurchasRes.size(); i++)
                                    {
                                        Purchase p = allPurchasRes.get(i);
                                        p.getPurchaseToken();
                                        Log.e(LOG_TAG, "onPurchasesUpdated ITEM_ALREADY_OWNED: " + p.toString());
                                        isErr = true;
                                    }
                                    if (isErr)
                                    {
                                        Log.sendLogsToAmazon(BillingActivity.this, "p_old");
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e(LOG_TAG, "onPurchasesUpdated: " + e.getMessage());
                                }
                            }
                        }
                    }).build();

            // Asynchronous connect: the listener runs later, so mSkuDetailsMap stays empty until
            // setup returns OK.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(LOG_TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());// if 0 - success
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        try
                        {
                            // The BillingClient is ready. You can query purchases here.
                            querySkuDetails();
                            // Have we been purchased ?
                            List<Purchase> allPurchasRes = queryPurchases();
                            if (allPurchasRes != null)
                            {
                                for (int i = 0; i < allPurchasRes.size(); i++)
                                {
                                    Purchase p = allPurchasRes.get(i);
                                    p.getPurchaseToken();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e(LOG_TAG, "onBillingSetupFinished E: " + e.getMessage());
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A lost connection is only logged here.
                    Log.d(LOG_TAG, "onBillingServiceDisconnected");
                }
            });
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "initBilling E: " + e.getMessage());
        }
    }

    // Verify purchase signature and report the purchase to the server
    private boolean handlePurchase(Purchase p) {
        String sku = p.getSkus().get(0);
        Log.d(LOG_TAG, "onBillingSetupFinished SUCC: " + sku);
        Log.d(LOG_TAG, "onBillingSetupFinished purchase: " + p);

        int[] purches = new int[]{100, 200, 500, 1000, 1000, 2500, 5000, 8000};

        boolean isRightSKU = false;
        int selPurch = 0;
        for (int i = 0; i < arrSkuId.length; i++)
        {
            String skuInList = arrSkuId[i];
            if (skuInList.equals(sku))
            {
                selPurch = i;
                isRightSKU = true;
                break;
            }
        }
        if (!isRightSKU)
        {
            Log.e(LOG_TAG, "handlePurchase Err: DONT SEEK PURCHASE");
            return false;
        }


        try
        {
            boolean isVerify = false;
            // An empty purchase JSON is raised as an exception so it falls into the catch and
            // returns false.
            if (TextUtils.isEmpty(p.getOriginalJson())) {
                throw new Exception("Empty details!");
            }
            isVerify = verifyPurchase(base64EncodedPublicKey, p.getOriginalJson(), p.getSignature());
            Log.d(LOG_TAG, "onBillingSetupFinished verific: " + isVerify);
            // Logs are uploaded after every signature check, tagged "p" or "p_err" by the result.
            String logamLevel = isVerify ? "p": "p_err";
            if (isVerify)
            {
                // Indexes 0 to 3 are personal items and are reported without a key, so
                // putPurchaseToSocket substitutes "universal_key".
                if (selPurch < 4)
                {
                    putPurchaseToSocket(purches[selPurch], p.getOrderId(), p.getSkus().get(0), "", false);
                }
                else
                {
                    if (Crm.isCorporateUser(this))
                    {
                        putPurchaseToSocket(purches[selPurch], p.getOrderId(), p.getSkus().get(0), Crm.getCorporateKey(this), false);
                    } else
                    {
                        putPurchaseToSocket(purches[selPurch], p.getOrderId(), p.getSkus().get(0), "", true);
                    }
                }
            }
            Log.sendLogsToAmazon(this, logamLevel);

            return isVerify;
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "handlePurchase E: " + e.getMessage());
        }

        Log.e(LOG_TAG, "handlePurchase Err: DONT SEEK PURCHASE");
        return false;
    }

    /**
     * Builds the purchase record as newline-separated key=value lines. With getKey true the code
     * becomes "gck" and no key line is added; otherwise it is "pup" with a key line, and an empty
     * key becomes "universal_key".
     */
    private void putPurchaseToSocket(int total, String order, String descr, String key, boolean getKey) {
        Log.d(LOG_TAG, String.format("putPurchaseToSocket; count: " + total));
        String params = String.format("email=%s\npool=%s\ntotal=%d\ncrm=%s\ndescr=%s\norder=%s\nbilling=%s",
                GoogleHelper.getEmailAccount().toLowerCase(), AmazonUtil.getIdentityId(this),
                total, Crm.getTypeCrmFromSet(this), descr, order, CrmData.getBillingType());
        String code = "pup";
        if (getKey)
        {
            code = "gck";
        } else
        {
            if(TextUtils.isEmpty(key))
            {
                key = "universal_key";
            }
            params += "\nkey=" + key + "\n";
        }
        startSocketRequest(code, params);
    }

    @SuppressWarnings("rawtypes")
    private List<Purchase> queryPurchases()
    {
        // Uses the client's synchronous queryPurchases for in-app items and returns its list as
        // is, which may be null.
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchasesList = purchasesResult.getPurchasesList();
        return purchasesList;
    }

    /**
     * Asks the store for details of every SKU in arrSkuId and caches them by SKU id; on a non-OK
     * response or a null list the map stays as it was.
     */
    private void querySkuDetails()
    {
        Log.d(LOG_TAG, "querySkuDetails");
        String type = BillingClient.SkuType.INAPP;
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        for (String elem : arrSkuId)
        {
            skuList.add(elem);
        }
        skuDetailsParamsBuilder.setSkusList(skuList).setType(type);
        mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList)
            {
                Log.he(LOG_TAG, "onSkuDetailsResponse  " + billingResult.getResponseCode());
                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
            }
        });
    }

    /**
     * A request needs an account email; without one it is abandoned with a toast. The code and
     * parameters are written to the fields even when a request is already running, but a new
     * request starts only when none is.
     */
    private void startSocketRequest(String requestInProgress, String params) {
        Log.d(LOG_TAG, "startSocketRequest " + requestInProgress, 3);
        String email = GoogleHelper.getEmailAccount();
        if(TextUtils.isEmpty(email))
        {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }
        paramSocketRequest = params;
        codeSocketRequest = requestInProgress;
        if(!isSocketRequestRunning)
        {
            HashMap<String, String> reqAndHost = new HashMap<String, String>();
            reqAndHost.put("code", codeSocketRequest);
            // The timeout is passed as a string; how it is read is up to OCRServerManager.
            reqAndHost.put("timeout", "3");
            switch (codeSocketRequest)
            {
                // For "anu" the params argument is only the key; the full parameter text is built
                // here, with "unkn" for an empty owner name and new_user=0.
                case "anu":
                {
                    String key = paramSocketRequest;
                    Log.d(LOG_TAG, "startSocketRequest email " + email, 3);
                    String ownerName = Utils.getOwnerName(this);
                    String descr = "Android " + LOG_TAG + " change User";
                    String reqParams = String.format("email=%s\nkey=%s\nname=%s\ndescr=%s\nnew_user=0", email, key, TextUtils.isEmpty(ownerName) ? "unkn" : ownerName, descr);
                    reqAndHost.put("param", reqParams);
                }
                break;

                case "gck":
                case "sck":
                case "usc":
                // These codes arrive with their parameters already built by the caller and are
                // passed through unchanged.
                case "pup":
                {
                    reqAndHost.put("param", paramSocketRequest);
                }
                break;

                case "122":
                {
                    // For "122" the params argument is the key; email, CRM type and billing type
                    // are added around it.
                    String reqParams = String.format("email=%s\nkey=%s\ntype_crm=%s\nbilling=%s\n", email, paramSocketRequest, Crm.getTypeCrmFromSet(this), CrmData.getBillingType());
                    reqAndHost.put("param", reqParams);
                }
                break;
            }
            oCRServerManager = new OCRServerManager(this, reqAndHost,null, null);
            boolean isOk = oCRServerManager.startSocketRequest();
            if(!isOk)
            {
                // When the first server cannot be started, the running flag stays false and the
                // spinner stays hidden.
                return;
            }
            Calendar c = Calendar.getInstance();
            timeAvbRecogn = c.getTimeInMillis();
            isSocketRequestRunning = true;
            Log.d(LOG_TAG, "startSocketRequest " + isSocketRequestRunning, 3);
            onUpdate();
        }
    }

    private void showGoogleAcc()
    {
        // The account row is shown only once GoogleHelper has an email, and it then displays that
        // address.
        if (GoogleHelper.isEmailInitial())
        {
            findViewById(R.id.ll_google_acc).setVisibility(View.VISIBLE);
            TextView tvAcc = ((TextView) findViewById(R.id.google_acc));
            tvAcc.setText(GoogleHelper.getInstance().getEmailAccount());
        } else
        {
            findViewById(R.id.ll_google_acc).setVisibility(View.GONE);
        }
    }

    /**
     * Amazon IAP functions
     */

    // Extract sku from the purchase result JSON
    private String getSkuFromAmazonPurchaseResult(String json) {
        // Returns an empty string both when the JSON cannot be parsed and when it has no "sku"
        // value, since optString gives "" for a missing name.
        String res = "";
        String sku = "";
        try {
            JSONObject jObjFindLogin = new JSONObject(json);
            sku = jObjFindLogin.optString("sku");
            if (!TextUtils.isEmpty(sku)) {
                res = sku;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getSkuFromAmazonPurchaseResult sku Error" + e.getMessage() );
        }
        return res;
    }

    /**
     * Wires the Amazon purchase callback into an AmazonIapManager and registers the purchasing
     * listener that forwards SDK events to it.
     */
    private void setupAmazonIAPOnCreate()
    {
        Log.d(LOG_TAG, "setupAmazonIAPOnCreate", 3);

        AmazonIapManager.AmazonIapManagerCallbackListener listener = new AmazonIapManager.AmazonIapManagerCallbackListener()
        {
            @Override
            public void callback(AmazonIapManager.PurchaseResult purchaseResult, String value)
            {
                Log.d(LOG_TAG, "amazon purchase callback: " + purchaseResult + "  result = " + value, 3);
                setWaitScreen(false);
                String msg = "";
                boolean isErr = false;

                // SUCCESSFUL records the SKU with Billing and, if that succeeds, redraws and
                // syncs; an empty SKU is thrown so the catch can show it as the message.
                // LEFT_EVENT shows nothing, the named failures show their label, and any other
                // result shows a toast with an empty message.
                switch (purchaseResult)
                {
                    case SUCCESSFUL:
                    {
                        try
                        {
                            String sku = getSkuFromAmazonPurchaseResult(value);
                            if (!TextUtils.isEmpty(sku))
                            {
                                boolean success = Billing.getBillingPtr().bought(sku);
                                if (success)
                                {
                                    Utils.sendStatistic(mTracker, "Buy", "Amazon", null, 1L);
                                    Update();
                                    doSync();
                                }
                            } else
                            {
                                isErr = true;
                                throw new Exception(getString(R.string.toast_amazon_sku_empty));
                            }
                        } catch (Exception e)
                        {
                            Log.e(LOG_TAG, "amazon purchase callback: " + e.getMessage());
                            msg = e.getMessage();
                        }
                    }
                    break;

                    case LEFT_EVENT:
                        break;

                    case ALREADY_PURCHASED:
                        isErr = true;
                        msg = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "ALREADY PURCHASED");
                        break;

                    case FAILED:
                        isErr = true;
                        msg = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "FAILED");
                        break;

                    case NOT_SUPPORTED:
                        isErr = true;
                        msg = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "NOT SUPPORTED");
                        break;

                    case INVALID_SKU:
                        isErr = true;
                        msg = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "INVALID SKU");
                        break;

                    default:
                        isErr = true;
                        break;
                }

                if (isErr)
                {
                    Toast.makeText(BillingActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        };

        // Create the AmazonIapManager to manage making IAP requests and handling responses.
        AmazonIapManager amazonIapManager = new AmazonIapManager(this, listener);

        // Create the Amazon PurchasingListener and register it with the Amazon
        // PurchasingService.
        AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(amazonIapManager);
        // Registered with the application context, so the listener is not tied to this activity's
        // context.
        PurchasingService.registerListener(getApplicationContext(), purchasingListener);

        Log.d(LOG_TAG, "SDK_VERSION:" + PurchasingService.SDK_VERSION, 3);
    }

    private void amazonPrepareData()
    {
        // Each call asks the SDK for one kind of data, with product data for every SKU in
        // arrSkuId; getPurchaseUpdates(false) asks only for changes since the last request.
        PurchasingService.getUserData();
        PurchasingService.getProductData(new HashSet<>(Arrays.asList(arrSkuId)));
        PurchasingService.getPurchaseUpdates(false);
    }

    /**
     * Sync after an account change; it runs only for billing type "0" and only when Billing.sync
     * reports that a sync started.
     */
    private void doSyncChangeUser()
    {
        String billingType = CrmData.getBillingType();
        Log.d(LOG_TAG, "doSyncChangeUser billing: " + billingType, 3);
        if ("0".equalsIgnoreCase(billingType) && Billing.getBillingPtr().sync(this, getResSync))
        {
            // The click time is stored and the total shows "?" until the getResSync callback
            // redraws it.
            Crm.savePrefsByKey(this, "tm_last_rcgn_click", Calendar.getInstance().getTimeInMillis());
            setWaitScreen(true);
            ((TextView) findViewById(R.id.totalCount)).setText("?");
        }
    }

    /**
     * Billing type "0" refreshes through Billing.sync; any other type asks the server for user
     * data with the "universal_key" placeholder, and only when socket access is allowed.
     */
    private void doSync()
    {
        String billingType = CrmData.getBillingType();
        Log.d(LOG_TAG, "doSync billing: " + billingType, 3);
        if ("0".equalsIgnoreCase(billingType))
        {
            if (Billing.getBillingPtr().sync(this, getResSync))
            {
                Crm.savePrefsByKey(this, "tm_last_rcgn_click", Calendar.getInstance().getTimeInMillis());
                setWaitScreen(true);
                ((TextView) findViewById(R.id.totalCount)).setText("?");
            }
        }
        else if (Utils.isSocketRequestAccess(this))
        {
            startSocketRequest("122", "universal_key");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the latest wait timer is cancelled, and any exception from it is ignored.
        try
        {
            if (cdTimer != null)
            {
                cdTimer.cancel();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Coupon click callback
     * @param view
     */
    public void onCouponActivateClick(View view)
    {
        Crm.isCorporateUser(this);
        Log.d(LOG_TAG, "onCouponActivateClick;");
        // The coupon is trimmed; an empty value shows a toast and no request is sent.
        String coupon = ((EditText) findViewById(R.id.edCoupon)).getText().toString().trim();
        if (TextUtils.isEmpty(coupon))
        {
            Toast.makeText(this, getString(R.string.coupon) + " " + getString(R.string.is_enmpty), Toast.LENGTH_LONG).show();
        } else
        {
            if (!Utils.isOnline(this))
            {
                Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
            } else
            {
                String email = GoogleHelper.getEmailAccount().toLowerCase();
                String typeCrm = Crm.getTypeCrmFromSet(this);
                String os = "1";
                String descr = "old bcr";
                // Coupon request body, with os fixed to "1" and a fixed note; the reply is handled
                // under "usc".
                String params = String.format("email=%s\ncupon=%s\ncrm=%s\nnote=%s\nos=%s", email, coupon, typeCrm, descr, os);
                String request = "usc";
                startSocketRequest(request, params);
                if (Utils.isDebugMode(this))
                {
                    Log.d(LOG_TAG, "activateCoupons; params - " + params, 5);
                }
            }
        }
    }


    /**
     * Seek corp key button callback
     * @param view
     */
    public void onKeySeekClick(View view)
    {
        // Looks up an existing corporate key by the account's email; an empty email sends nothing.
        Log.d(LOG_TAG, "onKeySeekClick;");
        if(Utils.isSocketRequestAccess(this))
        {
            GoogleHelper.getInstance();
            String email = GoogleHelper.getEmailAccount().toLowerCase();
            if (!TextUtils.isEmpty(email))
            {
                String params = String.format("email=%s", email);
                String request = "sck";
                startSocketRequest(request, params);
                Log.d(LOG_TAG, "onKeySeekClick; email - " + email, 5);
            }
        }
    }


    /**
     * Change/Delete corp key button callback
     * @param view
     */
    public void onKeyChangeClick(View view)
    {
        // Acts as a toggle. A corporate user is deactivated: variables, field and saved key are
        // cleared, and the second Update sees the key already removed. Anyone else has the typed
        // key checked and sent.
        boolean isCorp = Crm.isCorporateUser(this);
        Log.d(LOG_TAG, "onKeyChangeClick; Deactivate - " + isCorp);
        if(isCorp)
        {
            clearCorpVariable();
            ((EditText)findViewById(R.id.key)).setText("");
            Update();
            Crm.saveCorporateKey(this, "");
            Update();
            setWaitScreen(false);
        }
        else
        {
            // Get corporate key
            String corporateKey = ((EditText) findViewById(R.id.key)).getText().toString().trim();
            if (TextUtils.isEmpty(corporateKey)) {
                Toast.makeText(this, getString(R.string.corporate_key) + " " + getString(R.string.is_enmpty), Toast.LENGTH_SHORT).show();
            } else {
                // Removing every uppercase letter and digit leaves only the characters that are
                // not allowed; for example "AB-12c" leaves "-c", which is shown in the toast.
                String reg = "[A-Z0-9]";
                String ret = corporateKey.replaceAll(reg, "");
                if(!TextUtils.isEmpty(ret)) {
                    Toast.makeText(this, getString(R.string.invalid_chars_in_key) + ": " + ret, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The key is sent only when online and with socket access; the "122" reply
                    // then decides whether it is accepted.
                    if (!Utils.isOnline(this)) {
                        Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
                    } else {
                        if (Utils.isSocketRequestAccess(this)) {
                            startSocketRequest("122", corporateKey);
                        }
                    }
                }
            }
        }
    }

    /**
     * For a user who already holds a corporate key, the purchase is stored against that key with
     * "pup". Otherwise a "gck" request asks for a new key, each parameter on its own newline-ended
     * line, with an empty pool if the identity lookup throws.
     */
    public void getCorpKey(String email_account, int total, String order, String descr)
    {
        if(Crm.isCorporateUser(this))
        {
            putPurchaseToSocket(total, order, descr, Crm.getCorporateKey(this));
            return;
        }
        Log.d(LOG_TAG, String.format("getCorpKey; email - %s", email_account));
        String params = String.format("email=%s\n", email_account);

        String pool = "";
        try
        {
            pool = AmazonUtil.getIdentityId(this);
        }
        catch (Exception e)
        {

        }

        params += String.format("total=%d\n", total);
        params += String.format("pool=%s\n", pool);
        params += String.format("crm=%s\n", Crm.getTypeOfCrm(this));
        params += String.format("descr=%s\n", descr);
        params += String.format("order=%s\n", order);


        String request = "gck";
        if(Utils.isSocketRequestAccess(this))
        {
            startSocketRequest(request, params);
        }
    }

    /**
     * Always sends "pup", with an empty key replaced by "universal_key" and a trailing newline
     * after the key line.
     */
    public void putPurchaseToSocket(int total, String order, String descr, String key)
    {
        Log.d(LOG_TAG, String.format("putPurchaseToSocket; count - " + total));
        String params = String.format("email=%s\npool=%s\ntotal=%d\ncrm=%s\ndescr=%s\norder=%s\nbilling=%s",
                GoogleHelper.getEmailAccount().toLowerCase(), AmazonUtil.getIdentityId(this),
                total, Crm.getTypeCrmFromSet(this), descr, order, CrmData.getBillingType())
                + "\nkey=" + (TextUtils.isEmpty(key) ? "universal_key" : key) + "\n";
        if(Utils.isSocketRequestAccess(this))
        {
            startSocketRequest("pup", params);
        }
    }

    /**
     * On share key click listener
     * @param view
     */
    public void onKeyShareClick(View view)
    {
        Log.d(LOG_TAG, "onKeyShareClick");
        Log.sendSuggestionsByEmail(this, "", getString(R.string.corporate_key_share_subj),
                getString(R.string.corporate_key_share_body) + "  " +  Crm.getCorporateKey(this) + getString(R.string.explain_about_corp_key_use));
    }



    /**
     * Called when purchase button is pressed.
     */
    public void onBuyClick(View v) {
        // Ignores taps while a Play purchase launched by an earlier tap is still marked in
        // progress.
        if (isPurchaseProcessing) {
            Log.d(LOG_TAG, String.format("onBuyClick PurchaseProcessing %s", isPurchaseProcessing));
            return;
        }

        String selectedSku = getSelectedSku();
        Log.d(LOG_TAG, "onBuyClick sku: " + selectedSku);
        Utils.sendStatistic(mTracker, "Buy", "Buy Click", null, 1L);
        try
        {
            // The value derived from the SKU, with every "b" turned into "p", is logged as the
            // purchase label; an empty result falls back to the full SKU.
            String onlyPurch = Utils.hidePartStr(selectedSku, "^(\\d+\\D)(.*)", 2, "");
            onlyPurch = onlyPurch.replaceAll("b", "p");
            Log.d(LOG_TAG, "onBuyClick nominal: " + onlyPurch);
            sendInfoAboutPurch(TextUtils.isEmpty(onlyPurch) ? selectedSku : onlyPurch);
        } catch (Exception e)
        {
            Log.e(LOG_TAG, "onBuyClick conv E: " + e.getMessage());
        }

        // A purchase needs the Google mail token; without it the tap ends with an error toast
        // before any store is contacted.
        if(TextUtils.isEmpty(GoogleHelper.getInstance().getTokenMail()))
        {
            Log.e(LOG_TAG, "onBuyClick: tokenMail is Empty!!");
            Toast.makeText(this, R.string.google_helper_error, Toast.LENGTH_LONG).show();
            return;
        }

        if (GlobalVariables.isAmazonApk)
        {
            // Amazon purchases start only after the user, product and update data responses have
            // all set their flags.
            if (isAmazonProductData && isAmazonGetUser && isAmazonUpdatesResponse) {
                RequestId requestId = PurchasingService.purchase(selectedSku);
                setWaitScreen(true);
                Log.d(LOG_TAG, "RequestId: " + requestId);
            } else {
                Log.e(LOG_TAG, String.format("Amazon purchase dont lunch. ProdData: %s, GetUser: %s, UpdResp: %s", isAmazonProductData, isAmazonGetUser, isAmazonUpdatesResponse));
                Toast.makeText(this, R.string.toast_amazon_purchase_unavialable, Toast.LENGTH_SHORT).show();
            }
        } else  // Google play
        {
            // A random 10-digit value is stored under "dev_payld" before the flow starts.
            String rand = Utils.randomDigitStr(10);
            Crm.savePrefsByKey(this, "dev_payld", rand);

            isPurchaseProcessing  = true;

            // The SKU details come from mSkuDetailsMap, so this relies on querySkuDetails having
            // finished for the selected SKU.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mSkuDetailsMap.get(selectedSku))
                    .build();
            mBillingClient.launchBillingFlow(this, flowParams);

            // Clears isPurchaseProcessing from whichever timer callback runs, so the double-tap
            // guard lasts only around the 2000 ms span and not until the purchase completes.
            CountDownTimer countDownTimer = new CountDownTimer(2000, 2500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(LOG_TAG, String.format("CountDownTimer " + " onTick"));

                    isPurchaseProcessing = false;
                }

                @Override
                public void onFinish() {
                    Log.d(LOG_TAG, String.format("CountDownTimer " +  " onFinish"));
                    isPurchaseProcessing = false;
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Appends a dated purchase-click entry to the "prccl34" preference, joined to earlier entries
     * with "#", in the form previous#yyMMdd_label with "UNKN" for an empty label. It then writes a
     * device-info file and queues its upload.
     */
    private void sendInfoAboutPurch(String descrPurchas)
    {
        String statPurchCl = Crm.getPrefsByKey(this,
                "prccl34");
        long tm = Calendar.getInstance().getTimeInMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        String strDate = sdf.format(tm);
        // Characters 2 to 4 of yyMMdd are the month, used as the folder name in the upload path.
        String yyMM = strDate.substring(2, 4);
        strDate = String.format("%s%s%s_%s", statPurchCl, TextUtils.isEmpty(statPurchCl) ? "" : "#", strDate,
                        TextUtils.isEmpty(descrPurchas) ? "UNKN" : descrPurchas);
        Crm.savePrefsByKey(this, "prccl34", strDate);

        String typeCrm = Crm.getTypeCrmFromSet(this);
        String email = GoogleHelper.getEmailAccount();
        sdf = new SimpleDateFormat("dd_HH_mm");
        strDate = sdf.format(Calendar.getInstance().getTimeInMillis());
        long id = Calendar.getInstance().getTimeInMillis();
        // The file name joins the current millis, a dd_HH_mm stamp, a fixed version tag, the CRM
        // type and the account email.
        String fileName = String.format("%d_%s_v%s_%s_%s.txt", id, strDate, "163", typeCrm, email);

        Log.e(LOG_TAG, "infoAboutPurch file " + fileName);
        // Returns the full path of the stored file; an empty path means it could not be written,
        // and nothing is uploaded.
        String fullNameFile = Log.storageOnSdCardDeviceInfo(this, fileName);
        if(TextUtils.isEmpty(fullNameFile))
        {
            Log.e(LOG_TAG, "infoAboutPurch err create file! ");
            return;
        }
        // upload path: <sub dir><month>/ <file>
        fileName = String.format("%s%s/ %s", Constants.BUCKET_SUB_DIR_BUY_CLICK, yyMM, fullNameFile);
        try
        {
            // Upload failures are only logged, so a failed upload never blocks the purchase.
            GoogleHelper.getInstance().doTransfer(fileName, new Log.UploadAmazonListener(), null);
            Log.d(LOG_TAG, "infoAboutPurch beg succ!");
        } catch (Exception e)
        {
            Log.e(LOG_TAG, "infoAboutPurch E: " + e.getMessage());
        }
    }

    /**
     * On change acc click
     * @param view
     */
    public void onChangeAccClick(View view)
    {
        Log.d(LOG_TAG, "onChangeAccClick", 3);
        Utils.sendStatistic(mTracker, "Account Change", "Click Change", null, 1L);
        // Opens the account chooser; the choice is handled by onClickListener.
        GoogleHelper.getInstance().dlgSelectGoogleAcc(BillingActivity.this, onClickListener);
    }
    /**
     * Callback on press Cancel button.
     * @param v      Button Cancel
     */
    public void onCancelClick(View v) {
        finish();
    }

    /**
     * Set waiting in center on and off.
     */
    public void setWaitScreen(boolean set) {
        Log.d(LOG_TAG, "setWaitScreen " + set, 3);
        // While the wait screen shows, the buy button is disabled, so no purchase can start during
        // a sync.
        waitProgressBar.setVisibility(set ? View.VISIBLE : View.GONE);
        findViewById(R.id.BuyBtn).setEnabled(!set);
    }

    private void clearCorpVariable()
    {
        // Resets to 0 rather than the -1 "unknown" value, so Update draws empty counts instead of
        // waiting.
        corporativeTotal = 0;
        corporativeKeyOwner = false;
        corporativeAllUsed = 0;
        corporativeUserUsed = 0;
        corporativeKeyExpire ="";
    }

    /**
     * Redraws from shared state: on the corporate page the corporative* fields drive the counts
     * and buttons; on the personal page the remaining count is total minus used from Billing.
     */
    public void Update()
    {
        String str = getString(R.string.activate);
        Crm.getCorporateKey(this);
        int userUsed;
        // On the corporate page the key button reads "deactivate" and the seek button is hidden
        // for corporate users; non-corporate users see "activate" and can seek a key.
        if(!thisPersonalPage)
        {
            if(Crm.isCorporateUser(this))
            {
                str = getString(R.string.deactivate);
                Button btnSeek = (Button)findViewById(R.id.btnKeySeek);
                btnSeek.setVisibility(View.GONE);
            }
            else
            {
                Button btnSeek = (Button)findViewById(R.id.btnKeySeek);
                btnSeek.setVisibility(View.VISIBLE);
            }

            userUsed = corporativeUserUsed;
            if(userUsed > 0)
            {
                findViewById(R.id.corpUsedTitle).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.corpUsedTitle).setVisibility(View.GONE);
            }

            // The shared-usage block and share button appear when the key has a positive total or
            // the user owns the key.
            if(corporativeTotal > 0 || corporativeKeyOwner)
            {
                findViewById(R.id.corpUsedAllTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.btnKeyShare).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.usedAllCount)).setText("" + (corporativeAllUsed >= 0 ? corporativeAllUsed : 0));
                ((TextView) findViewById(R.id.totalCorpCount)).setText("" + corporativeTotal);
                ((TextView) findViewById(R.id.expireCorpKey)).setText(corporativeKeyExpire);
            }
            else
            {
                findViewById(R.id.corpUsedAllTitle).setVisibility(View.GONE);
                findViewById(R.id.btnKeyShare).setVisibility(View.GONE);
            }
        }
        else
        {
            findViewById(R.id.corpUsedTitle).setVisibility(View.GONE);
            // Negative Billing counts mean they are not known yet. A 60 s timer with 1 s ticks
            // keeps the wait screen up while the total is unknown or, outside billing "0", a
            // request is running; once neither holds it cancels itself and redraws. Each call in
            // this state creates a new timer.
            if(Billing.getBillingPtr().getTotalCount() < 0 || Billing.getBillingPtr().getUsedCount() < 0)
            {
                // Wait until the counts are known
                cdTimer = new CountDownTimer(60000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        if(Billing.getBillingPtr().getTotalCount() < 0
                                || (isSocketRequestRunning && !"0".equalsIgnoreCase(CrmData.getBillingType())) ) {
                            setWaitScreen(true);
                            Log.i(LOG_TAG, String.format("CountDownTimer onTick bil %d reqRuning:  %s  bType - %s ", Billing.getBillingPtr().getTotalCount(), isSocketRequestRunning, CrmData.getBillingType()), 1);
                        }
                        else {
                            Log.i(LOG_TAG, "CountDownTimer onTick cancel", 1);
                            this.cancel();
                            setWaitScreen(false);
                            Update();
                        }
                    }

                    public void onFinish() {
                    }

                }.start();

                // A sync is requested only when a GoogleHelper exists. The early return skips the
                // button label and used-count update below.
                if(googleHelper != null) doSync();
                return;
            }
            // Remaining scans are total minus used, clamped at 0. For example total 100 and used
            // 30 give 70, shown as "70 + 5" when the free count is 5.
            int nunsUsed = (int)(Billing.getBillingPtr().getTotalCount() - Billing.getBillingPtr().getUsedCount());
            if(nunsUsed < 0)
            {
                nunsUsed = 0;
            }
            String strHalyavaCnt = Utils.getHalyavaCount(this) > 0 ? (" + " + Utils.getHalyavaCount(this)) : "";
            ((TextView) findViewById(R.id.totalCount)).setText(String.format("%d%s", nunsUsed, strHalyavaCnt));
            // The personal page has no per-user corporate usage; -1 is shown as "0" for corporate
            // users by the check below.
            userUsed = -1;
        }

        ((Button) findViewById(R.id.btnKeyChange)).setText(str);
        ((TextView) findViewById(R.id.usedCount)).setText("" + userUsed);
        if(Crm.isCorporateUser(this) && userUsed < 0)
        {
            ((TextView) findViewById(R.id.usedCount)).setText("0");
        }
    }

    /**
     * Get selected skuId in get price grid (for all pages).
     */
    public int getSelectedSkuIndex() {
        RadioGroup radioGroup;
        int indShift = 0;
        // The corporate grid uses the second half of arrSkuId. For example the second radio button
        // on the corporate page gives 1 + 4 = 5.
        if (Crm.isBillingCorpPricePage(this)) {
            radioGroup = (RadioGroup) findViewById(R.id.corpCardsGroup);
            indShift = 4; //Corp starts with 4
        } else {
            radioGroup = (RadioGroup) findViewById(R.id.bizcardsGroup);
        }
        int radioId = radioGroup.getCheckedRadioButtonId();
        View radioButton = findViewById(radioId);
        int radioInd = radioGroup.indexOfChild(radioButton);

        return radioInd + indShift;
    }
    public String getSelectedSku() {
        Log.d(LOG_TAG, "getSelectedSku isCorpPage: " + Crm.isBillingCorpPricePage(this));
        Log.d(LOG_TAG, "getSelectedSku idx: " + getSelectedSkuIndex());

        // The index comes from the radio position alone, so the order of buttons in each group
        // must match arrSkuId.
        return arrSkuId[getSelectedSkuIndex()];
    }

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    private boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        // Any missing piece fails verification at once; the remaining checks, including building
        // the key, happen in Security, and any exception there also yields false.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature))
        {
            Log.e(LOG_TAG, "verifyPurchase Purchase verification failed: missing data.");
            return false;
        }

        try {
            return Security.verify(Security.generatePublicKey(base64PublicKey), signedData, signature);
        } catch (Exception e) {
            Log.e(LOG_TAG, "verifyPurchase; E: " + e.getMessage());
            return false;
        }

    }

    // Account selection dialog listener
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
        // Handles the account chooser: positive adds an account, negative does nothing, and
        // neutral loads the selected email and switches to it when it differs from the current
        // one.
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            Log.d(LOG_TAG, "click dlg select acc " + which);
            GlobalVariables.bGoogleAccSelectShow = false;
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    Log.d(LOG_TAG, "click add ");
                    GoogleHelper.getInstance().startAddGoogleAccActivity(BillingActivity.this);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Log.d(LOG_TAG, "click cancel ");
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    Log.d(LOG_TAG, "click select");
                    String email = GoogleHelper.loadSelectedItemGoogleAccDlg(BillingActivity.this);
                    Log.d(LOG_TAG, "sel acc = " + email);
                    if (TextUtils.isEmpty(email))
                    {
                        Log.e(LOG_TAG, "click select acc unkn");
                        return;
                    }
                    else
                    {
                        // Creates the GoogleHelper instance when this activity has none, and
                        // finishes the activity if that still fails; corporate users then get a
                        // Billing sync with no callback.
                        if (googleHelper == null)
                        {
                            if (GoogleHelper.getInstance() == null)
                            {
                                new GoogleHelper(BillingActivity.this);
                                googleHelper = GoogleHelper.getInstance();
                                if (googleHelper == null)
                                {
                                    Log.e(LOG_TAG, "click select googleHelper = null");
                                    finish();
                                    return;
                                }
                            }
                            else
                            {
                                googleHelper = GoogleHelper.getInstance();
                            }
                            if (Crm.isCorporateUser(BillingActivity.this))
                            {
                                Billing.getBillingPtr().sync(BillingActivity.this, null);
                            }
                        }
                    }
                    try
                    {
                        String loadAcc =  GoogleHelper.getInstance().getEmailAccount();
                        // The comparison ignores case, so picking the same account with different
                        // letter case changes nothing.
                        if (!loadAcc.equalsIgnoreCase(email)) // if change acc
                        {
                            GoogleHelper.getInstance().setEmailAccount(email);
                            if (GoogleHelper.getInstance().isNewUser)
                            {
                                GoogleHelper.getInstance().isNewUser = false;
                            }
                            Utils.sendStatistic(mTracker, "Account Change", "Success Change", null, 1L);
                            if (Crm.isCorporateUser(BillingActivity.this))
                            {
                                clearCorpVariable();
                            }
                            // All counts go back to -1 so Update waits for fresh data, and the
                            // "anu" request then registers the new account with the
                            // "universal_key" placeholder.
                            Billing.countsToMinusOne();
                            corporativeUserUsed = -1;

                            String keyGetUserData = "universal_key";
                            startSocketRequest("anu", keyGetUserData);
                            // Corporate users are redrawn at once with the cleared corporate
                            // values, without waiting for the server reply.
                            if (Crm.isCorporateUser(BillingActivity.this))
                            {
                                Update();
                                setWaitScreen(false);
                            }
                            showGoogleAcc();
                        }
                    } catch (Exception e)
                    {
                        Log.e(LOG_TAG, "click select acc unkn" + e.getMessage());
                    }
                    break;
            }
        }
    };
}
