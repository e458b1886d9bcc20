package app.network;

public class LoginRequester {

    /**
     * LoginTask prepares a Looper on its thread, so every post runs on a new thread.
     */
    public void post(String content, LoginCallback2 callback) {
        new Thread(new LoginTask(this, content, callback)).start();
    }
}
