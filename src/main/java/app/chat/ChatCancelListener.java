/*
 * Dialog cancel listener: when its dialog is cancelled without a choice, it calls
 * KFChatActivity.cancelFileChooser so the pending file chooser is released.
 */
package app.chat;

import android.content.DialogInterface;

import com.example.weblibrary.Activity.KFChatActivity;

public class ChatCancelListener implements DialogInterface.OnCancelListener {
    private final KFChatActivity activity;

    public ChatCancelListener(KFChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        KFChatActivity.cancelFileChooser(this.activity);
    }
}
