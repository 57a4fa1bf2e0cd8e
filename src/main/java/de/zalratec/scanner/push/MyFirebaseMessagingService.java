/*
 * Turns a Firebase data push describing a lead into an interactive notification. onMessageReceived
 * fills a Lead from the payload and hands it to the builder. The builder posts the notification
 * under the shared lead tag, with an id derived from the digits of the lead Id. Its content intent
 * sends the read broadcast, and its reply action sends the reply broadcast with a remote input.
 * Both broadcasts carry the extras and remote input key that the messaging receivers read. When
 * the lead has a phone number, a call action is added and the lead is also stored in the phone
 * book unless the number is already there.
 */
package de.zalratec.scanner.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.zalratec.scanner.R;
import de.zalratec.scanner.model.Lead;
import de.zalratec.scanner.utils.Constants;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();
            String leadId = data.get("Id");
            // Starting from empty JSON makes every field "" first. The setters then store payload
            // values unsanitized, so a missing key leaves null, while Street, City, PostalCode and
            // Website stay "".
            Lead lead = new Lead(new JSONObject());
            // A missing Id or one without digits throws here, out of onMessageReceived, before any
            // notification is built.
            lead.setId(leadId);
            lead.setFirstName(data.get("FirstName"));
            lead.setLastName(data.get("LastName"));
            lead.setName(data.get("Name"));
            lead.setCompany(data.get("Company"));
            lead.setEmail(data.get("Email"));
            lead.setPhone(data.get("Phone"));
            lead.setMobilePhone(data.get("MobilePhone"));
            lead.setStatus(data.get("Status"));
            lead.setProductInterest__c(data.get("ProductInterest__c"));

            handleNow(lead, getApplicationContext());
        }
    }

    /**
     * Shows the notification for the received lead.
     */
    public void handleNow(Lead lead, Context context) {
        // Only delegates, so the notification is built and posted on the thread that delivered the
        // message.
        createCarAndWatchConversation(lead, context);
    }

    /**
     * Each broadcast is matched by one of these actions together with the explicit package set on
     * its intent.
     */
    private static final String REPLY_ACTION = "de.zalratec.scanner.messaging.MY_ACTION_MESSAGE_REPLY";
    private static final String READ_ACTION = "de.zalratec.scanner.messaging.MY_ACTION_MESSAGE_READ";

    /**
     * Builds and shows the lead notification with a reply action that accepts speech or text
     * and, when the lead has a phone number, a call action. In that case the lead is also
     * added to the phone book.
     */
    private void createCarAndWatchConversation(Lead lead, Context context) {
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even when it is in the
        // stopped state.
        Intent readIntent = new Intent()
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction(READ_ACTION)
                .putExtra(Constants.CONVERSATION_ID, lead.getIdWithDigits())
                .putExtra(Constants.LEAD_ID, lead.getId())
                .setPackage("de.zalratec.scanner");
        // A per-lead request code keeps each lead's read extras apart, as for the reply below.
        PendingIntent readPendingIntent =
                PendingIntent.getBroadcast(context,
                        lead.getIdWithDigits(),
                        readIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Shows the reply inline on a wearable without launching an activity.
        NotificationCompat.Action.WearableExtender firstWearableExtender =
                new NotificationCompat.Action.WearableExtender()
                        .setHintDisplayActionInline(true)
                        .setHintLaunchesActivity(false);

        // LEAD_NAME is used by the reply receiver as the title of its result notification.
        Intent replyIntent = new Intent()
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction(REPLY_ACTION)
                .putExtra(Constants.CONVERSATION_ID, lead.getIdWithDigits())
                .putExtra(Constants.LEAD_ID, lead.getId())
                .putExtra(Constants.LEAD_NAME, lead.getBestPossibleName())
                .setPackage("de.zalratec.scanner");
        // This shares its request code with the read intent, but the different action keeps the
        // two PendingIntents apart. FLAG_UPDATE_CURRENT makes a later push for the same lead
        // refresh the extras. Two leads whose digits give the same number share one PendingIntent
        // and one notification slot.
        PendingIntent replyPendingIntent =
                PendingIntent.getBroadcast(context,
                        lead.getIdWithDigits(),
                        replyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // The reply text is stored under this key, which LeadMessageReplyReceiver.getMessageText
        // reads back.
        RemoteInput remoteInput = new RemoteInput.Builder("346346323524")
                .setLabel(context.getString(R.string.reply))
                .build();

        NotificationCompat.Action replyAction =
                new NotificationCompat.Action.Builder(R.drawable.ic_reply,
                        context.getString(R.string.reply), replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .extend(firstWearableExtender)
                        .build();

        // Builds the company-and-contact sentence, then the status sentence or a space, then the
        // product interest sentence or ". ". A lead whose push had no Status key therefore gets
        // only a space in place of the status sentence.
        String notificationMessage = String.format(context.getString(R.string.the_company_with_the_contact), lead.getCompany(), lead.getBestPossibleName().concat(", "))
                .concat(" ")
                .concat(lead.getStatus() != null ? String.format(context.getString(R.string.status_lead_is), lead.getStatus()) : " ")
                .concat(" ")
                .concat(lead.getProductInterest__c() != null ? String.format(context.getString(R.string.product_interest_lead_is), lead.getProductInterest__c()) : ". ")
                .concat(" ");

        Intent phoneCallIntent = null;
        PendingIntent phoneCallPendingIntent = null;

        // With a number, the text gets call instructions and a call action is prepared. Without
        // one, it gets voice reply instructions and no call action.
        if (lead.getBestPossiblePhoneNumber() != null) {
            notificationMessage = notificationMessage.concat(String.format(context.getString(R.string.call_lead_instructions),
                    lead.getBestPossibleName()));
            // Runs for every push whose lead has a number. A number already in the phone book is
            // not added again.
            addContactToPhoneBook(lead, context);

            // ACTION_CALL dials immediately rather than opening the dialer. All call
            // PendingIntents use request code 0 but differ by their tel: data, so different
            // numbers yield distinct PendingIntents.
            phoneCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + lead.getBestPossiblePhoneNumber()));
            phoneCallPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    phoneCallIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            notificationMessage = notificationMessage.concat(context.getString(R.string.vocal_response_instructions));
        }

        final String replyMessageContent = notificationMessage;

        // Call that can be fired from the notification
        NotificationCompat.Action callAction = null;
        if (phoneCallIntent != null) {
            callAction =
                    new NotificationCompat.Action.Builder(R.drawable.ic_call_black_24dp,
                            context.getString(R.string.call),
                            phoneCallPendingIntent)
                            .build();
        }

        // A single message with the lead's name as both the conversation user and the sender.
        NotificationCompat.MessagingStyle messagingStyle = new
                NotificationCompat.MessagingStyle(lead.getBestPossibleName())
                .addMessage(replyMessageContent,
                        System.currentTimeMillis(),
                        lead.getBestPossibleName());

        CharSequence name = Constants.CHANNEL_HOT_LEAD;
        // Stays null below Android O, where channels do not exist and the channel is never used.
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        }
        // Create the notification with the message,
        // the company as the Content Title,
        // the current time as the Content Time, and
        // replyAction as the Action.
        NotificationCompat.Builder leadNotification =
                new NotificationCompat.Builder(context)
                        .setStyle(messagingStyle)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setContentTitle(lead.getCompany())
                        .setContentText(replyMessageContent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setWhen(System.currentTimeMillis())
                        .addAction(replyAction)
                        .setChannelId(Constants.NOTIFICATION_CHANNEL_ID)
                        .setContentIntent(readPendingIntent);

        // Added after the reply action, so the reply stays the first action.
        if (callAction != null) {
            leadNotification.addAction(callAction);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing id does not reset its importance, so repeating this
        // on every push leaves user settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // Posting under the same tag and id as the conversation id extra lets the reply receiver
        // replace this notification later.
        notificationManager.notify(Constants.LEAD_NOTIFICATION_TAG,
                lead.getIdWithDigits(),
                leadNotification.build());
    }

    /**
     * Inserts a raw contact with no account, plus a name row and a mobile number row, unless the
     * number is already in the phone book. Failures are only logged, including a
     * SecurityException when contacts cannot be read or written, and the result is true in every
     * case.
     */
    private boolean addContactToPhoneBook(Lead lead, Context context) {
        // Index 0 is the raw contact insert. Both data rows back-reference index 0 to get its new
        // raw contact id, so the order of these operations must stay as it is.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        //------------------------------------------------------ Names
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        0)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        lead.getBestPossibleName())
                .build());

        //------------------------------------------------------ Mobile Number
        ops.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, lead.getBestPossiblePhoneNumber())
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        try {
            // Any row from the phone lookup counts as a known number. The cursor is closed before
            // deciding whether to insert.
            Cursor known = context.getContentResolver().query(Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(lead.getBestPossiblePhoneNumber())), null, null, null, null);
            boolean isKnown = known != null && known.moveToFirst();
            if (known != null) {
                known.close();
            }
            if (!isKnown) {
                // The three inserts are applied together as one batch under the contacts
                // authority.
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // The caller ignores this result.
        return true;
    }
}
