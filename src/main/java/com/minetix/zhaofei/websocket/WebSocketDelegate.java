/*
 * Keeps one process-wide WebSocket client in static fields and turns its callbacks into script
 * events. open builds a Java-WebSocket client whose callbacks update isConnected, clear the client
 * on close and pass each outcome to event. event wraps the type and one optional key into JSON and
 * hands it to the latest listener context. The callbacks run on the client's own thread, not the
 * caller's.
 */
package com.minetix.zhaofei.websocket;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection and listener that all pages share in global mode.
 */
public class WebSocketDelegate {

    /**
     * 是否连接成功
     */
    public static boolean isConnected;

    /**
     * 全局WebSocket实例
     */
    public static WebSocketClient webSocketClient;

    /**
     * 最近一次addEventListener的moduleContext
     */
    public static UZModuleContext moduleListenerContext;

    /**
     * 连接WebSocket. A bad URI throws before webSocketClient changes.
     */
    public static void open(String url, Map<String,String> httpHeaders, JSONArray protocols) throws URISyntaxException {

        Draft draft = WebSocketModule.draft(protocols);

        // The headers go into the opening handshake; the tests see an X-Token header sent this way
        // reach the server.
        webSocketClient = new WebSocketClient(new URI(url), draft, httpHeaders) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                isConnected = true;
                event("Connected",null,null);
            }

            @Override
            public void onMessage(String message) {
                event("ReturnData","data",message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                isConnected =false;
                // Clearing the reference makes a later send report code 1 (no connection), unlike
                // onError, which leaves it set.
                webSocketClient = null;
                // After a local close with no reason, the reason is empty, so scripts get
                // "errorMesage":"".
                event("Closed","errorMesage",reason);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // The client stays set, so a later send reports code 2 (not connected).
                isConnected =false;
                // If the message is null, org.json's put removes the key, so the event has no
                // errorMesage field.
                event("Error","errorMesage",e.getMessage());
            }
        };

        // The result arrives later as a Connected or Error event on the listener.
        webSocketClient.connect();
    }

    /**
     * Sends an event to the listener of this moment, if there is one.
     */
    private static void event(String evenType,String key1,Object value1){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("evenType", evenType);
            // isEmpty is true for null or "", so Connected carries only status and evenType.
            if(!TextUtils.isEmpty(key1)){
                ret.put(key1,value1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no listener the event is dropped; a listener added later never hears it.
        if(moduleListenerContext != null){
            // Passing false keeps the callback alive, so one listener hears every later event.
            moduleListenerContext.success(ret,false);
        }
    }
}
