/* Replacement for the Autobahn Android WebSocket client (de.tavendo.autobahn): the handler its callers implement. */
package de.tavendo.autobahn;

public interface WebSocket {

    interface ConnectionHandler {
        void onOpen();

        void onClose(int code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
