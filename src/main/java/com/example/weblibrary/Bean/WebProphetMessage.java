package com.example.weblibrary.Bean;

/**
 * A message the host shows on entering the chat; serialized with Gson into the inTalkPage list.
 */
public class WebProphetMessage {

    public String title;

    public String content;

    public String url;

    public WebProphetMessage(String title, String content, String url) {
        this.title = title;
        this.content = content;
        this.url = url;
    }
}
