/*
 * Collects Coinbase ticker prices over a WebSocket. The scheduled subscribeAgain opens the first
 * connection or, once a socket exists, resends the subscription, and onOpen sends one subscribe
 * message for all configured products. Each ticker message whose product_id matches a symbol
 * becomes a DelayData pushed to WebSocketDataSchedule. Closes and failures reconnect through
 * restart, with failures pausing RECONNECT_DELAY first.
 */
package com.chen.task.ws_collect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.chen.task.ws_collect.bean.DelayData;
import com.chen.task.ws_collect.setting.CoinbaseJson;
import com.chen.task.ws_collect.setting.Symbol;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("${coinbase.enabled:false}")
public class CoinbaseCollect extends BaseCollect {
    private static final Logger log = LoggerFactory.getLogger(CoinbaseCollect.class);
    private String ws_url;
    private List<Symbol> symbols;
    private WebSocket webSocketClient;

    @Autowired
    public CoinbaseCollect(CoinbaseJson coinbaseJson) {
        this.ws_url = coinbaseJson.getWs_url();
        this.symbols = coinbaseJson.getData();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        System.out.println("Coinbase open connection");
        webSocketClient = webSocket;
        subscribe();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        log.info(text);
        Map<String, String> jsonMap = JSON.parseObject(text, new TypeReference<Map<String, String>>() {
        });
        LocalDateTime now = LocalDateTime.now();
        // Only messages of type ticker are used; other types and text that parses to null are
        // ignored.
        if (jsonMap != null && "ticker".equals(jsonMap.get("type"))) {
            Iterator<Symbol> iterator = symbols.iterator();
            String tradeVcoinCode;
            String basicVcoinCode;
            String symbolStr;
            // Walks the symbols until trade and basic codes joined with a dash equal the message's
            // product_id; for example, BTC and USD give BTC-USD. If none matches, the method
            // returns without pushing anything.
            do {
                if (!iterator.hasNext()) return;
                Symbol symbol = iterator.next();
                tradeVcoinCode = symbol.getTrade_vcoin_code();
                basicVcoinCode = symbol.getBasic_vcoin_code();
                symbolStr = tradeVcoinCode + "-" + basicVcoinCode;
            } while (!symbolStr.equals(jsonMap.get("product_id")));

            DelayData delayData = new DelayData();
            delayData.setTrade_vcoin_code(tradeVcoinCode);
            delayData.setBasic_vcoin_code(basicVcoinCode);
            delayData.setFrom("coinbase");
            // The price comes straight from the message's top-level price field; a message without
            // one throws from the BigDecimal constructor.
            delayData.setPrice(new BigDecimal(jsonMap.get("price")));
            delayData.setCollect_time(now);
            // The key is the matched product id, such as BTC-USD, with its case kept.
            webSocketDataSchedule.pushDelayData(symbolStr, delayData);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames go to WebSocketListener's default handler and are not parsed.
        super.onMessage(webSocket, bytes);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        System.out.println("Coinbase close connection, reason: " + reason);
        // Reconnects at once on close; a failure waits RECONNECT_DELAY first.
        restart();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        System.out.println("Coinbase connection failed, reason: " + t.getMessage());
        waitBeforeReconnect();
        restart();
    }

    public void restart() {
        if (webSocketClient != null) {
            webSocketClient.close(1000, "Coinbase close");
        }
        webSocketClient = super.restart(ws_url);
    }

    /**
     * Sends a single subscribe message that lists every configured product id on the ticker
     * channel, e.g. {type: subscribe, product_ids: [BTC-USD], channels: [ticker]}. An empty symbol
     * list still sends it, with no ids.
     */
    private void subscribe() {
        List<String> productIds = new ArrayList<>();
        symbols.forEach(symbol -> {
            productIds.add(symbol.getTrade_vcoin_code() + "-" + symbol.getBasic_vcoin_code());
        });
        Map<String, Object> map = new HashMap<>();
        map.put("type", "subscribe");
        map.put("product_ids", productIds);
        map.put("channels", Collections.singletonList("ticker"));

        webSocketClient.send(JSONObject.toJSONString(map));
    }

    /**
     * Every 90 seconds this connects if no socket has been stored yet; otherwise it sends the
     * subscription again on the stored socket.
     */
    @Async
    @Scheduled(fixedRate = 90000)
    public void subscribeAgain() {
        if (webSocketClient == null) {
            restart();
        } else {
            subscribe();
        }
    }
}
