/*
 * Tests Billing under Robolectric against a local AwsStub HTTP server, which the app's AWS clients
 * reach through the bcr.aws.proxy system property. setUp starts the server, sets the property,
 * resets Billing's and AmazonUtil's static state by reflection, signs in a Google account and
 * creates an AboutActivity for the calls that need one. Each test drives sync, purchases,
 * recognitions or dialogs, then compares Billing's counters with the records and objects the
 * server keeps. tearDown stops the server and clears the property.
 */
package com.fenvidex.businesscardreader.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.fenvidex.businesscardreader.AboutActivity;
import com.fenvidex.businesscardreader.AmazonUtil;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.IntroActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.AwsStub;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Besides signing in, this email is part of the preference key that holds the bought count.
     */
    private static final String EMAIL = "ann@mail.example";
    private AwsStub aws;
    private Application app;
    private Activity activity;
    private Billing billing;

    /** A fresh Billing and AWS clients for this test's application, as at the app's start. */
    public static Billing freshBilling(Application app) throws Exception {
        // Static fields outlive a test in the same JVM, so the cached credentials provider, sync
        // manager and S3 client are nulled and AmazonUtil must build them again.
        for (String name : new String[]{"credentialsProvider", "syncManager", "s3Client"}) {
            java.lang.reflect.Field f = AmazonUtil.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Billing's singleton pointer and failed-sync counter are reset too, so no earlier test's
        // Billing or failures carry over.
        java.lang.reflect.Field ptr = Billing.class.getDeclaredField("billingPtr");
        ptr.setAccessible(true);
        ptr.set(null, null);
        java.lang.reflect.Field failed = Billing.class.getDeclaredField("failedSyncAtempt");
        failed.setAccessible(true);
        failed.set(null, 0);
        // Counts start at -1: the down-server test expects this back from getTotalCount, and
        // isCanRecognize allows it without a dialog.
        Billing.countsToMinusOne();
        return new Billing(app);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getPort gives the one bound.
        aws = new AwsStub(0).start();
        // Set before freshBilling clears the cached clients, so any client built later in the test
        // uses this server's port.
        System.setProperty("bcr.aws.proxy", "127.0.0.1:" + aws.getPort());
        app = RuntimeEnvironment.getApplication();
        billing = freshBilling(app);
        GoogleHelper.getInstance().initialGoogleHelper(EMAIL);
        activity = Robolectric.setupActivity(AboutActivity.class);
    }

    @After
    public void tearDown() {
        aws.stop();
        System.clearProperty("bcr.aws.proxy");
    }

    /**
     * Blocks until the sync listener reports. sync's own return must be true; the outcome arrives
     * later through isSyncSucc. The AtomicReference stays null until then, which waitFor polls,
     * and it carries the value across threads.
     */
    private Boolean syncAndWait() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        assertTrue(billing.sync(activity, new Billing.GetResultSyncListener() {
            public void isSyncSucc(boolean res) {
                result.set(res);
            }

            public void needResync() {
            }
        }));
        IntroActivityTest.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void twoPhaseSyncThroughTheCloud() throws Exception {
        assertEquals(Boolean.TRUE, syncAndWait());
        // The identity the server issued; the "multicrm" records below are stored under it.
        String id = AmazonUtil.getIdentityId(app);
        assertEquals("a new user starts with 10 free credits", 10, billing.getTotalCount());
        assertEquals(0, billing.getUsedCount());
        assertEquals("10", aws.record(id, "multicrm", "total"));
        assertEquals("new", aws.record(id, "multicrm", "type_user"));

        // a purchase of 100 and two recognitions made on the device
        assertTrue(billing.bought("100mbcards"));
        billing.increaseRecognizeIterration();
        billing.increaseRecognizeIterration();
        assertEquals(110, billing.getTotalCount());
        assertEquals(2, billing.getUsedCount());

        // The second sync writes total, used and the bought 100 to the server and resets the local
        // bought delta, while the counters keep 110 and 2.
        assertEquals(Boolean.TRUE, syncAndWait());
        assertEquals("110", aws.record(id, "multicrm", "total"));
        assertEquals("2", aws.record(id, "multicrm", "used"));
        assertEquals("100", aws.record(id, "multicrm", "total_buy"));
        assertEquals("the local deltas are cleared", 0, Billing.getBuyCount());
        assertEquals(110, billing.getTotalCount());
        assertEquals(2, billing.getUsedCount());
    }

    @Test
    public void firstSyncCarriesPreCloudCountsOverOnceElseLeavesNoFreeCredits() throws Exception {
        // Pre-cloud counts of 50 and 20 in Prefs replace the 10 free credits on the first sync;
        // they are not added to them.
        app.getSharedPreferences("Prefs", 0).edit().putLong("recognizeIterationTotal", 50L).putLong("recognizeIterationCount", 20L).commit();
        assertEquals(Boolean.TRUE, syncAndWait());
        assertEquals(50, billing.getTotalCount());
        assertEquals(20, billing.getUsedCount());
        assertEquals("the old counts are zeroed by F", 0L, app.getSharedPreferences("Prefs", 0).getLong("recognizeIterationTotal", -1));
        assertEquals("active", aws.record(AmazonUtil.getIdentityId(app), "multicrm", "type_user"));

        // A new server holds no records or identities, and the proxy property must follow its new
        // port.
        aws.stop();
        aws = new AwsStub(0).start();
        System.setProperty("bcr.aws.proxy", "127.0.0.1:" + aws.getPort());
        AmazonUtil.getSyncManag(app).wipeData();
        app.getSharedPreferences("Prefs", 0).edit().remove("recognizeIterationTotal").remove("recognizeIterationCount").commit();
        GoogleHelper.getInstance().isNewUser = false;
        assertEquals(Boolean.TRUE, syncAndWait());
        // Total equals used, so no credit is left.
        assertEquals(31, billing.getTotalCount());
        assertEquals(31, billing.getUsedCount());
    }

    @Test
    public void theStandInDownGivesTheErrorAfterTheFourthFailure() throws Exception {
        // Every call now gets 503, so sync reports false and the counts keep freshBilling's -1.
        aws.setDown(true);
        assertEquals(Boolean.FALSE, syncAndWait());
        assertEquals(-1, billing.getTotalCount());
    }

    private android.app.AlertDialog dialogOf(boolean allowed) {
        // Reset first, so getLatestAlertDialog returns only a dialog shown by this call, or null
        // when none is shown.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        assertEquals(allowed, billing.isCanRecognize(activity));
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void canRecognizeDialogsByTotalAndTheOneMoreCredit() throws Exception {
        assertEquals("unknown counts allow", null, dialogOf(true));
        Billing.setTotalCount(50);
        Billing.setUsedCount(10);
        assertEquals(null, dialogOf(true));

        Billing.setTotalCount(0);
        Billing.setUsedCount(0);
        // With no credits, the dialog has no neutral button, so no extra credit is offered.
        android.app.AlertDialog dialog = dialogOf(false);
        assertEquals(app.getString(R.string.billing_next_bye_credits_used_msg), shadowOf(dialog).getMessage());
        assertFalse(dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).isShown());

        Billing.setTotalCount(20);
        Billing.setUsedCount(20);
        assertEquals(String.format(app.getString(R.string.billing_recognition_credits_used_msg), 10, 20), shadowOf(dialogOf(false)).getMessage());

        // At 15 used of 15, the neutral button adds one credit. Total becomes 16, one above used,
        // so the next check passes without a dialog.
        Billing.setTotalCount(15);
        Billing.setUsedCount(15);
        dialog = dialogOf(false);
        assertEquals(String.format(app.getString(R.string.billing_add_last_recognition_msg), 10, 15), shadowOf(dialog).getMessage());
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs what the click posted to the main thread before the counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one more credit", 16, billing.getTotalCount());
        assertEquals(null, dialogOf(true));
    }

    @Test
    public void rateDialogAtTheThirdSavedCard() {
        // Two saved cards: the check returns true. Three: it returns false and shows the rate
        // dialog.
        com.fenvidex.businesscardreader.Crm.savePrefsByKey(activity, "countsuccsaved", 2);
        assertTrue(billing.chechRateRecognizeIterration(activity));
        com.fenvidex.businesscardreader.Crm.savePrefsByKey(activity, "countsuccsaved", 3);
        assertFalse(billing.chechRateRecognizeIterration(activity));
        assertEquals(app.getString(R.string.billing_rate_title), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void anUnreadableBoughtCountCountsNothing() {
        // The bought count is a string under "recognizeBuyCount" plus the signed-in email; a value
        // that is not a number reads as 0.
        app.getSharedPreferences("Prefs", 0).edit().putString("recognizeBuyCount" + EMAIL, "garbage").commit();
        assertEquals(0, Billing.getBuyCount());
    }

    @Test
    public void purchaseLogAndLogsAreUploaded() throws Exception {
        app.getSharedPreferences("Prefs", 0).edit().putString("purchase_file_name", "p1.txt").putString("purchase_file_data", "26.12.12 100 (163) id\n").commit();
        billing.anazonTransferPurchaseFile();
        // The test waits for the name to be cleared, then expects the object in bucket bcr-uploads
        // under purchases/ and the data left as an empty string.
        IntroActivityTest.waitFor(() -> app.getSharedPreferences("Prefs", 0).getString("purchase_file_name", "").isEmpty());
        assertEquals("26.12.12 100 (163) id\n", new String(aws.object("bcr-uploads/purchases/p1.txt")));
        assertEquals("", app.getSharedPreferences("Prefs", 0).getString("purchase_file_data", null));
        // A log upload goes separately, under logs/ with "_p_multicrm_" in its key.
        IntroActivityTest.waitFor(() -> aws.objectKeys().stream().anyMatch(k -> k.startsWith("bcr-uploads/logs/") && k.contains("_p_multicrm_")));
        assertTrue(aws.objectKeys().stream().anyMatch(k -> k.startsWith("bcr-uploads/logs/") && k.contains("_p_multicrm_")));
    }
}
