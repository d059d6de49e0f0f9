package com.fenvidex.businesscardreader;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The AWS clients: Cognito identity and sync for the credit counts, S3 for uploads. Pool, region
 * and bucket are settings; bcr.aws.proxy (host:port) sends every AWS call through that host (the
 * AWS stand-in in stubs/) over plain HTTP; unset, the app goes to AWS.
 */
public class AmazonUtil {
    private static final String LOG_TAG = "AmazonUtil";
    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static CognitoSyncManager syncManager;
    private static AmazonS3Client s3Client;

    private static Regions getRegion() {
        return Regions.fromName(Constants.setting("bcr.aws.region", "us-east-1"));
    }

    static String getBucket() {
        return Constants.setting("bcr.aws.bucket", "bcr-uploads");
    }

    private static ClientConfiguration getClientConfiguration() {
        ClientConfiguration conf = new ClientConfiguration();
        // Only when a proxy is set: plain HTTP lets the proxy read the requests, and zero retries
        // make a failed call return at once instead of being repeated.
        if (Constants.setting("bcr.aws.proxy", null) != null) {
            conf.setProtocol(Protocol.HTTP);
            conf.setMaxErrorRetry(0);
            // Wraps the default selector only once, so building several clients doesn't stack
            // wrappers. Hosts that aren't AWS still go to the previous selector.
            if (!(ProxySelector.getDefault() instanceof AwsProxySelector))
                ProxySelector.setDefault(new AwsProxySelector(ProxySelector.getDefault()));
        }
        return conf;
    }

    /** The SDK's HTTP client takes no proxy of its own: AWS hosts are sent through bcr.aws.proxy here. */
    private static class AwsProxySelector extends ProxySelector {
        private final ProxySelector base;

        AwsProxySelector(ProxySelector base) {
            this.base = base;
        }

        @Override
        public List<Proxy> select(URI uri) {
            String proxy = Constants.setting("bcr.aws.proxy", null);
            // The setting is read on every call, so clearing it sends AWS hosts back to the
            // wrapped selector. Only hosts ending in amazonaws.com are redirected.
            if (proxy == null || uri.getHost() == null || !uri.getHost().endsWith("amazonaws.com"))
                return base.select(uri);
            // Splits at the last colon: "localhost:9000" gives host "localhost" and port 9000. The
            // host is left unresolved here.
            int sep = proxy.lastIndexOf(':');
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved(proxy.substring(0, sep), Integer.parseInt(proxy.substring(sep + 1)))));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            base.connectFailed(uri, sa, ioe);
        }
    }

    /**
     * Created once on first use, with the application context so the cached provider never holds a
     * screen. The same holds for the sync manager and the S3 client.
     */
    public static synchronized CognitoCachingCredentialsProvider getCredProvider(Context context) {
        if (credentialsProvider == null)
            credentialsProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(),
                    Constants.setting("bcr.aws.pool", "us-east-1:00000000-0000-0000-0000-000000000000"), getRegion(), getClientConfiguration());
        return credentialsProvider;
    }

    /** The Cognito identity of this install, or "" while none can be had. */
    public static String getIdentityId(Context context) {
        try {
            // The cached id is tried first, so a known identity needs no network round trip.
            String id = getCredProvider(context).getCachedIdentityId();
            if (id == null)
                id = getCredProvider(context).getIdentityId();
            return id == null ? "" : id;
        } catch (Exception e) {
            Log.e(LOG_TAG, "getIdentityId E: " + e.getMessage());
            return "";
        }
    }

    public static synchronized CognitoSyncManager getSyncManag(Context context) {
        if (syncManager == null)
            syncManager = new CognitoSyncManager(context.getApplicationContext(), getRegion(), getCredProvider(context), getClientConfiguration());
        return syncManager;
    }

    public static synchronized AmazonS3Client getS3Client(Context context) {
        if (s3Client == null)
            s3Client = new AmazonS3Client(getCredProvider(context), Region.getRegion(getRegion()), getClientConfiguration());
        return s3Client;
    }

    /**
     * A newly chosen account drops the previous account's login and cloud identity at once: until
     * its token comes, it syncs as a guest of its own.
     */
    static synchronized void setGoogleAccount(Context context, String email) {
        // Compared ignoring case, so the same account spelled with other capitals keeps its local
        // data. wipeData drops the local datasets and the cached identity.
        if (!email.equalsIgnoreCase(Crm.getPrefsByKey(context, "aws_login_acc")))
            getSyncManag(context).wipeData();
        // Saved after the comparison, so the check above always sees the previous account.
        Crm.savePrefsByKey(context, "aws_login_acc", email);
    }

    /** Signs the chosen account's cloud identity in with its Google token. */
    static synchronized void setGoogleLogin(Context context, String token) {
        // Replaces any earlier logins map with this one Google token.
        getCredProvider(context).setLogins(Collections.singletonMap("accounts.google.com", token));
    }

    /** Drops the cached session so the next call signs in again. */
    static void clearCredentials(Context context) {
        try {
            getCredProvider(context).clearCredentials();
        } catch (Exception e) {
            Log.e(LOG_TAG, "clearCredentials E: " + e.getMessage());
        }
    }
}
