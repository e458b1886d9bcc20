package app.network;

/**
 * Receives the login response body, or an error text, from LoginTask.
 */
public interface LoginResponseCallback {

    void handleLoginResponse(String message);
}
