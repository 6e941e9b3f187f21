/* Stand-in for the autobahn WebSocket client (not served): hands on to Java-WebSocket; the handler hears on the main looper. */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {
    private WebSocketClient mClient;

    public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
        final Handler main = new Handler(Looper.getMainLooper());
        try {
            mClient = new WebSocketClient(new URI(wsUri)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    main.post(handler::onOpen);
                }

                @Override
                public void onMessage(String message) {
                    main.post(() -> handler.onTextMessage(message));
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    main.post(() -> handler.onClose(code, reason));
                }

                @Override
                public void onError(Exception e) {
                    System.out.println("WebSocketConnection: " + e);
                }
            };
        } catch (URISyntaxException e) {
            throw new WebSocketException(e.getMessage());
        }
        mClient.connect();
    }

    public boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    public void sendTextMessage(String payload) {
        mClient.send(payload);
    }
}
