/*
 * Feeds samples straight into WebSocketDataSchedule through pushDelayData and pushCurrencyRate,
 * bypassing the collectors, then saves and inspects vcoin_pair_price. The USD-CNY rate turns a
 * sample's USD price into cny_price when the sample carries none. Samples are keyed by their
 * trade-basic pair, so a later push for a pair replaces the earlier one and saving updates the
 * existing row.
 */
package com.chen.task.schedule;

import com.chen.task.LocalFeeds;
import com.chen.task.ws_collect.bean.CurrencyRate;
import com.chen.task.ws_collect.bean.DelayData;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatNoException;

class WebSocketDataScheduleTests extends LocalFeeds {

    private void push(String trade, String basic, String price, String cnyPrice) {
        DelayData delayData = new DelayData();
        delayData.setTrade_vcoin_code(trade);
        delayData.setBasic_vcoin_code(basic);
        delayData.setFrom("test");
        delayData.setPrice(new BigDecimal(price));
        delayData.setCny_price(cnyPrice == null ? null : new BigDecimal(cnyPrice));
        webSocketDataSchedule.pushDelayData(trade + "-" + basic, delayData);
    }

    private void pushRate(String rate) {
        CurrencyRate currencyRate = new CurrencyRate();
        currencyRate.setPrice(new BigDecimal(rate));
        webSocketDataSchedule.pushCurrencyRate("USD-CNY", currencyRate);
    }

    @Test
    void savesTheLatestSampleOfEachPairWithItsCnyPriceAndUpdatesItInPlace() {
        // With rate 7, AAA at 2.5 gives cny_price 17.5 and BBB at 10 gives 70; AAA's usd_price
        // equals its price because its basic code is USD.
        pushRate("7");
        push("AAA", "USD", "2.5", null);
        push("BBB", "USD", "10", null);
        Map<String, Object> aaa = awaitRow("AAA", "USD", "test", "2.5");
        Map<String, Object> bbb = awaitRow("BBB", "USD", "test", "10");
        assertThat((BigDecimal) aaa.get("usd_price")).isEqualByComparingTo("2.5");
        assertThat((BigDecimal) aaa.get("cny_price")).isEqualByComparingTo("17.5");
        assertThat((BigDecimal) bbb.get("cny_price")).isEqualByComparingTo("70");

        // The second push replaces the first before any save, so the row keeps its id and takes
        // price 4 and cny_price 4 × 7 = 28.
        push("AAA", "USD", "3", null);
        push("AAA", "USD", "4", null);
        Map<String, Object> updated = awaitRow("AAA", "USD", "test", "4");
        assertThat(updated.get("id")).isEqualTo(aaa.get("id"));
        assertThat((BigDecimal) updated.get("cny_price")).isEqualByComparingTo("28");
    }

    @Test
    void aSampleWithItsOwnCnyPriceKeepsIt() {
        pushRate("7");
        // The sample's own cny_price of 6.9 wins over the 1 × 7 = 7 the rate would give.
        push("CCC", "USD", "1", "6.9");
        assertThat((BigDecimal) awaitRow("CCC", "USD", "test", "1").get("cny_price")).isEqualByComparingTo("6.9");
    }

    @Test
    void savingWithNothingPushedWritesNothing() {
        // Save must not throw, and the freshly emptied table must stay empty.
        assertThatNoException().isThrownBy(this::save);
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM vcoin_pair_price", Integer.class)).isZero();
    }
}
