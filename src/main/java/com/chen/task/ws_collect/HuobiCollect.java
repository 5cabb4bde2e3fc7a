/*
 * Collects one-minute kline prices from a gzip-compressed websocket feed and pushes them as
 * DelayData records. onOpen stores the socket and subscribes once per configured symbol. Binary
 * frames are decompressed and handed to the text handler, which matches the "ch" channel back to a
 * symbol and builds a record from the tick's close and open. Messages without a market channel but
 * with "ping" are answered with pong on the stored socket. Close restarts at once, failure
 * restarts after the inherited wait, and a 30-second task restarts only while no socket is held.
 */
package com.chen.task.ws_collect;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.chen.task.ws_collect.bean.DelayData;
import com.chen.task.ws_collect.setting.HuobiJson;
import com.chen.task.ws_collect.setting.Symbol;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when huobi.enabled evaluates to true; it defaults to false.
 */
@Component
@ConditionalOnExpression("${huobi.enabled:false}")
public class HuobiCollect extends BaseCollect
{
    private static final Logger log = LogManager.getLogger(HuobiCollect.class);
    private String ws_url;
    private List<Symbol> symbols;

    /**
     * This is shared by the callbacks, restart and subscribe. It stays null until restart or
     * onOpen sets it.
     */
    private WebSocket webSocketClient;

    @Autowired
    public HuobiCollect(HuobiJson huobiJson) {
        this.ws_url = huobiJson.getWs_url();
        this.symbols = huobiJson.getData();
    }

    public void onOpen(final WebSocket webSocket, final Response response) {
        System.out.println("Huobi open connection");
        // This must be set before subscribe, because subscribe sends through this field and not
        // through the parameter.
        webSocketClient = webSocket;
        subscribe();
    }

    public void onMessage(final WebSocket webSocket, final String text) {
        log.info(text);
        //格式化解析string
        Map<String, String> jsonMap = JSONObject.parseObject(
                text, new TypeReference<Map<String, String>>() {
                });
        LocalDateTime now = LocalDateTime.now();

        // A null parse gives empty strings for both, so neither branch acts.
        String ch = jsonMap != null ? jsonMap.get("ch") : "";
        String pingTimestamp = jsonMap != null ? jsonMap.get("ping") : "";

        // indexOf == 0 means the channel starts with "market.", as in "market.btcusdt.kline.1min".
        if (!StringUtils.isEmpty(ch) && ch.indexOf("market.") == 0)
        {
            for (Symbol symbol : symbols)
            {
                String tradeVcoinCode = symbol.getTrade_vcoin_code().toLowerCase();
                String basicVcoinCode = symbol.getBasic_vcoin_code().toLowerCase();
                // For trade BTC and basic USDT this gives "btcusdt" and hopeCh
                // "market.btcusdt.kline.1min", the same string subscribe sends.
                String symbolStr = tradeVcoinCode + basicVcoinCode;
                String hopeCh = "market." + symbolStr + ".kline.1min";
                if (hopeCh.equals(ch))
                {
                    // The nested tick object is read as a string and parsed again into a map of
                    // strings.
                    Map<String, String> tickMap = JSONObject.parseObject(jsonMap.get("tick"), new TypeReference<Map<String, String>>(){});
                    DelayData delayData = new DelayData();
                    delayData.setTrade_vcoin_code(symbol.getTrade_vcoin_code());
                    delayData.setBasic_vcoin_code(symbol.getBasic_vcoin_code());
                    delayData.setFrom("huobi");
                    // Without a tick, the record is still pushed, carrying only the codes and the
                    // source.
                    if (tickMap != null)
                    {
                        // A missing "close" or "open" makes the BigDecimal constructor throw; the
                        // binary handler catches and prints it.
                        delayData.setPrice(new BigDecimal(tickMap.get("close")));
                        // usd_price is copied from price without conversion.
                        delayData.setUsd_price(delayData.getPrice());
                        delayData.setOpen_price(new BigDecimal(tickMap.get("open")));
                        delayData.setCollect_time(now);
                    }

                    // The key is the lowercase joined pair, for example "btcusdt".
                    webSocketDataSchedule.pushDelayData(symbolStr, delayData);
                    // Only the first symbol whose channel matches is used.
                    break;
                }
            }
        }
        else
        {
            if (!StringUtils.isEmpty(pingTimestamp)) {  //说明是心跳 返回pong
                pong(webSocketClient, pingTimestamp);
            }
        }
    }

    @Override
    public void onMessage(final WebSocket webSocket, final ByteString bytes) {
        try {
            // Any decompression or parsing exception is printed and that frame is dropped.
            onMessage(webSocket, decompress(bytes.toByteArray(), GzipCompressorInputStream.class));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void onClosed(final WebSocket webSocket, final int code, final String reason) {
        System.out.println("Huobi close connection, reason: " + reason);
        restart();
    }

    public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
        System.out.println("Huobi connection failed, reason: " + t.getMessage());
        // Failure waits before reconnecting, while onClosed restarts immediately.
        waitBeforeReconnect();
        restart();
    }

    public void restart() {
            if (this.webSocketClient != null) {
                // The old socket is closed with the normal code 1000 before the parent's restart
                // result replaces it.
                this.webSocketClient.close(1000, "Huobi close");
            }

            this.webSocketClient = super.restart(this.ws_url);
    }

    @Async
    @Scheduled(fixedRate = 30000L)
    public void subscribeAgain() {
        // While a socket is held, this task does nothing and does not resubscribe.
        if (this.webSocketClient == null) {
            this.restart();
        }
    }

    private void subscribe() {
        symbols.forEach(
                (symbol) -> {
                    String tradeVcoinCode = symbol.getTrade_vcoin_code().toLowerCase();
                    String basicVcoinCode = symbol.getBasic_vcoin_code().toLowerCase();
                    String symbolStr = tradeVcoinCode + basicVcoinCode;
                    Map<String, Object> map = new HashMap<>();
                    // Each message carries a "sub" channel and the pair as "id", for example sub
                    // "market.btcusdt.kline.1min" and id "btcusdt".
                    map.put("sub", "market." + symbolStr + ".kline.1min");
                    map.put("id", symbolStr);

                    webSocketClient.send(JSONObject.toJSONString(map));
                }
        );
    }
}
