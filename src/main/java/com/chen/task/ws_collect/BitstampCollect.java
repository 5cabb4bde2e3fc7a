/*
 * Collects Bitstamp live trades over a WebSocket. The scheduled subscribeAgain opens the first
 * connection, and onOpen subscribes one live_trades channel per configured symbol. Each trade
 * message whose channel matches a symbol becomes a DelayData pushed to WebSocketDataSchedule. A
 * close reconnects at once and a failure reconnects after a pause, both through restart, which
 * closes the previous socket and stores the new one.
 */
package com.chen.task.ws_collect;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.chen.task.ws_collect.bean.DelayData;
import com.chen.task.ws_collect.setting.BitstampJson;
import com.chen.task.ws_collect.setting.Symbol;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("${bitstamp.enabled:false}")
public class BitstampCollect extends BaseCollect {
    private static final Logger log = LoggerFactory.getLogger(BitstampCollect.class);
    private String ws_url;
    private List<Symbol> symbols;
    /**
     * Current socket; it is null until the first restart, and subscribeAgain checks that to decide
     * whether to connect.
     */
    private WebSocket webSocketClient;

    @Autowired
    public BitstampCollect(BitstampJson bitstampJson) {
        this.ws_url = bitstampJson.getWs_url();
        this.symbols = bitstampJson.getData();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        System.out.println("Bitstamp open connection");
        // Stores the socket OkHttp reports as open, so subscribe sends on the live connection.
        webSocketClient = webSocket;
        subscribe();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        log.info(text);
        Map<String, String> jsonMap = JSONObject.parseObject(text, new TypeReference<Map<String, String>>() {
        });
        LocalDateTime now = LocalDateTime.now();
        // Only trade events are used; subscription replies, other events and text that parses to
        // null all fall through.
        if (jsonMap != null && "trade".equals(jsonMap.get("event"))) {
            for (Symbol symbol : symbols) {
                String tradeVcoinCode = symbol.getTrade_vcoin_code();
                String basicVcoinCode = symbol.getBasic_vcoin_code();
                // Builds the channel name the same way subscribe does; for example, trade BTC and
                // basic USD give live_trades_btcusd.
                String symbolStr = ("live_trades_" + tradeVcoinCode + basicVcoinCode).toLowerCase();
                if (symbolStr.equals(jsonMap.get("channel"))) {
                    // The data entry is held as a string in jsonMap, so it is parsed a second time
                    // to read its fields, and its price string becomes the BigDecimal price.
                    Map<String, String> dataMap = JSONObject.parseObject(jsonMap.get("data"), new TypeReference<Map<String, String>>() {
                    });
                    DelayData delayData = new DelayData();
                    delayData.setBasic_vcoin_code(symbol.getBasic_vcoin_code());
                    delayData.setTrade_vcoin_code(symbol.getTrade_vcoin_code());
                    delayData.setFrom("bitstamp");
                    delayData.setPrice(new BigDecimal(dataMap.get("price")));
                    delayData.setCollect_time(now);
                    // The lowercased channel name is the key under which the schedule receives
                    // this sample.
                    webSocketDataSchedule.pushDelayData(symbolStr, delayData);
                    // Stops at the first symbol whose channel matches, so a repeated symbol yields
                    // only one sample.
                    break;
                }
            }
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        System.out.println("Bitstamp close connection, reason: " + reason);
        // Reconnects at once on close; a failure waits RECONNECT_DELAY first.
        restart();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        System.out.println("Bitstamp connection failed, reason: " + t.getMessage());
        waitBeforeReconnect();
        restart();
    }

    public void restart() {
        if (webSocketClient != null) {
            // Closes with the normal-closure code 1000 before the replacement socket is opened.
            webSocketClient.close(1000, "Bitstamp close");
        }
        webSocketClient = super.restart(ws_url);
    }

    private void subscribe() {
        symbols.forEach(symbol -> {
            String symbolStr = (symbol.getTrade_vcoin_code() + symbol.getBasic_vcoin_code()).toLowerCase();
            Map<String, Object> map = new HashMap<>();
            map.put("event", "bts:subscribe");
            Map<String, Object> channelMap = new HashMap<>();
            channelMap.put("channel", "live_trades_" + symbolStr);
            map.put("data", channelMap);
            webSocketClient.send(JSONObject.toJSONString(map));
        });
    }

    /**
     * Every 90 seconds this connects only if no socket has been stored yet; an existing socket is
     * left alone and subscriptions are not resent.
     */
    @Async
    @Scheduled(fixedRate = 90000)
    public void subscribeAgain() {
        if (webSocketClient == null) {
            restart();
        }
    }
}
