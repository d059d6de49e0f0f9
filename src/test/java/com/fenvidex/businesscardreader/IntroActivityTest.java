package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Test
    public void launcherStartsThroughTheApplicationAndShowsTheIntro() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseBusinessCardReaderApplication);
        assertNotNull(Billing.getBillingPtr());
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        TextView title = activity.findViewById(R.id.introTitle);
        assertEquals(activity.getString(R.string.intro_title), title.getText().toString());
        assertNotNull(activity.findViewById(R.id.nextBtn));
    }
}
