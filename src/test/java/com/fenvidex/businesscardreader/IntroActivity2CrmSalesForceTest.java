/*
 * Robolectric tests for the Salesforce sign-in screen. Each test starts the screen with a sand_box
 * extra and calls the WebViewClient that the activity put on its login WebView, passing it
 * redirect URLs and load errors directly. The webView and client helpers reach that view and
 * client through Robolectric's shadow. A test can then check which authorize URL was loaded, what
 * Crm and Utils hold after a redirect, and which views are shown or hidden.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroActivity2CrmSalesForceTest {
    private static final String TOKENS = "#access_token=AT1&refresh_token=RT%2F1&instance_url=https%3A%2F%2Feu1.salesforce.example&token_type=Bearer";

    private IntroActivity2CrmSalesForce start(boolean sandBox) {
        // sand_box picks the login host: with true the first load goes to test.salesforce.com,
        // with false to login.salesforce.com.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity2CrmSalesForce.class).putExtra("sand_box", sandBox);
        // setup() runs create, start and resume, so by return the WebView has loaded its authorize
        // URL and holds the activity's client.
        return Robolectric.buildActivity(IntroActivity2CrmSalesForce.class, intent).setup().get();
    }

    private static WebView webView(IntroActivity2CrmSalesForce activity) {
        return activity.findViewById(R.id.LoginWebView);
    }

    private static WebViewClient client(IntroActivity2CrmSalesForce activity) {
        // The shadow keeps the client the activity installed, so tests can call its callbacks
        // without a real page load.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void signInSavesTheAccountFromTheRedirect() {
        IntroActivity2CrmSalesForce activity = start(false);
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("https://login.salesforce.com/services/oauth2/authorize?response_type=token"));

        // Calling shouldOverrideUrlLoading with the success URL plus token fragment plays the
        // browser's redirect at the end of sign-in.
        client(activity).shouldOverrideUrlLoading(webView(activity), "https://login.salesforce.com/services/oauth2/success" + TOKENS);

        assertEquals("https://eu1.salesforce.example", Crm.getCrmUrl(activity));
        assertEquals("AT1", Crm.getCrmKey(activity));
        // Without sandbox the security key is the bare decoded refresh token.
        assertEquals("RT/1", Crm.getCrmSecurityKey(activity));
        assertTrue(Utils.isSalesForceNewAuthorize(activity));
        assertEquals(activity.getString(R.string.intro_crm_connected_success_msg), ShadowToast.getTextOfLatestToast());
        // After saving and showing the success toast, the activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sandboxUsesTheTestHostAndWrapsTheRefreshToken() throws Exception {
        IntroActivity2CrmSalesForce activity = start(true);
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("https://test.salesforce.com/services/oauth2/authorize"));
        // a redirect to the other host is not the sign-in's end
        client(activity).shouldOverrideUrlLoading(webView(activity), "https://login.salesforce.com/services/oauth2/success" + TOKENS);
        // In sandbox mode a success redirect on login.salesforce.com saves nothing, so the stored
        // key still reads as empty.
        assertEquals("", Crm.getCrmKey(activity));

        client(activity).shouldOverrideUrlLoading(webView(activity), "https://test.salesforce.com/services/oauth2/success" + TOKENS);
        // In sandbox mode the security key is a JSON object holding the refresh token under
        // "refresh_token", not the bare token of the first test.
        assertEquals("RT/1", new JSONObject(Crm.getCrmSecurityKey(activity)).getString("refresh_token"));
    }

    @Test
    public void missingTokenErrorRefreshAndSkip() {
        IntroActivity2CrmSalesForce activity = start(false);
        // This fragment has no refresh_token, so no instance URL is stored, yet the screen still
        // finishes.
        client(activity).shouldOverrideUrlLoading(webView(activity), "https://login.salesforce.com/services/oauth2/success#access_token=AT1&instance_url=x");
        assertEquals("", Crm.getCrmUrl(activity));
        assertTrue(activity.isFinishing());

        activity = start(false);
        View refresh = activity.findViewById(R.id.refreshBtn);
        // A load error (code -2, host lookup) followed by page finished swaps the web view for the
        // refresh button.
        client(activity).onReceivedError(webView(activity), -2, "host lookup", "https://login.salesforce.com");
        client(activity).onPageFinished(webView(activity), "https://login.salesforce.com");
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.INVISIBLE, webView(activity).getVisibility());

        // Refresh hides its button, shows the progress bar and loads the authorize URL again.
        refresh.performClick();
        assertEquals(View.GONE, refresh.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarEdit).getVisibility());
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("https://login.salesforce.com/services/oauth2/authorize"));

        assertFalse(activity.isFinishing());
        // Skip closes the screen without a sign-in.
        activity.findViewById(R.id.skipBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
