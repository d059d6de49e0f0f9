/*
 * Robolectric tests of the settings screen in each mode, chosen by the static CrmData.crmType and
 * CrmData.multiMode, which tearDown restores with CrmData.init. open builds the screen from an
 * intent through setup, and key turns a string resource into a preference key. clickOpens fires a
 * preference's click listener and returns the class of the activity started, or null. The tests
 * check which preferences exist, which screens open, Pro-only limits tied to Billing's credit
 * count, and the one-to-three rule of the language dialog.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    @After
    public void tearDown() {
        CrmData.init(RuntimeEnvironment.getApplication());
    }

    private static PreferencesActivity open(Intent intent) {
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    }

    private static String key(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static Class<?> clickOpens(PreferencesActivity activity, int keyRes) {
        Preference pref = activity.findPreference(key(keyRes));
        // The listener is called directly, so no preference view needs to exist.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        Intent next = shadowOf(activity).getNextStartedActivity();
        try {
            // Returns null when the click started nothing, as the vCard setting does in single-CRM
            // mode.
            return next == null ? null : Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void settingsInMultiModeOpenEachScreen() {
        AboutActivity from = Robolectric.setupActivity(AboutActivity.class);
        // The screen is built from the intent start produced, so whatever start puts in it is part
        // of the test.
        PreferencesActivity.start(from);
        PreferencesActivity activity = open(shadowOf(from).getNextStartedActivity());
        assertTrue(activity.findPreference(key(R.string.key_recognition_languages_bcr)) instanceof ListPreferenceMultiSelect);
        assertEquals(AboutActivity.class, clickOpens(activity, R.string.prefs_show_about_key));
        assertEquals(BillingActivity.class, clickOpens(activity, R.string.prefs_show_billing_key));
        assertEquals(TestConnectActivity.class, clickOpens(activity, R.string.prefs_show_test_connect_ocr_key));
        assertEquals(MultiLogActivity.class, clickOpens(activity, R.string.prefs_crm_preferences_key));
        assertEquals(VcardDataActivity.class, clickOpens(activity, R.string.prefs_vcf_setting_key));
        assertEquals(SocNetworkOfferActivity.class, clickOpens(activity, R.string.prefs_show_network_offer_key));
        // multi mode: no banner choice, Pro summaries on the uploads
        assertNull(activity.findPreference(key(R.string.prefs_show_baner_key)));
        assertEquals(key(R.string.prefs_upload_card_image_Pro_summary), activity.findPreference(key(R.string.prefs_upload_card_image_key)).getSummary());
    }

    @Test
    public void singleCrmRulesForBannerLocationAndCustomField() {
        CrmData.crmType = "pipedrivecrm";
        CrmData.multiMode = false;
        // 50 credits is below the 100 at which the banner may be turned off.
        Billing.setTotalCount(50);
        PreferencesActivity activity = open(null);

        CheckBoxPreference banner = (CheckBoxPreference) activity.findPreference(key(R.string.prefs_show_baner_key));
        banner.setChecked(false);
        // The listener checks the box again because credits are under 100.
        banner.getOnPreferenceClickListener().onPreferenceClick(banner);
        assertTrue("under 100 credits the banner stays", banner.isChecked());

        CheckBoxPreference location = (CheckBoxPreference) activity.findPreference(key(R.string.prefs_detect_country_key));
        location.setChecked(true);
        // Location detection is refused in this mode: the box is cleared and a dialog titled with
        // the Pro-version message appears.
        location.getOnPreferenceClickListener().onPreferenceClick(location);
        assertFalse(location.isChecked());
        assertEquals(key(R.string.dlg_title_property_available_pro_vers), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        CheckBoxPreference custom = (CheckBoxPreference) activity.findPreference(key(R.string.prefs_ask_save_data_to_custom_field_key));
        custom.setChecked(true);
        custom.getOnPreferenceClickListener().onPreferenceClick(custom);
        // The custom-field choice is stored under "cr_custom_fld" as 1 when checked and 2 when
        // unchecked.
        assertEquals(1, Crm.getIntPrefsByKey(activity, "cr_custom_fld"));
        custom.setChecked(false);
        custom.getOnPreferenceClickListener().onPreferenceClick(custom);
        assertEquals(2, Crm.getIntPrefsByKey(activity, "cr_custom_fld"));

        assertEquals(null, clickOpens(activity, R.string.prefs_vcf_setting_key));
        // Billing's count is static and outlives this test, so it is set to -1 before the test
        // ends.
        Billing.setTotalCount(-1);
    }

    @Test
    public void languagesAllowOneToThreeAndTmp1ClosesAfterTheDialog() {
        // With tmp1 the language dialog opens at once, and the screen finishes after OK.
        PreferencesActivity activity = open(new Intent().putExtra("tmp1", true));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        // English is chosen: removing the only language is refused
        shadowOf(list).performItemClick(0);
        assertEquals(key(R.string.ocr_dlg_min_languages_count_reached), ShadowToast.getTextOfLatestToast());
        // Items 1 and 2 bring the count to three, and reaching three shows the maximum-reached
        // toast.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        assertEquals(key(R.string.ocr_dlg_max_languages_count_reached), ShadowToast.getTextOfLatestToast());
        // A fourth language is refused with the exceeded toast.
        shadowOf(list).performItemClick(3);
        assertEquals(key(R.string.ocr_dlg_max_languages_count_exeeded), ShadowToast.getTextOfLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Chosen languages are saved pipe-joined in list order.
        assertEquals("English|German|French", PreferenceUtils.getRecognitionLanguages(activity, key(R.string.key_recognition_languages_bcr)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void personalModeLoadsItsOwnScreen() {
        CrmData.crmType = "personal";
        CrmData.multiMode = false;
        // Personal mode loads its own screen: it has recognition languages but no CRM settings and
        // no save-to-contacts option.
        PreferencesActivity activity = open(null);
        assertNotNull(activity.findPreference(key(R.string.key_recognition_languages_bcr)));
        assertNull(activity.findPreference(key(R.string.prefs_crm_preferences_key)));
        assertNull("saving to contacts is not offered", activity.findPreference(key(R.string.prefs_contact_save_to_contacts_key)));
    }
}
