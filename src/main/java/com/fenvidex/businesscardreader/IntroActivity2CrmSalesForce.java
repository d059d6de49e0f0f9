/*
 * Signs in to a Salesforce account in an embedded WebView using the OAuth token flow and stores
 * the returned tokens as the CRM account. onCreate chooses the production or sandbox host from the
 * "sand_box" extra, builds the authorize and redirect URLs, and calls Refresh to load the login
 * page. The WebViewClient watches navigation for the redirect URL, extracts the tokens from it,
 * saves them and closes the screen. Load errors switch the view to a refresh button. Update sets
 * which of the WebView, refresh button and progress bar are visible.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URLDecoder;

import org.json.JSONObject;

public class IntroActivity2CrmSalesForce extends ZeroActivity {
    private final static String LOG_TAG = "IntroActivity2CrmSalesForce";

    private String accessToken = null;
    private String refreshToken = null;
    private String instanceUrl = null;
    private Button refreshBtn = null;
    private ProgressBar waitProgressBar = null;
    private WebView webview;
    /**
     * Set by onReceivedError and cleared by Refresh; while it is set, onPageFinished leaves the
     * WebView hidden, so the refresh button stays in front.
     */
    private Boolean WebErorr = false;
    private String authorizePath = "";
    private String redirectUri = "";
    private boolean isSandBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        this.setContentView(R.layout.intro2salesforcecrm);

        String tmpHost;
        // The assignment inside the condition also stores the flag, which the token handling uses
        // later.
        if (isSandBox = this.getIntent().getBooleanExtra("sand_box", false)) {
            tmpHost = "test";
        } else {
            tmpHost = "login";
        }

        authorizePath = String.format("https://%s.salesforce.com/services/oauth2/authorize", tmpHost);
        redirectUri = String.format("https://%s.salesforce.com/services/oauth2/success", tmpHost);
        this.refreshBtn = (Button) this.findViewById(R.id.refreshBtn);
        this.waitProgressBar = (ProgressBar) this.findViewById(R.id.progressBarEdit);

        webview = (WebView) findViewById(R.id.LoginWebView);
        // Caching is turned off and the cache is cleared, so the login page is loaded from the
        // network each time.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setAppCacheEnabled(false);
        webview.clearCache(true);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // the redirect URL carries the OAuth tokens, so it is not logged
                Log.d(LOG_TAG, "shouldOverrideUrlLoading");
                // Only the redirect URL carries tokens; all other URLs load normally because the
                // method returns false.
                if (url.startsWith(redirectUri)) {
                    try {
                        accessToken = extractAccessToken(url);
                        refreshToken = extractRefreshToken(url);
                        instanceUrl = extractInstanceUrl(url);
                        // Sandbox refresh tokens are stored wrapped in a JSON object under
                        // refresh_token, for example {"refresh_token":"abc"}.
                        if (isSandBox) {
                            JSONObject jsonObject = new JSONObject().put("refresh_token", refreshToken);
                            refreshToken = jsonObject.toString();
                        }
                    } catch (Exception e) {
                        // A missing parameter makes the extraction throw, which closes the screen
                        // without saving.
                        Log.e(LOG_TAG, "shouldOverrideUrlLoading E: " + e.getMessage());
                        finish();
                    }
                    // Nothing is saved unless both the refresh token and the instance URL are
                    // present; otherwise the WebView simply continues loading.
                    if (!TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(instanceUrl)) {
// сохранение токенов
                        ShowSuccessMessage();
                        Crm.saveCrmAccountInfo(IntroActivity2CrmSalesForce.this, instanceUrl, "", "", accessToken, refreshToken, true);
                        finish();
                    }
                }
                return false;
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                Log.d(LOG_TAG, "onReceivedLoginRequest: " + args);
                Log.e(LOG_TAG, String.format("onReceivedLoginRequest: err - %s; %s", realm, account));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(LOG_TAG, String.format("onReceivedError errorCode %d - %s - %s", errorCode, description, failingUrl));
                WebErorr = true;
                Update(false, true, false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(LOG_TAG, "onPageStarted");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the page only if no error occurred during this load; Refresh clears the
                // flag before each new load.
                if (!WebErorr) {
                    Update(true, false, false);
                }
            }
        });


        Refresh();
    }

    public void ShowSuccessMessage() {
        Toast.makeText(this, getString(R.string.intro_crm_connected_success_msg), Toast.LENGTH_LONG).show();
    }

    /**
     * Hides the WebView and shows the progress bar until onPageFinished reveals the page.
     */
    public void Refresh() {
        Log.d(LOG_TAG, "refresh");
        WebErorr = false;
        Update(false, false, true);
        String url = this.returnAuthorizationRequestUri();
        Log.d(LOG_TAG, "url " + url);
        webview.loadUrl(url);
    }

    /**
     * The WebView becomes INVISIBLE rather than GONE, so it keeps its layout space while hidden;
     * the button and progress bar are GONE when hidden. Failures are only logged.
     */
    public void Update(Boolean webview_visible, Boolean refreshBtn_visible, Boolean progressBar_visible) {
        Log.d(LOG_TAG, "update");
        try {
            webview.setVisibility(webview_visible ? View.VISIBLE : View.INVISIBLE);
            this.refreshBtn.setVisibility(refreshBtn_visible ? View.VISIBLE : View.GONE);
            this.waitProgressBar.setVisibility(progressBar_visible ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "update E " + e.getMessage());
        }
    }

    /**
     * Returns the text after the first occurrence of first, up to the next "&". Example:
     * "...success#access_token=a%2Bb&instance_url=x" with "access_token=" gives "a%2Bb", which the
     * callers decode to "a+b". If the key is absent, index 1 does not exist and an exception is
     * thrown.
     */
    private String extractFromUrl(final String url, final String first) {
        Log.d(LOG_TAG, "extractFromUrl " + first);
        return url.split(first)[1].split("&")[0];
    }

    private String extractAccessToken(final String url) throws Exception {
        return URLDecoder.decode(extractFromUrl(url, "access_token="), "UTF-8");
    }

    private String extractRefreshToken(final String url) throws Exception {
        return URLDecoder.decode(extractFromUrl(url, "refresh_token="), "UTF-8");
    }

    private String extractInstanceUrl(final String url) throws Exception {
        return URLDecoder.decode(extractFromUrl(url, "instance_url="), "UTF-8");
    }

    /**
     * response_type=token asks for the tokens to come back directly in the redirect URL, which
     * shouldOverrideUrlLoading then reads.
     */
    private String returnAuthorizationRequestUri() {
        return authorizePath
                + "?response_type=token"
                + "&display=touch"
                + "&client_id=" + "YOUR_SALESFORCE_CLIENT_ID"
                + "&redirect_uri=" + redirectUri;
    }

    /**
     * Hides the keyboard and leaves without saving any account.
     */
    public void onSkipClick(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onSkipClick; " + "E: " + e.getMessage(), 1);
        }

        finish();
    }

    public void onRefreshClick(View v) {
        Refresh();
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed");
        finish();
    }
}
