package app.network;

/**
 * Receives the login response body, or an error text, from LoginTask.
 */
public interface LoginCallback2 {

    void handleLoginResponse(String message);
}
