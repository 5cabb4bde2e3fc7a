/*
 * Shared base for exchange WebSocket collectors. It opens OkHttp WebSocket connections with itself
 * as the listener, going through the injected SocketProxy when enabled. It also offers helpers to
 * send ping and pong JSON frames, pause before reconnecting and expand compressed payloads to
 * text. Subclasses call restart with their URL, receive OkHttp callbacks in their overridden
 * listener methods and push parsed data to the injected WebSocketDataSchedule.
 */
package com.chen.task.ws_collect;

import com.alibaba.fastjson.JSONObject;
import com.chen.task.schedule.WebSocketDataSchedule;
import com.chen.task.ws_collect.setting.SocketProxyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BaseCollect extends WebSocketListener implements Cloneable{

    /**
     * How long a collector waits after a failed connection before it connects again.
     */
    static final long RECONNECT_DELAY = 5000;

    @Autowired
    private SocketProxy socketProxy;
    @Autowired
    private SocketProxyProperties proxyProperties;
    @Autowired
    protected WebSocketDataSchedule webSocketDataSchedule;

    /**
     * Builds a new OkHttpClient on every call, adding the proxy only when the proxy setting is
     * enabled. It starts an asynchronous connect whose events arrive on this listener, so the
     * overriding subclass methods run.
     */
    WebSocket restart(String wsUrl) {
        OkHttpClient client;
        if (proxyProperties.getEnabled()) {
            client = new OkHttpClient.Builder()
                    .proxy(socketProxy).build();
        } else {
            client = new OkHttpClient.Builder().build();
        }
        Request request = new Request.Builder().url(wsUrl).build();
        return client.newWebSocket(request, this);
    }

    /**
     * Called before a reconnect after a failure, so an unreachable or refusing endpoint is tried
     * once every RECONNECT_DELAY ms and not in a tight loop.
     */
    void waitBeforeReconnect() {
        try {
            Thread.sleep(RECONNECT_DELAY);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the reconnect
            // then goes ahead without the full wait.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Answers a server ping by echoing its timestamp as {"pong": timestamp}.
     */
    void pong(WebSocket webSocket, String timestamp) {
        Map<String, Object> map = new HashMap<>();
        map.put("pong", timestamp);
        webSocket.send(JSONObject.toJSONString(map));
    }

    void ping(WebSocket webSocket) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", "ping");
        webSocket.send(JSONObject.toJSONString(map));
    }

    /**
     * Builds the given commons-compress stream type through its public InputStream constructor and
     * reads it to the end in 1024-byte chunks. It returns the bytes decoded with the platform
     * default charset. A class without that constructor fails with NoSuchMethodException.
     */
    static String decompress(byte[] data, Class<? extends CompressorInputStream> inputStreamClass) throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        Constructor<? extends CompressorInputStream> constructor = inputStreamClass.getConstructor(InputStream.class);
        CompressorInputStream cin = constructor.newInstance(in);
        final byte[] buffer = new byte[1024];
        int n = 0;
        while (-1 != (n = cin.read(buffer, 0, buffer.length))) {
            out.write(buffer, 0, n);
        }
        cin.close();
        out.flush();
        out.close();
        in.close();
        return out.toString();
    }


}
