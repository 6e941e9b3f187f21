/* Stand-in for the autobahn WebSocket client (not served): the connection's events, none handled unless overridden. */
package de.tavendo.autobahn;

public class WebSocketHandler {
    public void onOpen() {
    }

    public void onClose(int code, String reason) {
    }

    public void onTextMessage(String payload) {
    }
}
