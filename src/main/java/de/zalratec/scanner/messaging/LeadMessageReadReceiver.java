/*
 * Receives the broadcast fired when a lead notification is opened and reads its conversation id,
 * defaulting to -1 when the extra is absent.
 */
package de.zalratec.scanner.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zalratec.scanner.utils.Constants;

public class LeadMessageReadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final int conversationId = intent.getIntExtra(Constants.CONVERSATION_ID, -1);
    }
}
