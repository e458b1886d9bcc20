/*
 * Each run makes one blocking HTTPS request, so it must run off the main thread. It must also run
 * on a thread that has no Looper yet, because run calls Looper.prepare. Success bodies and error
 * texts reach the callback the same way, as one string, so the callback must tell them apart by
 * their content.
 */
package app.network;

import app.config.AppConfig;
import app.core.Logger;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts the login content to AppConfig.baseUrl and passes the response body or an error text to
 * the callback.
 */
public class LoginTask implements Runnable {

    public final String content;
    public final LoginResponseCallback callback;

    public LoginTask(LoginRequester loginRequester, String content, LoginResponseCallback callback) {
        this.content = content;
        this.callback = callback;
    }

    @Override
    public void run() {
        Looper.prepare();
        String loginResultString;

        try {
            URL url = new URL(AppConfig.baseUrl);
            // AppConfig.baseUrl must use https. A connection of another type fails this cast with
            // a ClassCastException, which none of the catches below handles.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 10 s to connect and 30 s between reads. An expired one
            // throws SocketTimeoutException, which is an IOException, so the callback gets
            // "IOException: " followed by its message.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.addRequestProperty("Connection", "close");
            connection.connect();

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // getBytes uses the default charset, which is UTF-8 on Android, matching the charset
            // declared above.
            byte[] bytes = content.getBytes();
            out.write(bytes);
            out.flush();
            out.close();

            int responseCode = connection.getResponseCode();

            // Only 200 and 201 read the body. Any other code, such as 500, becomes the text
            // "request error responseCode: 500".
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int bytesRead;

                while ((bytesRead = inputStream.read(buf)) != -1) {
                    baos.write(buf, 0, bytesRead);
                }

                baos.close();
                inputStream.close();
                connection.disconnect();

                loginResultString = new String(baos.toByteArray());
            } else {
                connection.disconnect();
                loginResultString = "request error responseCode: " + responseCode;
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            loginResultString = "MalformedURLException: " + mue.getLocalizedMessage();
        } catch (ProtocolException pe) {
            pe.printStackTrace();
            loginResultString = "ProtocolException: " + pe.getLocalizedMessage();
        } catch (IOException ie) {
            ie.printStackTrace();
            loginResultString = "IOException: " + ie.getLocalizedMessage();
        }
        Logger.logInfo("loginService result: " + loginResultString);

        // The callback runs on this worker thread, not on the main thread.
        callback.handleLoginResponse(loginResultString);
        // Looper.loop blocks here after the callback returns, so the thread keeps running until
        // its looper is quit.
        Looper.loop();
    }
}
