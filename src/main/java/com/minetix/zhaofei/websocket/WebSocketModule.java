/*
 * Exposes a WebSocket client to page script through open, send, close and addEventListener calls,
 * and reports results and connection events back as JSON callbacks. A feature flag read in the
 * constructor decides where the connection lives. In global mode, every method reads and writes
 * the static client, connected flag and listener context on WebSocketDelegate, so one connection
 * is shared. Otherwise each module instance keeps its own client and fields, and onClean closes
 * them. Script should register a listener before open, because the connection's callbacks deliver
 * Connected, ReturnData, Closed and Error events only to the stored listener context.
 */
package com.minetix.zhaofei.websocket;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.DefaultExtension;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketModule extends UZModule{

    /**
     * Module name used as the section when reading the isGlobal feature value.
     */
    private String modulename = "webSocket";
    /**
     * Chooses whether each method acts on WebSocketDelegate's static state or on this instance's
     * fields; it is true unless the constructor finds a non-matching feature value.
     */
    private Boolean mIsGlobal = true;

    /**
     * 本地是否连接成功
     *
     * 为了兼容全局配置
     */
    private boolean isConnected;

    /**
     * WebSocket实例
     *
     * 为了兼容全局配置
     */
    private WebSocketClient webSocketClient;

    /**
     * moduleContext实例
     *
     * 为了兼容全局配置
     */
    private UZModuleContext moduleListenerContext;

    public WebSocketModule(UZWebView webView) {
        super(webView);
        try {
            String isGlobal = getFeatureValue(modulename,"isGlobal");
            // The check is a suffix test against "true", so a value of "true" selects global mode.
            // A null value makes endsWith throw, and the catch then also selects global mode.
            if("true".endsWith(isGlobal)){
                mIsGlobal = true;
            }else{
                mIsGlobal = false;
            }
        }catch (Exception e){
            //默认使用单例模式
            mIsGlobal = true;
        }
    }

    /**
     * 监听连接事件（连接、收到数据、关闭、错误）
     * @param moduleContext moduleContext
     */
    public void jsmethod_addEventListener(UZModuleContext moduleContext){

        if(mIsGlobal){
            // Each call replaces the earlier listener, so only the most recently registered
            // context receives events.
            WebSocketDelegate.moduleListenerContext = moduleContext;
        }else{
            moduleListenerContext = moduleContext;
        }



    }

    /**
     * 连接WebSocket
     *
     * @param moduleContext moduleContext
     *
     */
    public void jsmethod_open(UZModuleContext moduleContext){

        String url = moduleContext.optString("url");
        JSONObject headers = moduleContext.optJSONObject("headers");
        JSONArray protocols = moduleContext.optJSONArray("protocols");

        // Error codes used here: 1 means url is missing, 2 means a connection already exists or is
        // still opening or closing, and -1 means the URI could not be parsed.
        if(TextUtils.isEmpty(url)){
            errorPulbic(moduleContext,1,"url不能为空");
            return;
        }
        // Header values are read with optString, so a non-string value is sent as its text. For
        // example, {"X-Token":123} becomes the header value "123".
        Map<String,String> httpHeaders = new HashMap<String,String>();
        if(headers != null){
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = headers.optString(key, "");
                httpHeaders.put(key,value);
            }
        }
        if(mIsGlobal){
            // A connection counts as existing if it is flagged connected or a client reference is
            // still held. The per-page onClose clears the reference, but onError clears only the
            // flag, so open keeps returning code 2 until the client is closed.
            if(WebSocketDelegate.isConnected || WebSocketDelegate.webSocketClient != null){
                errorPulbic(moduleContext,2,"已经存在连接，请先断开链接");
                return;
            }
            try{
                WebSocketDelegate.open(url,httpHeaders,protocols);
            }catch (URISyntaxException e){
                e.printStackTrace();
                errorPulbic(moduleContext,-1,e.getMessage());
                return;
            }
        }else{
            if(isConnected || webSocketClient != null){
                errorPulbic(moduleContext,2,"已经存在连接，请先断开链接");
                return;
            }
            try{

                // Subprotocols requested by script are turned into the handshake draft; an empty
                // or absent list gives a plain RFC 6455 draft.
                Draft draft = draft(protocols);

                // The callbacks read moduleListenerContext when each event fires, not when open
                // runs. A listener added after open still gets later events, and with no listener
                // the helpers drop the event because they skip a null context.
                webSocketClient = new WebSocketClient(new URI(url), draft, httpHeaders) {
                    @Override
                    public void onOpen(ServerHandshake serverHandshake) {
                        isConnected = true;
                        successPublic(moduleListenerContext,"Connected");
                    }

                    @Override
                    public void onMessage(String message) {
                        successPublic(moduleListenerContext,"ReturnData","data",message);
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        isConnected =false;
                        webSocketClient = null;
                        // The reason is sent under the key "errorMesage", spelled as here; script
                        // must read that exact key.
                        successPublic(moduleListenerContext,"Closed","errorMesage",reason);
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        isConnected =false;
                        successPublic(moduleListenerContext,"Error","errorMesage",e.getMessage());
                    }
                };

                // connect() returns without waiting for the handshake, so the success sent below
                // only means the attempt started; "Connected" arrives later through the listener.
                webSocketClient.connect();

            }catch (URISyntaxException e){
                e.printStackTrace();
                errorPulbic(moduleContext,-1,e.getMessage());
                return;
            }
        }

        successPublic(moduleContext);
    }

    /**
     * The draft for the given subprotocols, shared by the per-page connection and WebSocketDelegate.
     */
    static Draft draft(JSONArray protocols){

        List<IExtension> inputExtensions = new ArrayList<IExtension>();
        List<IProtocol> inputProtocols = new ArrayList<IProtocol>();

        Draft draft = new Draft_6455();

        // Each non-empty entry adds one DefaultExtension and one Protocol. For ["chat", "", "v2"],
        // the draft gets the protocols chat and v2 with two extensions, and a list of only blank
        // entries keeps the plain draft.
        if(protocols != null && protocols.length() > 0){
            for(int i=0;i<protocols.length();i++){
                String protocol = protocols.optString(i);
                if(!TextUtils.isEmpty(protocol)){
                    inputExtensions.add(new DefaultExtension());
                    inputProtocols.add(new Protocol(protocol));
                }
            }
            if(!inputProtocols.isEmpty()){
                draft = new Draft_6455(inputExtensions,inputProtocols);
            }
        }

        return draft;
    }

    /**
     * 发送数据
     *
     *
     * @param moduleContext moduleContext
     *
     */
    public void jsmethod_send(UZModuleContext moduleContext){

        // Error code 1 means open was never called or the client was cleared, and code 2 means a
        // client exists but onOpen has not set the connected flag.
        if(mIsGlobal){
            if(WebSocketDelegate.webSocketClient == null){
                errorPulbic(moduleContext,1,"请先调用open接口");
                return;
            }
            if(!WebSocketDelegate.isConnected){
                errorPulbic(moduleContext,2,"连接未成功");
                return;
            }
            // A missing data value is sent as a single space. Anything else is sent as its
            // toString text, so a JSON object goes out as its JSON string.
            Object data = moduleContext.optObject("data");
            if(data == null){
                WebSocketDelegate.webSocketClient.send(" ");
            }else{
                WebSocketDelegate.webSocketClient.send(data.toString());
            }
        }else{
            if(webSocketClient == null){
                errorPulbic(moduleContext,1,"请先调用open接口");
                return;
            }
            if(!isConnected){
                errorPulbic(moduleContext,2,"连接未成功");
                return;
            }
            Object data = moduleContext.optObject("data");
            if(data == null){
                webSocketClient.send(" ");
            }else{
                webSocketClient.send(data.toString());
            }
        }

        successPublic(moduleContext);
    }


    /**
     * 关闭连接
     *
     *
     * @param moduleContext moduleContext
     *
     */
    public void jsmethod_close(UZModuleContext moduleContext){

        if(mIsGlobal){
            if(WebSocketDelegate.webSocketClient == null){
                errorPulbic(moduleContext,1,"请先调用open接口");
                return;
            }
            // The client reference is not cleared here; in per-page mode onClose nulls it. Until
            // that callback runs, open still reports code 2.
            WebSocketDelegate.isConnected = false;
            WebSocketDelegate.webSocketClient.close();
        }else{
            if(webSocketClient == null){
                errorPulbic(moduleContext,1,"请先调用open接口");
                return;
            }
            webSocketClient.close();
            isConnected =false;
        }

        successPublic(moduleContext);
    }


    /**
     * 在onClean生命周期进行中断等资源的清理
     */
    @Override
    protected void onClean() {
        super.onClean();
        // Only per-page connections are closed on cleanup; a global connection lives in static
        // state and outlives this page.
        if(!mIsGlobal){
            if(webSocketClient != null){
                webSocketClient.close();
            }
            webSocketClient =null;
            moduleListenerContext = null;
        }
    }

    public void successPublic(UZModuleContext moduleContext){
        // Replies with {"status":true}.
        successPublic(moduleContext,true);
    }

    public void successPublic(UZModuleContext moduleContext,boolean status){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext != null){
            moduleContext.success(ret,false);
        }
    }

    public void successPublic(UZModuleContext moduleContext,String key1,Object value1){
        // The two trailing nulls are skipped by the empty-key checks, so this gives
        // {"status":true, key1:value1}.
        successPublic(moduleContext,key1,value1,null,null);
    }

    public void successPublic(UZModuleContext moduleContext,String key1,Object value1,String key2,Object value2){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            // A null or empty key is left out instead of being written. If put throws, for example
            // on a non-finite number, the reply keeps only what was added before the failure.
            if(!TextUtils.isEmpty(key1)){
                ret.put(key1,value1);
            }
            if(!TextUtils.isEmpty(key2)){
                ret.put(key2,value2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext != null){
            moduleContext.success(ret,false);
        }
    }

    public void successPublic(UZModuleContext moduleContext,String evenType){
        // The four-argument call resolves to the event overload below, so
        // successPublic(ctx,"Connected") gives {"status":true,"evenType":"Connected"}.
        successPublic(moduleContext,evenType,null,null);
    }

    /**
     * Builds event payloads such as {"status":true,"evenType":"ReturnData","data":message} for the
     * connection callbacks; the key is written as "evenType".
     */
    public void successPublic(UZModuleContext moduleContext,String evenType,String key1,Object value1){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("evenType", evenType);
            if(!TextUtils.isEmpty(key1)){
                ret.put(key1,value1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext != null){
            moduleContext.success(ret,false);
        }
    }

    public void successPublic(UZModuleContext moduleContext,String evenType,boolean jsFlag){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("evenType", evenType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext != null){
            // This is the only success helper that passes the caller's flag instead of false.
            moduleContext.success(ret,jsFlag);
        }
    }

    public void errorPulbic(UZModuleContext moduleContext,String message){
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext != null){
            // Failure replies split into {"status":false} and an error object holding msg, and
            // they pass true where success replies pass false.
            moduleContext.error(ret,err,true);
        }
    }

    public void errorPulbic(UZModuleContext moduleContext,int errcode,String message){
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            // The code lets script tell failures apart: -1 for a bad URI, 1 for missing url or no
            // client, and 2 for an existing or unfinished connection.
            err.put("code", errcode);
            err.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext != null){
            moduleContext.error(ret,err,true);
        }
    }


    /**
     * Sets one key and logs a JSONException instead of throwing, leaving data without that key.
     */
    public void setJSONObject(JSONObject data,String key,Object value){
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
