package app.chat;

import android.content.SharedPreferences;

import app.message.ScriptDispatcher.ChatListener;

import com.example.weblibrary.Activity.KFChatActivity;

/**
 * Shows the agent's name that the page reports as the chat title, and saves it under arg.
 */
public class ChatTitleSaver implements ChatListener {
    private final KFChatActivity activity;

    public ChatTitleSaver(KFChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    /**
     * This runs only while the screen was opened without a title and the shown title differs, so
     * a given title is never replaced.
     */
    @Override
    public void saveTitle(String text) {
        if ((KFChatActivity.getChatTitle(activity) == null || KFChatActivity.getChatTitle(activity).isEmpty())
                && !KFChatActivity.getTitleView(activity).getText().equals(text)) {
            KFChatActivity.getTitleView(activity).setText(text);
            SharedPreferences.Editor edit = KFChatActivity.getTitlePreferences(activity).edit();
            edit.putString(KFChatActivity.getArg(activity), text);
            // apply() writes in the background without blocking the UI thread.
            edit.apply();
        }
    }

}
