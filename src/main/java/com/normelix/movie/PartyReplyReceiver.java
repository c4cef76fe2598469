/*
 * Receives the text typed into a party notification's inline reply and, when it is usable, hands
 * it to a background thread through ReplyRunnable.
 */
package com.normelix.movie;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.ReplyRunnable;
import unnamed.StringUtils;

public final class PartyReplyReceiver extends BroadcastReceiver {

    public static final int REPLY_REQUEST_CODE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results == null) return;
        CharSequence charSeq = results.getCharSequence("reply");
        if (charSeq == null) return;
        String reply = charSeq.toString();
        String trimmed = StringUtils.trim(reply).toString();
        // Replies that are blank after trimming or longer than 4000 characters are dropped without
        // any action.
        if (trimmed.length() != 0 && trimmed.length() <= 4000) {
            // goAsync keeps the broadcast active after onReceive returns; the pending result goes
            // to the runnable along with the intent and the trimmed text.
            BroadcastReceiver.PendingResult result = this.goAsync();
            new Thread(new ReplyRunnable(intent, context, trimmed, result)).start();
        }
    }
}
