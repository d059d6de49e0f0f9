/*
 * Robolectric tests of the first-run wizard: GDPR dialog, Next, permission grant, Google account
 * choice, registration of that account with the account servers, and the start of the next screen.
 * setUp starts an AccountServerStub and an AwsStub on free ports and points the app at them
 * through the bcr.account.servers and bcr.aws.proxy system properties. It also resets billing and
 * clears static flags. tearDown stops both stubs and clears the properties. Registration and
 * credit sync finish after posted work, so waitFor polls a condition while idling the main looper.
 * launchToAccountDialog brings each test to the account chooser, and the tests vary the server
 * list or inject replies.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.billing.BillingTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.AccountServerStub;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private AccountServerStub server;
    private stubs.AwsStub aws;
    private ActivityController<IntroActivity> intro;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub take a free port. billingZeroReplySyncsCreditsFirst restarts it
        // with "0" as the second argument.
        server = new AccountServerStub(0, "1").start();
        aws = new stubs.AwsStub(0).start();
        // Both properties use host:port and must be set before the activity launches, since the
        // wizard contacts these servers during the test.
        System.setProperty("bcr.aws.proxy", "127.0.0.1:" + aws.getPort());
        System.setProperty("bcr.account.servers", "127.0.0.1:" + server.getPort());
        BillingTest.freshBilling(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        // static state of the app outlives one test's application
        java.lang.reflect.Field launched = IntroActivity.class.getDeclaredField("isGoogleAccSelLunched");
        // The field is private and static, so reflection is needed to clear it between tests.
        launched.setAccessible(true);
        launched.set(null, false);
        GlobalVariables.needDestroyApk = false;
        // creditsSynced waits for this field to leave 0, so it must start at 0 in every test.
        GlobalVariables.lastTimeSyncSucc = 0L;
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        aws.stop();
        // System properties are JVM-wide and would otherwise still name this test's stopped ports.
        System.clearProperty("bcr.account.servers");
        System.clearProperty("bcr.aws.proxy");
    }

    static void addGoogleAccounts(String... names) {
        for (String name : names)
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds. It returns even if the condition never
        // held, so callers assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs tasks posted just after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the wizard's credit sync has ended well (a sync left running would end in the next test). */
    private static boolean creditsSynced() throws InterruptedException {
        waitFor(() -> GlobalVariables.lastTimeSyncSucc != 0L);
        // Re-reads the field because waitFor does not report whether it timed out.
        return GlobalVariables.lastTimeSyncSucc != 0L;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the button's listener posted to the main thread before the caller
        // checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Launch, accept GDPR, Next, grant permissions, pick the second account: the dialog's Select. */
    private IntroActivity launchToAccountDialog() {
        intro = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity activity = intro.get();
        // The positive button accepts GDPR, which the wizard stores as 2 under "gdprey".
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, Crm.getIntPrefsByKey(activity, "gdprey"));
        activity.findViewById(R.id.nextBtn).performClick();
        // The permissions Next asked for are granted in the shadow application. The zero-filled
        // array means PERMISSION_GRANTED for each, and the results go back with request code 1.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
        int[] granted = new int[requested.length];
        activity.onRequestPermissionsResult(1, requested, granted);
        return activity;
    }

    @Test
    public void wizardRegistersTheChosenAccountAndOpensTheNextScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseBusinessCardReaderApplication);
        assertNotNull(Billing.getBillingPtr());
        addGoogleAccounts("ann@mail.example", "bob@mail.example");
        IntroActivity activity = launchToAccountDialog();
        assertEquals(activity.getString(R.string.intro_title), ((TextView) activity.findViewById(R.id.introTitle)).getText().toString());

        AlertDialog dialog = latestDialog();
        // Position 1 is the second account added, bob.
        dialog.getListView().performItemClick(null, 1, 1);
        // The neutral button is the dialog's Select.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        // Registration ends with the wizard finishing, so the test waits for that before checking
        // the server.
        waitFor(() -> activity.isFinishing());

        assertTrue(server.isRegistered("bob@mail.example"));
        assertEquals("bob@mail.example", GoogleHelper.getEmailAccount());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultiLogActivity.class.getName(), next.getComponent().getClassName());
    }

    private static int deadPort() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        s.close();
        // The port was bound and released, so nothing listens there and a connection to it fails.
        return s.getLocalPort();
    }

    private static void selectFirstAccount(IntroActivity activity) throws Exception {
        // With one account, Select takes it without a list click.
        click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void accountDialogCancelClosesAndWithoutAccountsOffersAdd() {
        IntroActivity activity = launchToAccountDialog();
        AlertDialog dialog = latestDialog();
        // With no accounts the Select button is hidden and the positive button reads "add".
        assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals(activity.getString(R.string.add), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Cancelling closes the wizard and sets needDestroyApk.
        assertTrue(GlobalVariables.needDestroyApk);
    }

    @Test
    public void firstServerDownGoesToTheNext() throws Exception {
        // The list is comma-separated. The first server is dead, so registration has to reach the
        // second.
        System.setProperty("bcr.account.servers", "127.0.0.1:" + deadPort() + ",127.0.0.1:" + server.getPort());
        addGoogleAccounts("ann@mail.example");
        IntroActivity activity = launchToAccountDialog();
        selectFirstAccount(activity);
        assertTrue(server.isRegistered("ann@mail.example"));
        assertEquals(MultiLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyServerDownInitialisesLocally() throws Exception {
        // The only server is dead. The account is still saved, the next screen still starts, and
        // credits still sync with AwsStub.
        System.setProperty("bcr.account.servers", "127.0.0.1:" + deadPort());
        addGoogleAccounts("ann@mail.example");
        IntroActivity activity = launchToAccountDialog();
        selectFirstAccount(activity);
        assertEquals("ann@mail.example", GoogleHelper.getEmailAccount());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(creditsSynced());
    }

    private static Intent reply(int id, int result, String resp) {
        // Builds the broadcast that OCRServerManager listens for, limited to the app's package.
        // req_id is compared with the running request, and req_code_result and req_resp carry the
        // outcome.
        Intent intent = new Intent(OCRServerManager.ACTION_RESULT);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return intent.putExtra("req_id", id).putExtra("req_code", "anu").putExtra("req_code_result", result).putExtra("req_resp", resp);
    }

    @Test
    public void serverRepliesFollowTheirRules() throws Exception {
        // a server that takes the request and never answers, so replies can be injected meanwhile
        java.net.ServerSocket silent = new java.net.ServerSocket(0);
        // The socket accepts connections but never replies, so the request stays in flight while
        // replies are broadcast by hand.
        System.setProperty("bcr.account.servers", "127.0.0.1:" + silent.getLocalPort());
        addGoogleAccounts("ann@mail.example");
        IntroActivity activity = launchToAccountDialog();
        click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        // The id of the request in flight; a reply counts only if its req_id equals this.
        int active = activity.oCRServerManager.getActiveRecognId();

        // An id one lower belongs to an earlier request, so even a reply carrying billing=1 leaves
        // the wizard open.
        activity.sendBroadcast(reply(active - 1, -1, "billing=1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("an older request's reply is ignored", !activity.isFinishing());

        // the user leaves the app while the request runs, and its reply comes meanwhile
        intro.pause().stop();
        // This reply arrives while the activity is stopped. After resume its message appears as a
        // toast, the request is no longer running and no account was saved.
        activity.sendBroadcast(reply(active, 1, "Your account is blocked"));
        shadowOf(Looper.getMainLooper()).idle();
        intro.restart().start().resume();
        assertEquals("Your account is blocked", ShadowToast.getTextOfLatestToast());
        assertTrue("the request no longer runs on return", !activity.isSocketRequestRunning);
        assertTrue(!activity.isFinishing());
        assertEquals("", GoogleHelper.getEmailAccount());

        // Result 1 with "013" makes the wizard save the account locally and finish.
        activity.sendBroadcast(reply(active, 1, "013"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("error 013 initialises locally", activity.isFinishing());
        assertEquals("ann@mail.example", GoogleHelper.getEmailAccount());
        assertTrue(creditsSynced());
        silent.close();
    }

    @Test
    public void billingZeroReplySyncsCreditsFirst() throws Exception {
        server.stop();
        // The replacement stub replies "0". The wizard syncs credits, and the AwsStub record ends
        // with total "10".
        server = new AccountServerStub(0, "0").start();
        System.setProperty("bcr.account.servers", "127.0.0.1:" + server.getPort());
        addGoogleAccounts("ann@mail.example");
        IntroActivity activity = launchToAccountDialog();
        selectFirstAccount(activity);
        assertTrue(server.isRegistered("ann@mail.example"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(creditsSynced());
        // The record is read by the app's identity id under "multicrm" and "total".
        assertEquals("the new user's credits are synced", "10", aws.record(AmazonUtil.getIdentityId(activity), "multicrm", "total"));
    }

    @Test
    public void nextScreenFollowsTheCrmMode() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        try {
            // CrmData's mode and type are static, so the finally block restores them from the
            // application.
            CrmData.multiMode = false;
            CrmData.crmType = "salesforcecrm";
            // With one CRM chosen, the next screen is IntroActivity2Crm; "none" leads to
            // IntroActivity2.
            activity.startNextActivity();
            assertEquals(IntroActivity2Crm.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            CrmData.crmType = "none";
            activity.startNextActivity();
            assertEquals(IntroActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            CrmData.crmType = "personal";
            // In personal mode no screen starts. The wizard finishes after setting
            // save-to-contacts on, image upload off and the CRM password to "x".
            activity = Robolectric.setupActivity(IntroActivity.class);
            activity.startNextActivity();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
            android.content.SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
            assertTrue(settings.getBoolean(activity.getString(R.string.prefs_contact_save_to_contacts_key), false));
            assertTrue(!settings.getBoolean(activity.getString(R.string.prefs_upload_card_image_key), true));
            assertEquals("x", Crm.getCrmPassword(activity));
        } finally {
            CrmData.init(RuntimeEnvironment.getApplication());
        }
    }
}
