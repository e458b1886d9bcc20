package app.chat;

import android.content.SharedPreferences;

import app.message.ScriptDispatcher.ChatListener;

import com.example.weblibrary.Activity.KFChatActivity;

/**
 * 监听用户输入改变事件，实时保存用户的输入
 */
public class ChatInputSaver implements ChatListener {
    private final KFChatActivity activity;

    public ChatInputSaver(KFChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    /**
     * This runs only while no message text is pending and the field differs, so an existing draft
     * is never replaced.
     */
    @Override
    public void saveInputText(String text) {
        // 当前没有消息内容且输入框内容不同时，更新输入框并保存
        if ((KFChatActivity.getMessageText(activity) == null || KFChatActivity.getMessageText(activity).isEmpty())
                && !KFChatActivity.getInputView(activity).getText().equals(text)) {
            KFChatActivity.getInputView(activity).setText(text);
            SharedPreferences.Editor edit = KFChatActivity.getInputPreferences(activity).edit();
            edit.putString(KFChatActivity.getInputKey(activity), text);
            // apply() writes in the background without blocking the UI thread.
            edit.apply();
        }
    }

}
