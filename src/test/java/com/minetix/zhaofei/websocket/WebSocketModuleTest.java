/*
 * Drives the module through the stub engine against an in-process echo server and compares
 * callback payloads as strings. Each test sets webSocket.isGlobal, or leaves it unset and expects
 * one connection shared by pages. A listener's events go to one queue, and the server's starts,
 * handshake tokens and closes go to another. next waits at most five seconds per item, so a
 * missing event fails as a null mismatch instead of hanging. After each test the property is
 * cleared and the server stopped.
 */
package com.minetix.zhaofei.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.uzmodule.EngineRunner;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import echo.EchoServer;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebSocketModuleTest {

    /**
     * The immediate callback of a call that succeeded, with no err appended.
     */
    private static final String OK = "{\"status\":true}";

    /** What the echo server saw: started, each handshake's X-Token header, and closes. */
    private final BlockingQueue<String> server = new LinkedBlockingQueue<String>();
    /** The events that the listener of addEventListener hears. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private EchoServer echo;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; "chat" is the only named subprotocol the server
        // accepts.
        echo = new EchoServer(0, Collections.singletonList("chat")) {
            @Override
            public void onStart() {
                server.add("started");
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // getFieldValue gives "" for an absent field, so a handshake without the header
                // records "open " with a trailing space.
                server.add("open " + handshake.getFieldValue("X-Token"));
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                server.add("close");
            }
        };
        echo.start();
        // Waiting for onStart means the socket is bound, so getPort returns the real port rather
        // than 0.
        assertEquals("started", next(server));
        url = "ws://127.0.0.1:" + echo.getPort();
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so the next test starts from the unset (shared) mode.
        System.clearProperty("webSocket.isGlobal");
        echo.stop(1000);
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        // Returns null on timeout instead of throwing.
        return queue.poll(5, TimeUnit.SECONDS);
    }

    /** Makes one script call and returns what its callback was given. */
    private static String call(Consumer<UZModuleContext> method, String args) throws Exception {
        StringBuilder out = new StringBuilder();
        method.accept(new UZModuleContext(new JSONObject(args),
                (ret, err) -> out.append(ret).append(err == null ? "" : " " + err)));
        return out.toString();
    }

    private WebSocketModule listen() throws Exception {
        WebSocketModule module = (WebSocketModule) EngineRunner.newModule();
        // The listener context's callback is never deleted, since events arrive through success
        // with delete false.
        module.jsmethod_addEventListener(new UZModuleContext(new JSONObject(),
                (ret, err) -> events.add(ret.toString())));
        return module;
    }

    private static String event(String evenType, String data) {
        return "{\"status\":true,\"evenType\":\"" + evenType + "\"" + (data == null ? "" : ",\"data\":\"" + data + "\"") + "}";
    }

    @Test
    public void perPageConnectionEchoesAndClosesWithItsPage() throws Exception {
        System.setProperty("webSocket.isGlobal", "false");
        WebSocketModule module = listen();
        // open answers OK at once; the Connected event comes later, on the listener.
        assertEquals(OK, call(module::jsmethod_open, "{\"url\":\"" + url + "\"}"));
        assertEquals(event("Connected", null), next(events));
        assertEquals("open ", next(server));
        assertEquals(OK, call(module::jsmethod_send, "{\"data\":\"hello\"}"));
        assertEquals(event("ReturnData", "hello"), next(events));

        // Closing the page also closes its connection, and a module on the next page finds none
        // (code 1).
        module.onClean();
        assertEquals("close", next(server));
        WebSocketModule next = (WebSocketModule) EngineRunner.newModule();
        assertTrue(call(next::jsmethod_send, "{\"data\":\"hello\"}").contains("\"code\":1"));
    }

    @Test
    public void perPageErrors() throws Exception {
        System.setProperty("webSocket.isGlobal", "false");
        WebSocketModule module = listen();
        // With no connection, send and close report code 1, and so does open without a url.
        assertTrue(call(module::jsmethod_send, "{}").contains("\"code\":1"));
        assertTrue(call(module::jsmethod_close, "{}").contains("\"code\":1"));
        assertTrue(call(module::jsmethod_open, "{}").contains("\"code\":1"));
        // The space makes the URI invalid, which is reported as code -1.
        assertTrue(call(module::jsmethod_open, "{\"url\":\"ws://127.0.0.1/a b\"}").contains("\"code\":-1"));
        assertEquals(OK, call(module::jsmethod_open, "{\"url\":\"" + url + "\"}"));
        // A second open is refused with code 2 even before Connected arrives, and again after it.
        assertTrue(call(module::jsmethod_open, "{\"url\":\"" + url + "\"}").contains("\"code\":2"));
        assertEquals(event("Connected", null), next(events));
        assertTrue(call(module::jsmethod_open, "{\"url\":\"" + url + "\"}").contains("\"code\":2"));
        module.onClean();
    }

    @Test
    public void onlyEmptyProtocolsKeepThePlainDraft() throws Exception {
        System.setProperty("webSocket.isGlobal", "false");
        WebSocketModule module = listen();
        // A protocols list holding only "" still connects and echoes.
        assertEquals(OK, call(module::jsmethod_open, "{\"url\":\"" + url + "\",\"protocols\":[\"\"]}"));
        assertEquals(event("Connected", null), next(events));
        call(module::jsmethod_send, "{\"data\":\"hello\"}");
        assertEquals(event("ReturnData", "hello"), next(events));
        module.onClean();
    }

    @Test
    public void globalConnectionIsSharedByPages() throws Exception {
        WebSocketModule module = listen();
        // The token header and the "chat" subprotocol both reach the server, which records "open
        // abc".
        assertEquals(OK, call(module::jsmethod_open,
                "{\"url\":\"" + url + "\",\"headers\":{\"X-Token\":\"abc\"},\"protocols\":[\"chat\"]}"));
        assertTrue(call(module::jsmethod_open, "{\"url\":\"" + url + "\"}").contains("\"code\":2"));
        assertEquals(event("Connected", null), next(events));
        assertEquals("open abc", next(server));
        assertTrue(call(module::jsmethod_open, "{\"url\":\"" + url + "\"}").contains("\"code\":2"));
        assertEquals(OK, call(module::jsmethod_send, "{\"data\":\"hello\"}"));
        assertEquals(event("ReturnData", "hello"), next(events));
        // A send with no data still goes out, and its echo comes back as a single space.
        call(module::jsmethod_send, "{}");
        assertEquals(event("ReturnData", " "), next(events));

        // In global mode, closing the page leaves the connection open. The first page's listener
        // still hears the next page's echo.
        module.onClean();
        WebSocketModule next = (WebSocketModule) EngineRunner.newModule();
        call(next::jsmethod_send, "{\"data\":\"again\"}");
        assertEquals(event("ReturnData", "again"), next(events));
        assertEquals(OK, call(next::jsmethod_close, "{}"));
        // After close, the Closed event arrives with an empty reason, and send then reports code 1
        // because the client was cleared.
        assertEquals("{\"status\":true,\"evenType\":\"Closed\",\"errorMesage\":\"\"}", next(events));
        assertTrue(call(next::jsmethod_send, "{\"data\":\"hello\"}").contains("\"code\":1"));
    }
}
