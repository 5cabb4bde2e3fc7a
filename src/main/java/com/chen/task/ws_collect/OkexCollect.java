/*
 * Collects spot ticker prices from a deflate64-compressed websocket feed and pushes them as
 * DelayData records. onOpen stores the socket and sends one subscribe message per configured
 * symbol. Binary frames are decompressed and handed to the text handler, which keeps only
 * "spot/ticker" messages, reads the first data entry and matches its instrument_id to a symbol.
 * Close restarts at once, failure restarts after the inherited wait, and a 25-second task either
 * restarts a missing socket or pings and resubscribes every symbol.
 */
package com.chen.task.ws_collect;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.chen.task.ws_collect.bean.DelayData;
import com.chen.task.ws_collect.setting.OkexJson;
import com.chen.task.ws_collect.setting.Symbol;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when okex.enabled evaluates to true; it defaults to false.
 */
@ConditionalOnExpression("${okex.enabled:false}")
@Component
public class OkexCollect extends BaseCollect
{
    private static final Logger log = LoggerFactory.getLogger(OkexCollect.class);

    @Autowired
    public OkexCollect(OkexJson okexJson) {
        this.ws_url = okexJson.getWs_url();
        this.symbols = okexJson.getData();
    }

    private String ws_url;
    private List<Symbol> symbols;

    /**
     * This is shared by the callbacks, restart, subscribe and the scheduled task, and stays null
     * until onOpen or restart sets it.
     */
    private WebSocket webSocketClient;

    public void onOpen(final WebSocket webSocket, final Response response) {
        System.out.println("Okex open connection");
        this.webSocketClient = webSocket;
        this.subscribe();
    }

    public void onMessage(final WebSocket webSocket, final String text) {
        //打印接收的消息
        log.info(text);
        Map<String, Object> jsonMap = JSONObject.parseObject(
                text, new TypeReference<Map<String, Object>>() {
                });
        LocalDateTime now = LocalDateTime.now();

        // Other messages, such as subscription replies, are ignored.
        if (!ObjectUtils.isEmpty(jsonMap.get("table")) && "spot/ticker".equals(jsonMap.get("table"))) {
            // The data array is turned back into JSON text and parsed again as a list of maps.
            List<Map<String, Object>> dataList = JSONObject.parseObject(
                    jsonMap.get("data").toString(), new TypeReference<List<Map<String, Object>>>() {
                    });

            // Only the first entry is used; an empty list pushes nothing.
            if(dataList.size() > 0) {
                Map<String, Object> dataMap = dataList.get(0);
                String instrumentId = (String)dataMap.get("instrument_id");
                for (Symbol symbol : symbols)
                {
                    // Codes keep their case and are joined by a dash, as in "BTC-USDT", so
                    // matching is case-sensitive.
                    String symbolStr = symbol.getTrade_vcoin_code() + "-" + symbol.getBasic_vcoin_code();
                    if (symbolStr.equals(instrumentId))
                    {
                        DelayData delayData = new DelayData();
                        delayData.setTrade_vcoin_code(symbol.getTrade_vcoin_code());
                        delayData.setBasic_vcoin_code(symbol.getBasic_vcoin_code());
                        delayData.setFrom("okex");

                        // The casts expect "last" and "open_24h" to arrive as strings; a missing
                        // value makes the constructor throw, which the binary handler catches and
                        // prints.
                        delayData.setPrice(new BigDecimal((String)dataMap.get("last")));
                        delayData.setUsd_price(delayData.getPrice());
                        delayData.setOpen_price(new BigDecimal((String)dataMap.get("open_24h")));
                        delayData.setCollect_time(now);

                        // The key is the dash form of the pair, unlike the lowercase joined key
                        // used for the other feed.
                        webSocketDataSchedule.pushDelayData(symbolStr, delayData);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onMessage(final WebSocket webSocket, final ByteString bytes) {
        try {
            // Any decompression or parsing exception is printed and that frame is dropped.
            this.onMessage(webSocket, this.decompress(bytes.toByteArray(), Deflate64CompressorInputStream.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This only logs; the reconnect happens in onClosed.
     */
    public void onClosing(final WebSocket webSocket, final int code, final String reason) {
        System.out.println("Okex closing connection, reason: " + reason);
    }

    public void onClosed(final WebSocket webSocket, final int code, final String reason) {
        System.out.println("Okex close connection, reason: " + reason);
        this.restart();
    }

    public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
        System.out.println("Okex connection failed, reason: " + t.getMessage());
        this.waitBeforeReconnect();
        this.restart();
    }

    public void restart() {
            if (this.webSocketClient != null) {
                // The old socket is closed with the normal code 1000 before the parent's restart
                // result replaces it.
                this.webSocketClient.close(1000, "Okex close");
            }

            this.webSocketClient = super.restart(this.ws_url);
    }

    private void subscribe() {
        symbols.forEach(
            (symbol)-> {
                String symbolStr = symbol.getTrade_vcoin_code() + "-"+ symbol.getBasic_vcoin_code();
                Map<String, Object> map = new HashMap<>();
                map.put("op", "subscribe");
                // args is a single string, as in {"op":"subscribe","args":"spot/ticker:BTC-USDT"}.
                map.put("args", "spot/ticker:" + symbolStr);

                webSocketClient.send(JSONObject.toJSONString(map));
            }
        );
    }

    /**
     * 每25秒发送心跳
     */
    @Async
    @Scheduled(fixedRate = 25000)
    public void subscribeAgain() {
        // With no socket this reconnects; otherwise it sends the inherited ping and then every
        // subscription again on each run.
        if (this.webSocketClient == null) {
            this.restart();
        } else {
            System.out.println("ping begin");
            this.ping(this.webSocketClient);
            subscribe();
        }
    }
}
