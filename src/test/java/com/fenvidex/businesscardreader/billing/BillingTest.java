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
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.Utils;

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
    private static final String EMAIL = "ann@mail.example";
    private AwsStub aws;
    private Application app;
    private Activity activity;
    private Billing billing;

    /** A fresh Billing and AWS clients for this test's application, as at the app's start. */
    public static Billing freshBilling(Application app) throws Exception {
        for (String name : new String[]{"credentialsProvider", "syncManager", "s3Client"}) {
            java.lang.reflect.Field f = AmazonUtil.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field ptr = Billing.class.getDeclaredField("billingPtr");
        ptr.setAccessible(true);
        ptr.set(null, null);
        Billing.countsToMinusOne();
        return new Billing(app);
    }

    @Before
    public void setUp() throws Exception {
        aws = new AwsStub(0).start();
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

    private Boolean syncAndWait() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        assertTrue(billing.sync(activity, new Billing.GetResultSyncListener() {
            public void isSyncSucc(boolean res) {
                result.set(res);
            }

            public void needResync() {
            }
        }));
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return result.get();
    }

    @Test
    public void twoPhaseSyncThroughTheCloud() throws Exception {
        assertEquals(Boolean.TRUE, syncAndWait());
        String id = AmazonUtil.getIdentityId(app);
        assertEquals("a new user starts with 10 free credits", 10, billing.getTotalCount());
        assertEquals(0, billing.getUsedCount());
        assertEquals("10", aws.record(id, "multicrm", "total"));
        assertEquals("new", aws.record(id, "multicrm", "type_user"));

        // a purchase of 100 and two recognitions made on the device
        app.getSharedPreferences("Prefs", 0).edit().putString("recognizeBuyCount" + EMAIL, Utils.getEncrStrBought(100)).commit();
        billing.increaseRecognizeIterration();
        billing.increaseRecognizeIterration();
        assertEquals(110, billing.getTotalCount());
        assertEquals(2, billing.getUsedCount());

        assertEquals(Boolean.TRUE, syncAndWait());
        assertEquals("110", aws.record(id, "multicrm", "total"));
        assertEquals("2", aws.record(id, "multicrm", "used"));
        assertEquals("100", aws.record(id, "multicrm", "total_buy"));
        assertEquals("the local deltas are cleared", 0, Billing.getBuyCount());
        assertEquals(110, billing.getTotalCount());
        assertEquals(2, billing.getUsedCount());
    }
}
