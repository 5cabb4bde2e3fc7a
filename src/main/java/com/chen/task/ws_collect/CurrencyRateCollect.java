/*
 * Polls a quote URL every five seconds for the USD to CNY rate and parses the comma-separated
 * fields inside the quoted response. It pushes the result to WebSocketDataSchedule twice under the
 * key USD-CNY: once as a DelayData priced in both currencies and once as a CurrencyRate.
 */
package com.chen.task.ws_collect;

import com.chen.task.schedule.WebSocketDataSchedule;
import com.chen.task.ws_collect.bean.CurrencyRate;
import com.chen.task.ws_collect.bean.DelayData;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CurrencyRateCollect implements Callback {
    private final OkHttpClient client = new OkHttpClient();
    private final static String SINA_URL = "https://hq.sinajs.cn/list=fx_susdcny";
    /**
     * The URL can be overridden with sina.url; SINA_URL is the default.
     */
    @Value("${sina.url:" + SINA_URL + "}")
    private String sinaUrl;
    private final WebSocketDataSchedule webSocketDataSchedule;

    @Autowired
    public CurrencyRateCollect(WebSocketDataSchedule webSocketDataSchedule) {
        this.webSocketDataSchedule = webSocketDataSchedule;
    }

    @Scheduled(fixedRate = 5000)
    public void collectRate() {
        Request request = new Request.Builder()
                .url(sinaUrl)
                .build();

        // Enqueues the call asynchronously with this object as the callback, so collectRate
        // returns at once and onResponse or onFailure runs later on an OkHttp thread.
        client.newCall(request).enqueue(this);
    }

    /**
     * A failed request is dropped; the next five-second poll simply tries again.
     */
    @Override
    public void onFailure(Call call, IOException e) {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            // A non-2xx reply is closed and reported by throwing, so nothing is pushed for that
            // poll.
            throw new IOException("Unexpected code " + response);
        } else {
            if (response.body() == null) {
                return;
            }
            String repString = response.body().string();
            // Take the comma-separated fields between the quotes of the quote line
            String[] dataArray = repString.split("=\"")[1].split("\"")[0].split(",");
            // Field indices count from zero inside the quotes: for a body
            // x="f0,f1,f2,f3,f4,f5,f6,f7,f8", price is f8 and open is f5. A body without =" or
            // with fewer than nine fields throws an index-out-of-bounds exception.
            String price = dataArray[8];
            String open = dataArray[5];

            String symbolStr = "USD-CNY";
            LocalDateTime now = LocalDateTime.now();
            DelayData delayData = new DelayData();
            delayData.setTrade_vcoin_code("USD");
            delayData.setBasic_vcoin_code("CNY");
            delayData.setFrom("k780");
            // USD is the traded code, so its price and USD price are fixed at one and the parsed
            // rate goes into the CNY price.
            delayData.setPrice(BigDecimal.ONE);
            delayData.setUsd_price(BigDecimal.ONE);
            delayData.setCny_price(new BigDecimal(price));
            delayData.setOpen_price(new BigDecimal(open));
            delayData.setCollect_time(now);
            webSocketDataSchedule.pushDelayData(symbolStr, delayData);

            CurrencyRate currencyRate = new CurrencyRate();
            currencyRate.setForeignCurrency("USD");
            currencyRate.setLocalCurrency("CNY");
            currencyRate.setPrice(new BigDecimal(price));
            currencyRate.setCollect_time(now);

            webSocketDataSchedule.pushCurrencyRate(symbolStr, currencyRate);

        }
    }
}
