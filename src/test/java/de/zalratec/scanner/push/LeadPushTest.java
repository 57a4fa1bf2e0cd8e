/*
 * Robolectric tests that act as the push host. Each test resolves the service the manifest
 * registers for a push or token action, starts it with the message's extras and checks what the
 * service left behind. A lead message must post a tagged notification with a reply action and a
 * call action, and must write one batch to the contacts provider. A repeated lead whose number the
 * phone book already finds must not write again. A token event must store the current token in
 * Preferences.
 */
package de.zalratec.scanner.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.google.firebase.iid.FirebaseInstanceId;

import de.zalratec.scanner.utils.Preferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

/**
 * Job 12: the push host's intents reach the services the manifest registers for them.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadPushTest {

    /**
     * Robolectric gives each test a fresh application, so notifications, recorded provider
     * operations and preferences start empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Does the push host's part: starts the service registered for the action with the intent. */
    @SuppressWarnings("unchecked")
    private void deliver(String action, Bundle extras) throws Exception {
        Intent intent = new Intent(action).setPackage(app.getPackageName()).putExtras(extras);
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        // Exactly one service must match the action; the action string labels the failure when
        // none or several match.
        assertEquals(action, 1, services.size());
        Class<? extends Service> service =
                (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        // create() followed by startCommand(0, 1) runs the service as a start with flags 0 and
        // start id 1; nothing binds to it.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void leadPushShowsNotificationWithReplyAndCall() throws Exception {
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        data.putString("Id", "00Q000000000042");
        data.putString("FirstName", "Anna");
        data.putString("LastName", "Schmidt");
        data.putString("Company", "Acme Widgets GmbH");
        data.putString("Phone", "+49 89 1234567");
        deliver("com.google.firebase.MESSAGING_EVENT", data);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification("leadNotificationTag", 42);
        assertNotNull(notification);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Acme Widgets GmbH"));
        // Of the two actions, the first must carry RemoteInputs so it accepts typed text. The
        // second's pending intent is unwrapped to check that it dials the message's phone number.
        assertEquals(2, notification.actions.length);
        assertNotNull(notification.actions[0].getRemoteInputs());
        Intent call = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number follows tel: unchanged, with its spaces kept.
        assertEquals("tel:+49 89 1234567", call.getDataString());
        // The lead also goes into the phone book.
        assertEquals(3, shadowOf(app.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY).size());
    }

    @Test
    public void eachLeadOpensItselfAndIsAddedToPhoneBookOnce() throws Exception {
        Bundle data = new Bundle();
        data.putString("Id", "00Q000000000042");
        data.putString("LastName", "Schmidt");
        data.putString("Phone", "+49 89 1234567");
        deliver("com.google.firebase.MESSAGING_EVENT", data);
        // assertSame below checks that the shadow still returns this same list object after the
        // second delivery.
        List<ContentProviderOperation> added = shadowOf(app.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        // The phone book now finds the number, so no further batch is applied.
        shadowOf(app.getContentResolver()).setCursor(new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                // A cursor whose moveToFirst succeeds makes every phone lookup report a match,
                // whatever the query was.
                return true;
            }

            @Override
            public void close() {
            }
        });
        deliver("com.google.firebase.MESSAGING_EVENT", data);
        assertSame(added, shadowOf(app.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY));

        // This second lead has no phone number. Afterwards the first lead's notification must
        // still exist and must still open the first id, so the later lead neither replaced it nor
        // reused its content intent.
        data.putString("Id", "00Q000000000043");
        data.remove("Phone");
        deliver("com.google.firebase.MESSAGING_EVENT", data);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification first = shadowOf(manager).getNotification("leadNotificationTag", 42);
        assertEquals("00Q000000000042",
                shadowOf(first.contentIntent).getSavedIntent().getStringExtra("leadId"));
    }

    @Test
    public void tokenRefreshIsStoredForTheDeviceRegistration() throws Exception {
        // The token event needs no extras; the stored value is compared with the token that
        // FirebaseInstanceId reports.
        deliver("com.google.firebase.INSTANCE_ID_EVENT", new Bundle());

        String token = new Preferences(app).getPushRefreshToken();
        // Checking for a non-empty value first makes the test fail when no token is stored, even
        // if getToken() also returned empty.
        assertFalse(token.isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }
}
