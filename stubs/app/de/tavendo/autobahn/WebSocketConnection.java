/*
 * Replacement for the Autobahn Android WebSocket client (de.tavendo.autobahn): hands the connection on
 * to Java-WebSocket's client and calls the handler on the main thread, as Autobahn does.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {

    private final Handler main = new Handler(Looper.getMainLooper());
    private WebSocketClient client;

    public void connect(String wsUri, final WebSocket.ConnectionHandler handler) throws WebSocketException {
        if (client != null && client.isOpen())
            throw new WebSocketException("already connected");
        try {
            client = new WebSocketClient(new URI(wsUri)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    main.post(new Runnable() {
                        public void run() {
                            handler.onOpen();
                        }
                    });
                }

                @Override
                public void onMessage(final String message) {
                    main.post(new Runnable() {
                        public void run() {
                            handler.onTextMessage(message);
                        }
                    });
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    final byte[] payload = new byte[bytes.remaining()];
                    bytes.get(payload);
                    main.post(new Runnable() {
                        public void run() {
                            handler.onBinaryMessage(payload);
                        }
                    });
                }

                @Override
                public void onClose(final int code, final String reason, boolean remote) {
                    main.post(new Runnable() {
                        public void run() {
                            // Java-WebSocket's close code is passed on unchanged, as a WebSocket
                            // status code such as 1000, whereas Autobahn reports its own codes
                            // such as ConnectionHandler.CLOSE_NORMAL.
                            handler.onClose(code, reason);
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                }
            };
        } catch (URISyntaxException e) {
            throw new WebSocketException(e.getMessage());
        }
        client.connect();
    }

    public void disconnect() {
        if (client != null)
            client.close();
    }

    public void sendTextMessage(String payload) {
        client.send(payload);
    }
}
