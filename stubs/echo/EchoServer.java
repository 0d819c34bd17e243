/*
 * Stand-in for the WebSocket server that an app connects to: listens on 127.0.0.1, accepts the
 * subprotocols it is given (and a client that asks for none), prints each handshake's header
 * fields and echoes each text message back to its sender.
 */
package echo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

public class EchoServer extends WebSocketServer {

    private static final Timer WRITE_DEMANDS = new Timer(true);

    public EchoServer(int port, List<String> protocols) {
        super(new InetSocketAddress("127.0.0.1", port), drafts(protocols));
        setReuseAddr(true);
        // Java-WebSocket's selector can set a connection back to read-only just after a worker
        // queued an echo, which then waits unsent; asking again for a write sends it.
        WRITE_DEMANDS.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket conn : getConnections()) {
                    if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                        onWriteDemand(conn);
                    }
                }
            }
        }, 100, 100);
    }

    private static List<Draft> drafts(List<String> protocols) {
        List<IProtocol> known = new ArrayList<IProtocol>();
        for (String protocol : protocols) {
            known.add(new Protocol(protocol));
        }
        // The empty protocol accepts a client that asks for none.
        known.add(new Protocol(""));
        return Collections.<Draft>singletonList(new Draft_6455(Collections.<IExtension>emptyList(), known));
    }

    @Override
    public void onStart() {
        System.out.println("listening on " + getAddress());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("open " + conn.getRemoteSocketAddress());
        for (Iterator<String> fields = handshake.iterateHttpFields(); fields.hasNext(); ) {
            String field = fields.next();
            System.out.println("  " + field + ": " + handshake.getFieldValue(field));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("echo " + message);
        conn.send(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("close " + conn.getRemoteSocketAddress() + " " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    public static void main(String[] args) {
        List<String> protocols = new ArrayList<String>();
        Collections.addAll(protocols, args);
        new EchoServer(Integer.parseInt(protocols.remove(0)), protocols).start();
    }
}
