/* Replacement for the Autobahn Android WebSocket client (de.tavendo.autobahn): a connection that can't be made. */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
