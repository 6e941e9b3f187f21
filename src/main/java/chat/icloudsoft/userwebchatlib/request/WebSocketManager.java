/*
 * Keeps one static autobahn WebSocketConnection. getInstance creates a new connection to
 * Constant.SocketUrl on each call, replacing the stored one, and forwards open, close and text
 * events to the given listener. getWebConnectInstance and getConnectStatus read the stored
 * connection, so they reflect the most recent getInstance call.
 */
package chat.icloudsoft.userwebchatlib.request;

import chat.icloudsoft.userwebchatlib.utils.Constant;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

/**
 * The one socket to the chat server (Constant.SocketUrl); its events go to the listener.
 */
public class WebSocketManager {
    private static WebSocketConnection mConnection;

    public interface WebSocketResultListener {
        void open();

        void close(int code, String reason);

        void text(String result);
    }

    public static WebSocketConnection getInstance(final WebSocketResultListener listener) throws WebSocketException {
        // Each call replaces the stored reference with a fresh connection.
        mConnection = new WebSocketConnection();
        // SocketUrl is read at this moment, so a changed address takes effect only on the next
        // getInstance; connect reports failure by throwing WebSocketException.
        mConnection.connect(Constant.SocketUrl, new WebSocketHandler() {
            @Override
            public void onOpen() {
                listener.open();
            }

            @Override
            public void onClose(int code, String reason) {
                listener.close(code, reason);
            }

            @Override
            public void onTextMessage(String payload) {
                listener.text(payload);
            }
        });
        return mConnection;
    }

    public static WebSocketConnection getWebConnectInstance() {
        return mConnection;
    }

    public static boolean getConnectStatus() {
        // False before any getInstance call as well as while disconnected; ChatExample polls this
        // to wait for the socket to connect.
        return mConnection != null && mConnection.isConnected();
    }
}
