/*
 * Robolectric tests that drive BillingActivity end to end against two local stubs, one for account
 * registration and one for the cloud store, whose addresses reach the app through system
 * properties. Each test starts from a fresh billing state with Play billing installed and one
 * account initialised. Most then run a billing sync before opening the activity, so its views show
 * the synced credits. Store callbacks are reached by reflection and fed hand-built responses: the
 * Play listener lies inside the activity's billing client, and the Amazon listener inside a static
 * instance. Background work is awaited by polling with IntroActivityTest.waitFor.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.billing.BillingTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubs.AccountServerStub;
import stubs.AwsStub;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    /**
     * The account that setUp initialises; the activity is expected to show it in google_acc.
     */
    private static final String EMAIL = "ann@mail.example";
    /**
     * Both stubs are built with port 0 and are reached through the port that getPort reports after
     * start.
     */
    private AccountServerStub server;
    private AwsStub aws;
    private Application app;

    /**
     * The stubs start before the properties are set because their ports are only known after
     * start. isAmazonApk is a static shared by all tests, so it is put back to the Play path here.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AccountServerStub(0, "0").start();
        aws = new AwsStub(0).start();
        System.setProperty("bcr.account.servers", "127.0.0.1:" + server.getPort());
        System.setProperty("bcr.aws.proxy", "127.0.0.1:" + aws.getPort());
        BillingTest.freshBilling(app);
        StartApp.installPlayBilling(app);
        GoogleHelper.getInstance().initialGoogleHelper(EMAIL);
        GlobalVariables.isAmazonApk = false;
    }

    /**
     * Clearing the properties and the static flag keeps one test's setup from reaching the next
     * test in the same JVM.
     */
    @After
    public void tearDown() throws Exception {
        server.stop();
        aws.stop();
        System.clearProperty("bcr.account.servers");
        System.clearProperty("bcr.aws.proxy");
        GlobalVariables.isAmazonApk = false;
    }

    /**
     * Syncing first means the activity is created from synced billing state, which the credit
     * asserts rely on.
     */
    private BillingActivity openAfterSync() throws Exception {
        sync();
        return Robolectric.setupActivity(BillingActivity.class);
    }

    private static void sync() throws Exception {
        // Stays null until the callback fires; the wait ends on either outcome, so a failed sync
        // is caught by the asserts that follow rather than here.
        AtomicReference<Boolean> synced = new AtomicReference<>();
        // An AboutActivity is set up just to be passed as the sync's activity; a needResync call
        // is ignored.
        Billing.getBillingPtr().sync(Robolectric.setupActivity(AboutActivity.class), new Billing.GetResultSyncListener() {
            public void isSyncSucc(boolean res) {
                synced.set(res);
            }

            public void needResync() {
            }
        });
        IntroActivityTest.waitFor(() -> synced.get() != null);
    }

    private static String text(BillingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void personalPageShowsTheCreditsLeftAndPagesSwitch() throws Exception {
        BillingActivity activity = openAfterSync();
        assertEquals("10", text(activity, R.id.totalCount));
        assertEquals(EMAIL, text(activity, R.id.google_acc));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPersonal).getVisibility());

        // Opening the corporate page hides the personal one, records the corporate price page in
        // Crm and selects the corporate SKU; going back restores the personal SKU.
        activity.findViewById(R.id.corpLayout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCorp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llPersonal).getVisibility());
        assertTrue(Crm.isBillingCorpPricePage(activity));
        assertEquals("1000corpcards", activity.getSelectedSku());
        activity.findViewById(R.id.personalLayout).performClick();
        assertEquals("100mbcards", activity.getSelectedSku());
    }

    /**
     * Calls the click handler directly with a null view, so the handler must not use its argument.
     */
    private void keyClick(BillingActivity activity, String key) {
        ((EditText) activity.findViewById(R.id.key)).setText(key);
        activity.onKeyChangeClick(null);
    }

    @Test
    public void licenceKeysAndCouponsAreCheckedAndRefused() throws Exception {
        BillingActivity activity = openAfterSync();
        activity.corpPageClick(null);

        // An empty key is refused first. For ab7CD only a and b are reported, which shows that
        // digits and capitals pass the character check.
        keyClick(activity, "");
        assertEquals(activity.getString(R.string.corporate_key) + " " + activity.getString(R.string.is_enmpty), ShadowToast.getTextOfLatestToast());
        keyClick(activity, "ab7CD");
        assertEquals(activity.getString(R.string.invalid_chars_in_key) + ": ab", ShadowToast.getTextOfLatestToast());

        // A well-formed key goes to the licence server, whose refusal shows once the request flag
        // drops; the user stays non-corporate.
        keyClick(activity, "AB7CD");
        IntroActivityTest.waitFor(() -> !activity.isSocketRequestRunning);
        assertEquals("The licence server refuses this request", ShadowToast.getTextOfLatestToast());
        assertFalse(Crm.isCorporateUser(activity));

        // The seek request is refused the same way and leaves no corporate key stored.
        activity.onKeySeekClick(null);
        IntroActivityTest.waitFor(() -> !activity.isSocketRequestRunning);
        assertEquals("The licence server refuses this request", ShadowToast.getTextOfLatestToast());
        assertEquals("", Crm.getCorporateKey(activity));

        // An empty coupon is caught locally; a filled one reaches the server, whose failure shows
        // the coupon error.
        activity.onCouponActivateClick(null);
        assertEquals(activity.getString(R.string.coupon) + " " + activity.getString(R.string.is_enmpty), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edCoupon)).setText("SPRING");
        activity.onCouponActivateClick(null);
        IntroActivityTest.waitFor(() -> !activity.isSocketRequestRunning);
        assertEquals(activity.getString(R.string.server_error_activate_coupon), ShadowToast.getTextOfLatestToast());

        // an accepted key (never from this licence server) is kept
        ((EditText) activity.findViewById(R.id.key)).setText("AB7CD");
        // A hand-built result broadcast carrying the id of the activity's active request. Its
        // req_resp lines are key=value pairs, and total=1000 must show in totalCorpCount while the
        // typed key is stored.
        Intent accepted = new Intent(OCRServerManager.ACTION_RESULT).setPackage(activity.getPackageName())
                .putExtra("req_id", activity.oCRServerManager.getActiveRecognId()).putExtra("req_code", "122")
                .putExtra("req_code_result", -1).putExtra("req_resp", "find=1\nkey=12\ntotal=1000\nused=3\nexpire=2027-01-01");
        activity.sendBroadcast(accepted);
        // The receiver runs on the main looper, so the looper is idled before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AB7CD", Crm.getCorporateKey(activity));
        assertEquals(activity.getString(R.string.corp_key_accepted), ShadowToast.getTextOfLatestToast());
        assertEquals("1000", text(activity, R.id.totalCorpCount));

        // Sharing starts a chooser whose wrapped mail intent carries the key in its text.
        activity.onKeyShareClick(null);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("AB7CD"));
    }

    /**
     * Registers the account and stores a token of type oauth2:email for it, so a token is there
     * when one is requested.
     */
    private static void addAccountWithToken(String email, String token) {
        IntroActivityTest.addGoogleAccounts(email);
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(new Account(email, "com.google"), "oauth2:email", token);
    }

    /**
     * Credits and cloud identity must follow the selected account. The first account syncs as a
     * guest, uses one credit, then gets its token and keeps its identity; the second account has a
     * token and the third has none.
     */
    @Test
    public void eachAccountHasItsOwnCloudCredits() throws Exception {
        // the wizard's order: lena's first sync runs before her token is there, as a guest
        IntroActivityTest.addGoogleAccounts("lena@mail.example");
        GoogleHelper.getInstance().initialGoogleHelper("lena@mail.example");
        sync();
        // The guest identity from the first sync, which the signed-in sync must keep.
        String lenaId = AmazonUtil.getIdentityId(app);
        // One recognition is used, so after the next sync the cloud record shows used=1 and the
        // activity shows 9 credits instead of 10.
        Billing.getBillingPtr().increaseRecognizeIterration();
        // then her token comes and signs that identity in
        AccountManager.get(app).setAuthToken(new Account("lena@mail.example", "com.google"), "oauth2:email", "token-lena");
        // The result of this first read is dropped; the wait then polls the same getter until it
        // returns the new token.
        GoogleHelper.getInstance().getTokenMail();
        IntroActivityTest.waitFor(() -> "token-lena".equals(GoogleHelper.getInstance().getTokenMail()));
        sync();
        assertEquals(lenaId, AmazonUtil.getIdentityId(app));
        assertEquals("1", aws.record(lenaId, "multicrm", "used"));
        // The indexes passed to changeAccount below assume the dialog lists the accounts in the
        // order they were added.
        addAccountWithToken("omar@mail.example", "token-omar");
        IntroActivityTest.addGoogleAccounts("nat@mail.example");
        BillingActivity activity = Robolectric.setupActivity(BillingActivity.class);
        assertEquals("9", text(activity, R.id.totalCount));

        // Switching to the second account waits for its token and its own total of 0; the account
        // is registered on the account server and gets a different identity.
        changeAccount(activity, 1);
        IntroActivityTest.waitFor(() -> "token-omar".equals(GoogleHelper.getInstance().getTokenMail()) && "0".equals(text(activity, R.id.totalCount)));
        assertTrue(server.isRegistered("omar@mail.example"));
        String omarId = AmazonUtil.getIdentityId(app);
        assertFalse(omarId.equals(lenaId));

        // Back on the first account, its 9 credits and its identity return, and the second
        // account's cloud record keeps its value.
        changeAccount(activity, 0);
        IntroActivityTest.waitFor(() -> "9".equals(text(activity, R.id.totalCount)));
        assertEquals("lena's own credits", "9", text(activity, R.id.totalCount));
        assertEquals(lenaId, AmazonUtil.getIdentityId(app));
        assertEquals("omar's dataset is untouched", "31", aws.record(omarId, "multicrm", "used"));

        // nat's token can't be had: a guest of her own, not lena's identity
        changeAccount(activity, 2);
        IntroActivityTest.waitFor(() -> "0".equals(text(activity, R.id.totalCount)));
        String natId = AmazonUtil.getIdentityId(app);
        assertFalse(natId.equals(lenaId));
        assertEquals("nat syncs as a guest of her own", "31", aws.record(natId, "multicrm", "used"));
        assertEquals("lena's dataset is untouched", "1", aws.record(lenaId, "multicrm", "used"));
        // Buying stops with the helper error because this account has no token.
        activity.onBuyClick(null);
        assertEquals(activity.getString(R.string.google_helper_error), ShadowToast.getTextOfLatestToast());

        // The contact mail goes out through a chooser.
        activity.onContactEmailClick(null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Opens the account dialog, picks the item at index and confirms with the neutral button,
     * which starts the switch.
     */
    private static void changeAccount(BillingActivity activity, int index) {
        activity.onChangeAccClick(null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
    }

    /**
     * mBillingClient is private, so it is read by reflection and searched up to four fields deep
     * for the first PurchasesUpdatedListener it holds.
     */
    private static PurchasesUpdatedListener purchasesListener(BillingActivity activity) throws Exception {
        java.lang.reflect.Field f = BillingActivity.class.getDeclaredField("mBillingClient");
        f.setAccessible(true);
        return find(f.get(activity), PurchasesUpdatedListener.class, 4);
    }

    /**
     * Depth-first search of obj's non-static, non-primitive fields, including those of its
     * superclasses, for the first value of the given type. depth counts field hops: 4 reaches a
     * value four fields away, 1 checks only obj's own fields, and 0 returns null. The bound also
     * ends any cycle between objects.
     */
    private static <T> T find(Object obj, Class<T> type, int depth) throws Exception {
        if (obj == null || depth == 0)
            return null;
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive())
                    continue;
                f.setAccessible(true);
                Object v = f.get(obj);
                if (type.isInstance(v))
                    return type.cast(v);
                // Nulls and classes whose names start with java, such as strings and collections,
                // are not searched.
                T found = v == null || v.getClass().getName().startsWith("java") ? null : find(v, type, depth - 1);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void playPurchaseSignatureIsChecked() throws Exception {
        // A fresh key pair, so the app's own key cannot verify this signature; the signed text
        // also differs from the purchase's JSON.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("{\"productId\":\"100bcards\"}".getBytes("UTF-8"));
        // NO_WRAP keeps the signature on one line.
        String signature = android.util.Base64.encodeToString(signer.sign(), android.util.Base64.NO_WRAP);

        BillingActivity activity = openAfterSync();
        Purchase purchase = new Purchase("{\"productId\":\"100mbcards\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t1\",\"purchaseState\":1}", signature);
        // An OK result carrying this purchase is fed straight to the client's listener, and the
        // activity answers with the fake-purchase message.
        purchasesListener(activity).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        assertEquals(activity.getString(R.string.fake_purchase_msg), ShadowToast.getTextOfLatestToast());

        // buying needs the account's token
        activity.onBuyClick(null);
        assertEquals(activity.getString(R.string.google_helper_error), ShadowToast.getTextOfLatestToast());
        // the buy click is reported to the cloud all the same
        IntroActivityTest.waitFor(() -> aws.objectKeys().stream().anyMatch(k -> k.startsWith("bcr-uploads/buy_click/")));
        assertTrue(aws.objectKeys().stream().anyMatch(k -> k.startsWith("bcr-uploads/buy_click/")));
    }

    /**
     * Reads the size of the private mSkuDetailsMap; a reflection failure is turned into an
     * AssertionError so the helper needs no throws clause.
     */
    private static int skuDetailsCount(BillingActivity activity) {
        try {
            java.lang.reflect.Field details = BillingActivity.class.getDeclaredField("mSkuDetailsMap");
            details.setAccessible(true);
            return ((java.util.Map<?, ?>) details.get(activity)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts the activity's log lines that end with this onPurchasesUpdated message, one line per
     * logged callback.
     */
    private static int unpaidAnswers() {
        return (int) ShadowLog.getLogsForTag("BusinessCardReader->BillingActivity").stream()
                .filter(l -> l.msg.endsWith("onPurchasesUpdated (0-ok): 1")).count();
    }

    @Test
    public void playBuyEndsInTheStoresUnpaidAnswer() throws Exception {
        // With a token, the store describes all 8 SKUs before buying starts.
        addAccountWithToken(EMAIL, "token-ann");
        IntroActivityTest.waitFor(() -> !GoogleHelper.getInstance().getTokenMail().isEmpty());
        BillingActivity activity = openAfterSync();
        IntroActivityTest.waitFor(() -> skuDetailsCount(activity) == 8);
        assertEquals("the store describes the 8 SKUs", 8, skuDetailsCount(activity));

        ((RadioButton) activity.findViewById(R.id.buy200)).setChecked(true);
        // Buying the 200 pack ends in one logged answer; three more seconds of main-looper time
        // leave the total at 10, so nothing is credited.
        activity.findViewById(R.id.BuyBtn).performClick();
        IntroActivityTest.waitFor(() -> unpaidAnswers() == 1);
        assertEquals(1, unpaidAnswers());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("10", text(activity, R.id.totalCount));

        // The corporate 5000 pack gives a second such answer, and the total and both buy counts
        // stay unchanged.
        activity.corpPageClick(null);
        ((RadioButton) activity.findViewById(R.id.buyCorp5000)).setChecked(true);
        activity.findViewById(R.id.BuyBtn).performClick();
        IntroActivityTest.waitFor(() -> unpaidAnswers() == 2);
        assertEquals(2, unpaidAnswers());
        assertEquals(10, Billing.getBillingPtr().getTotalCount());
        assertEquals(0, Billing.getBuyCount());
        assertEquals(0, Billing.getBuyCorpCount());
    }

    /**
     * Finds the static field whose type is its own class, reads its value and looks one field deep
     * in it for the PurchasingListener.
     */
    private static com.amazon.device.iap.PurchasingListener amazonListener() throws Exception {
        Class<?> manager = Class.forName("com.amazon.device.iap.internal.d");
        for (java.lang.reflect.Field f : manager.getDeclaredFields())
            if (f.getType() == manager) {
                f.setAccessible(true);
                return find(f.get(null), com.amazon.device.iap.PurchasingListener.class, 1);
            }
        return null;
    }

    /**
     * A response for user u1 in the US marketplace; a receipt, consumable and dated now, is added
     * only when a sku is given.
     */
    private static com.amazon.device.iap.model.PurchaseResponse amazonResponse(com.amazon.device.iap.model.PurchaseResponse.RequestStatus status, String sku) {
        com.amazon.device.iap.internal.model.PurchaseResponseBuilder b = new com.amazon.device.iap.internal.model.PurchaseResponseBuilder()
                .setRequestId(new com.amazon.device.iap.model.RequestId()).setRequestStatus(status)
                .setUserData(new com.amazon.device.iap.internal.model.UserDataBuilder().setUserId("u1").setMarketplace("US").build());
        if (sku != null)
            b.setReceipt(new com.amazon.device.iap.internal.model.ReceiptBuilder().setReceiptId("r1").setSku(sku)
                    .setProductType(com.amazon.device.iap.model.ProductType.CONSUMABLE).setPurchaseDate(new java.util.Date()).build());
        return b.build();
    }

    @Test
    public void amazonPurchaseIsCreditedAndSynced() throws Exception {
        // The static flag selects the Amazon path, and tearDown resets it.
        GlobalVariables.isAmazonApk = true;
        addAccountWithToken(EMAIL, "token-ann");
        IntroActivityTest.waitFor(() -> !GoogleHelper.getInstance().getTokenMail().isEmpty());
        BillingActivity activity = openAfterSync();
        com.amazon.device.iap.PurchasingListener listener = amazonListener();
        assertNotNull(listener);

        // Buy waits for the store's user data, product data and purchase updates
        activity.onBuyClick(null);
        // Before the three store answers arrive, buying shows only the unavailable toast.
        assertEquals(activity.getString(R.string.toast_amazon_purchase_unavialable), ShadowToast.getTextOfLatestToast());
        com.amazon.device.iap.model.UserData user = new com.amazon.device.iap.internal.model.UserDataBuilder().setUserId("u1").setMarketplace("US").build();
        listener.onUserDataResponse(new com.amazon.device.iap.internal.model.UserDataResponseBuilder().setRequestId(new com.amazon.device.iap.model.RequestId())
                .setRequestStatus(com.amazon.device.iap.model.UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build());
        // An empty product map and no unavailable SKUs are enough here.
        listener.onProductDataResponse(new com.amazon.device.iap.internal.model.ProductDataResponseBuilder().setRequestId(new com.amazon.device.iap.model.RequestId())
                .setRequestStatus(com.amazon.device.iap.model.ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(new java.util.HashMap<>()).setUnavailableSkus(new java.util.HashSet<>()).build());
        // No earlier receipts and no further pages.
        listener.onPurchaseUpdatesResponse(new com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder().setRequestId(new com.amazon.device.iap.model.RequestId())
                .setRequestStatus(com.amazon.device.iap.model.PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user)
                .setReceipts(new java.util.ArrayList<>()).setHasMore(false).build());
        // The toast record is cleared, so a null latest toast below proves the second buy showed
        // no toast.
        ShadowToast.reset();
        activity.onBuyClick(null);
        assertEquals("the purchase is asked of the store", null, ShadowToast.getTextOfLatestToast());

        // Each failure status shows its name with underscores turned to spaces, so
        // ALREADY_PURCHASED appears as ALREADY PURCHASED, and no failure credits anything.
        listener.onPurchaseResponse(amazonResponse(com.amazon.device.iap.model.PurchaseResponse.RequestStatus.FAILED, null));
        assertEquals(String.format(activity.getString(R.string.toast_amazon_purchase_unsuccessful), "FAILED"), ShadowToast.getTextOfLatestToast());
        listener.onPurchaseResponse(amazonResponse(com.amazon.device.iap.model.PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null));
        assertEquals(String.format(activity.getString(R.string.toast_amazon_purchase_unsuccessful), "ALREADY PURCHASED"), ShadowToast.getTextOfLatestToast());
        listener.onPurchaseResponse(amazonResponse(com.amazon.device.iap.model.PurchaseResponse.RequestStatus.INVALID_SKU, null));
        assertEquals(String.format(activity.getString(R.string.toast_amazon_purchase_unsuccessful), "INVALID SKU"), ShadowToast.getTextOfLatestToast());
        listener.onPurchaseResponse(amazonResponse(com.amazon.device.iap.model.PurchaseResponse.RequestStatus.NOT_SUPPORTED, null));
        assertEquals(String.format(activity.getString(R.string.toast_amazon_purchase_unsuccessful), "NOT SUPPORTED"), ShadowToast.getTextOfLatestToast());
        assertEquals("a failed purchase credits nothing", 0, Billing.getBuyCount());
        assertEquals("10", text(activity, R.id.totalCount));

        ShadowToast.reset();
        // A successful 100mbcards receipt adds 100 credits: the view goes from 10 to 110, the
        // cloud record gets total_buy 100 and total 110, no toast appears, and the purchase is
        // uploaded under bcr-uploads/purchases/.
        listener.onPurchaseResponse(amazonResponse(com.amazon.device.iap.model.PurchaseResponse.RequestStatus.SUCCESSFUL, "100mbcards"));
        IntroActivityTest.waitFor(() -> "110".equals(text(activity, R.id.totalCount)));
        assertEquals("110", text(activity, R.id.totalCount));
        assertEquals("100", aws.record(AmazonUtil.getIdentityId(app), "multicrm", "total_buy"));
        assertEquals("110", aws.record(AmazonUtil.getIdentityId(app), "multicrm", "total"));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        IntroActivityTest.waitFor(() -> aws.objectKeys().stream().anyMatch(k -> k.startsWith("bcr-uploads/purchases/")));
        assertTrue(aws.objectKeys().stream().anyMatch(k -> k.startsWith("bcr-uploads/purchases/")));
    }
}
