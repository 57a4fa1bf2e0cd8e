package de.zalratec.scanner.ui.salesforce;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the Salesforce tests share: waiting for background answers, talking to the org through the
 * app's RestClient, and playing the sync framework's part.
 */
public final class OrgTestSupport {

    static final String LEAD_AUTHORITY = "de.zalratec.scanner.ui.salesforce.sync.leadsyncadapter";

    private OrgTestSupport() {
    }

    /** Idles the main looper until the condition holds, for at most about ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** A client for the current user, signing one in when nobody is. */
    static RestClient client() {
        SalesforceSDKManager sdk = SalesforceSDKManager.getInstance();
        final AtomicReference<RestClient> client = new AtomicReference<>();
        new ClientManager(RuntimeEnvironment.getApplication(), sdk.getAccountType(),
                sdk.getLoginOptions(), sdk.shouldLogoutWhenTokenRevoked())
                .getRestClient(null, new ClientManager.RestClientCallback() {
                    @Override
                    public void authenticatedRestClient(RestClient restClient) {
                        client.set(restClient);
                    }
                });
        return client.get();
    }

    /** Sends a request with sendAsync; returns the RestResponse, or the Exception onError got. */
    static Object send(RestRequest request) throws Exception {
        final AtomicReference<Object> answer = new AtomicReference<>();
        client().sendAsync(request, new RestClient.AsyncRequestCallback() {
            @Override
            public void onSuccess(RestRequest request, RestResponse response) {
                answer.set(response);
            }

            @Override
            public void onError(Exception exception) {
                answer.set(exception);
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** Creates a record in the org; returns its id. */
    public static String create(String type, Map<String, Object> fields) throws Exception {
        RestResponse response = (RestResponse) send(RestRequest.getRequestForCreate("v43.0", type, fields));
        return new JSONObject(response.asString()).getString("id");
    }

    public static JSONArray query(String soql) throws Exception {
        RestResponse response = (RestResponse) send(RestRequest.getRequestForQuery("v43.0", soql));
        return new JSONObject(response.asString()).getJSONArray("records");
    }

    /** Extras of the last sync the app requested for the account and authority. */
    static Bundle requestedSync(Account account, String authority) {
        return ShadowContentResolver.getStatus(account, authority).syncExtras;
    }

    /**
     * Does the sync framework's part: binds the sync service and starts a sync through the
     * ISyncAdapter binder it hands out, calling as the system does.
     */
    static void runSync(Class<? extends Service> service, Account account, String authority,
                        Bundle extras) throws Exception {
        IBinder binder = Robolectric.buildService(service).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
            }
        }, authority, account, extras);
    }
}
