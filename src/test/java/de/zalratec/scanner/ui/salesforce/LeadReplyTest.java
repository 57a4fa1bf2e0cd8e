/*
 * Runs the lead notification's reply path end to end. A push is delivered to
 * MyFirebaseMessagingService, the reply action of the posted notification is answered with typed
 * text, and the broadcast that follows must create a Task in the test org and replace the
 * notification. pushAndReply drives the first half and returns the original notification.
 * replacedText then polls until a different notification sits under the same tag and id, and
 * returns its text. Both helpers find the notification by the tag "leadNotificationTag" and an id
 * computed from a throwaway Lead that holds the lead id.
 */
package de.zalratec.scanner.ui.salesforce;

import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.create;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.query;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.zalratec.scanner.R;
import de.zalratec.scanner.model.Lead;
import de.zalratec.scanner.push.MyFirebaseMessagingService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 13: replying to a lead notification creates a follow-up Task due tomorrow in the org and
 * replaces the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadReplyTest {

    /** Pushes the lead, then answers its notification's reply action with the text. */
    private static Notification pushAndReply(String leadId, String text) {
        Application app = RuntimeEnvironment.getApplication();
        // The push extras carry the lead's id and the fields the notification shows.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("Id", leadId)
                .putExtra("FirstName", "Anna").putExtra("LastName", "Schmidt").putExtra("Company", "Acme");
        // Delivers the push as a start command, with flags 0 and start id 1, after create.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // A throwaway Lead holding only the id gives the same getIdWithDigits value the
        // notification was posted under.
        Lead lead = new Lead(new org.json.JSONObject());
        lead.setId(leadId);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification("leadNotificationTag", lead.getIdWithDigits());
        // Opening the notification is the read action, taken by LeadMessageReadReceiver.
        assertTrue(shadowOf(app).hasReceiverForIntent(shadowOf(notification.contentIntent).getSavedIntent()));
        // The reply action is taken as the first action on the notification.
        Notification.Action replyAction = notification.actions[0];

        Intent reply = shadowOf(replyAction.actionIntent).getSavedIntent();
        Bundle answer = new Bundle();
        // The typed text goes under the result key of the action's first remote input, which is
        // where a real reply would store it.
        answer.putCharSequence(replyAction.getRemoteInputs()[0].getResultKey(), text);
        RemoteInput.addResultsToIntent(replyAction.getRemoteInputs(), reply, answer);
        // The receiver's effect is checked later by polling, not right after this call.
        app.sendBroadcast(reply);
        return notification;
    }

    /** The text of the lead notification once it is no longer the given one. */
    private static String replacedText(String leadId, Notification pushed) throws Exception {
        Lead lead = new Lead(new org.json.JSONObject());
        lead.setId(leadId);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Compares by identity: the wait ends once the manager holds any notification object under
        // that tag and id other than the pushed one.
        waitFor(() -> shadowOf(manager).getNotification("leadNotificationTag", lead.getIdWithDigits()) != pushed);
        return shadowOf(manager).getNotification("leadNotificationTag", lead.getIdWithDigits())
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void replyCreatesFollowUpTaskAndReplacesNotification() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("FirstName", "Anna");
        fields.put("LastName", "Schmidt");
        fields.put("Company", "Acme");
        // The lead must exist in the org so the Task can point at it.
        String leadId = create("Lead", fields);

        Notification pushed = pushAndReply(leadId, "Call back on Monday");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.follow_up_task_created,
                "Call back on Monday"), replacedText(leadId, pushed));
        // Exactly one Task is expected, linked to the lead through WhoId and carrying the reply
        // text as Description.
        JSONArray tasks = query("SELECT Subject, WhoId, ActivityDate, Description FROM Task");
        assertEquals(1, tasks.length());
        assertEquals(leadId, tasks.getJSONObject(0).getString("WhoId"));
        assertEquals("Call back on Monday", tasks.getJSONObject(0).getString("Description"));
        // Tomorrow by the device clock, formatted as yyyy-MM-dd. Adding 1 to DATE rolls over month
        // and year ends.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()),
                tasks.getJSONObject(0).getString("ActivityDate"));
    }

    @Test
    public void replyForLeadMissingInOrgSaysTaskWasNotCreated() throws Exception {
        // This id was never created in the org, so no Task may be written and the replacement
        // notification must say so.
        Notification pushed = pushAndReply("00Q000000000042", "Call back on Monday");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.follow_up_task_not_created,
                "Call back on Monday"), replacedText("00Q000000000042", pushed));
        assertEquals(0, query("SELECT Id FROM Task").length());
    }
}
