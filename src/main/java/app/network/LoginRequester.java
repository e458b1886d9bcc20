package app.network;

public class LoginRequester {

    /**
     * LoginTask prepares a Looper on its thread, so every post runs on a new thread.
     */
    public void post(String content, LoginResponseCallback callback) {
        new Thread(new LoginTask(this, content, callback)).start();
    }
}
