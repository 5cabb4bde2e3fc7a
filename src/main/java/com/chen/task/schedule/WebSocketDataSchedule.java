/*
 * Buffers price samples and currency rates pushed in by collectors, and every five seconds turns
 * the buffered samples into price rows for one batch insert-or-update. The push methods and save
 * share two concurrent maps. Save drains the sample map as it reads it, so each pushed sample is
 * written once unless a newer push replaces it first.
 */
package com.chen.task.schedule;

import com.chen.task.entity.VcoinPairPrice;
import com.chen.task.service.VcoinPairPriceService;
import com.chen.task.ws_collect.bean.CurrencyRate;
import com.chen.task.ws_collect.bean.DelayData;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class WebSocketDataSchedule {

    /**
     * A push under an existing key replaces the unsaved sample, so only the newest sample per key
     * gets stored.
     */
    private Map<String, DelayData> delayDataMap = new ConcurrentHashMap<>();
    /**
     * Save reads only the entry under "USD-CNY".
     */
    private Map<String, CurrencyRate> currencyRateMap = new ConcurrentHashMap<>();
    private final VcoinPairPriceService vcoinPairPriceService;

    @Autowired
    public WebSocketDataSchedule(VcoinPairPriceService vcoinPairPriceService) {
        this.vcoinPairPriceService = vcoinPairPriceService;
    }

    public void pushDelayData(String key, DelayData delayData) {
        if (delayDataMap != null) {
            delayDataMap.put(key, delayData);
        }
    }

    public void pushCurrencyRate(String key, CurrencyRate currencyRate) {
        if (currencyRateMap != null) {
            currencyRateMap.put(key, currencyRate);
        }
    }

    @Async
    @Scheduled(fixedRate = 5000)
    void save() {
        LocalDateTime now = LocalDateTime.now();
        List<VcoinPairPrice> vcoinPairPriceList = new ArrayList<>();
        String symbolStr = "USD-CNY";
        CurrencyRate currencyRate = currencyRateMap.get(symbolStr);
        // The rate is read once per run so that every row in a batch uses the same rate. It is
        // null until some rate is pushed.
        BigDecimal rate = currencyRate != null ? currencyRate.getPrice() : null;
        delayDataMap.forEach((key, delayData) -> {
            VcoinPairPrice vcoinPairPrice = new VcoinPairPrice();
            vcoinPairPrice.setTrade_vcoin_code(delayData.getTrade_vcoin_code());
            vcoinPairPrice.setBasic_vcoin_code(delayData.getBasic_vcoin_code());
            vcoinPairPrice.setFrom(delayData.getFrom());
            vcoinPairPrice.setPrice(delayData.getPrice());
            // The sample's quoted price is taken as the USD price unchanged.
            vcoinPairPrice.setUsd_price(vcoinPairPrice.getPrice());
            vcoinPairPrice.setOpen_price(delayData.getOpen_price());
            vcoinPairPrice.setCollect_time(delayData.getCollect_time());
            vcoinPairPrice.setData_type(0);
            vcoinPairPrice.setCreated_at(now);
            BigDecimal usdPrice  = vcoinPairPrice.getUsd_price();
            BigDecimal cnyPrice = delayData.getCny_price();
            if (cnyPrice != null) {
                vcoinPairPrice.setCny_price(cnyPrice);
            } else if (rate != null) {
                vcoinPairPrice.setCny_price(usdPrice.multiply(rate));
            }
            vcoinPairPriceList.add(vcoinPairPrice);
            // Removes only the sample just read, so one pushed meanwhile waits for the next save.
            delayDataMap.remove(key, delayData);
        });
        // Skips the database call when no samples were buffered.
        if (vcoinPairPriceList.size() > 0) {
            vcoinPairPriceService.insertOrUpdateAll(vcoinPairPriceList);
        }
    }

}
