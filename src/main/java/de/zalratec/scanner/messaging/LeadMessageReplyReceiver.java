/*
 * Handles a reply spoken or typed into a lead notification by creating a Salesforce follow-up Task
 * for that lead, due the next day. The reply text comes from the remote input results. The
 * conversation id, lead id and lead name come from the intent extras that
 * MyFirebaseMessagingService puts on the reply broadcast. The Task is created through a REST
 * client that the Salesforce SDK delivers asynchronously. When the request finishes, the lead
 * notification is replaced with a created or not-created message under the same tag and
 * conversation id.
 */
package de.zalratec.scanner.messaging;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;
import com.salesforce.androidsdk.util.EventsObservable;

import de.zalratec.scanner.R;
import de.zalratec.scanner.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LeadMessageReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The conversation id is the notification id used below to replace the lead notification,
        // so it must equal the id the notification was posted with.
        final int conversationId = intent.getIntExtra(Constants.CONVERSATION_ID, -1);
        final String leadId = intent.getStringExtra(Constants.LEAD_ID);

        // getMessageText returns null when the intent has no remote input results. toString then
        // throws a NullPointerException here, before the try block below.
        final String message = getMessageText(intent).toString();
        final String leadName = intent.getStringExtra(Constants.LEAD_NAME);

        try {
            String accountType = SalesforceSDKManager.getInstance().getAccountType();
            ClientManager.LoginOptions loginOptions = SalesforceSDKManager.getInstance().getLoginOptions();

            // The client manager is built from the SDK's own account type, login options and
            // logout-on-revoke setting, so it resolves the same signed-in account as the app.
            ClientManager clientManager = new ClientManager(context,
                    accountType, loginOptions,
                    SalesforceSDKManager.getInstance().shouldLogoutWhenTokenRevoked());
            clientManager.getRestClient(null, new ClientManager.RestClientCallback() {
                @Override
                public void authenticatedRestClient(RestClient client) {
                    // A null client ends the work with no Task and no notification change.
                    if (client == null) {
                        return;
                    }

                    RestRequest restRequest;
                    try {
                        // Description carries the reply text, Subject a localized follow-up label,
                        // OwnerId the signed-in user, and WhoId links the Task to the lead.
                        Map<String, Object> fieldsForIns = new HashMap<>();
                        fieldsForIns.put("Description", message);
                        fieldsForIns.put("Subject", context.getString(R.string.follow_up));
                        fieldsForIns.put("OwnerId", SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser().getUserId());
                        fieldsForIns.put("WhoId", leadId);

                        // Calendar.add carries across month and year ends, so a reply on the last
                        // day of a month gets a due date on the first day of the next month,
                        // formatted as yyyy-MM-dd in local time.
                        Date tomorrow = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(tomorrow);
                        cal.add(Calendar.DATE, 1); //minus number would decrement the days
                        tomorrow = cal.getTime();

                        String activityDate = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                        fieldsForIns.put("ActivityDate", activityDate);

                        restRequest = RestRequest.getRequestForCreate(context.getString(R.string.api_version), "Task", fieldsForIns);
                    } catch (Exception e) {
                        return;
                    }

                    // sendAsync returns at once and one of the callbacks runs later, so the event
                    // at the end of this method fires before the outcome is known.
                    client.sendAsync(restRequest, new RestClient.AsyncRequestCallback() {
                        @Override
                        public void onSuccess(RestRequest request, RestResponse result) {
                            try {
                                NotificationCompat.Builder repliedNotification =
                                        new NotificationCompat.Builder(context)
                                                .setDefaults(Notification.DEFAULT_VIBRATE)
                                                .setContentTitle(leadName)
                                                .setContentText(String.format(context.getString(R.string.follow_up_task_created), message))
                                                .setAutoCancel(true)
                                                .setSmallIcon(R.mipmap.ic_launcher)
                                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                                        R.mipmap.ic_launcher))
                                                .setWhen(System.currentTimeMillis());
                                NotificationManagerCompat notificationManager =
                                        NotificationManagerCompat.from(context);
                                // Reusing the shared tag and the conversation id makes this
                                // notification replace the original lead notification rather than
                                // add a new one.
                                notificationManager.notify(Constants.LEAD_NOTIFICATION_TAG,
                                        conversationId,
                                        repliedNotification.build());

                            } catch (Exception e) {
                            }
                        }

                        // A failed request replaces the notification with a message that the
                        // task was not created.
                        @Override
                        public void onError(Exception exception) {
                            // The error notification also omits the large icon and vibration that
                            // the success path sets.
                            NotificationManagerCompat.from(context).notify(Constants.LEAD_NOTIFICATION_TAG,
                                    conversationId,
                                    new NotificationCompat.Builder(context)
                                            .setContentTitle(leadName)
                                            .setContentText(String.format(context.getString(R.string.follow_up_task_not_created), message))
                                            .setAutoCancel(true)
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .build());
                        }
                    });

                    // Posted right after the request is queued, whether it later succeeds or
                    // fails.
                    EventsObservable.get().notifyEvent(EventsObservable.EventType.RenditionComplete);
                }
            });
        } catch (Exception e) {
            // Failures while creating the client manager or requesting the client are only
            // printed.
            e.printStackTrace();
        }
    }

    // Get the message reply from the remote input.
    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            // The key must equal the one given to RemoteInput.Builder in
            // MyFirebaseMessagingService, or the reply text is not found and this returns null.
            return remoteInput.getCharSequence("346346323524");
        }
        return null;
    }
}
