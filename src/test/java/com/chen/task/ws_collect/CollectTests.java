/*
 * Drives each exchange collector through its local feed. A test waits for the subscribe messages
 * the collector sends on connect, pushes a market message in that feed's encoding (gzip for HUOBI,
 * raw deflate for OKEX, plain text otherwise), then saves and checks the stored row. Further tests
 * cover the ping answer, reconnecting after an unparsable message, pausing between connects to a
 * refusing endpoint, the Sina poll and its rate, and the socket proxy.
 */
package com.chen.task.ws_collect;

import com.chen.task.LocalFeeds;
import com.chen.task.ws_collect.setting.SocketProxyProperties;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;

import okio.ByteString;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

class CollectTests extends LocalFeeds {

    @Autowired
    private CurrencyRateCollect currencyRateCollect;
    @Autowired
    private BaseCollect baseCollect;
    @Autowired
    private SocketProxyProperties socketProxyProperties;

    /**
     * Closing the gzip stream in try-with-resources writes the trailer before the bytes are read;
     * the result goes out as a binary frame.
     */
    private static ByteString gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(UTF_8));
        }
        return ByteString.of(out.toByteArray());
    }

    private static ByteString rawDeflate(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // nowrap true makes Deflater emit bare deflate data with no zlib header or checksum.
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            deflate.write(text.getBytes(UTF_8));
        }
        return ByteString.of(out.toByteArray());
    }

    private static void assertPrices(Map<String, Object> row, String openPrice) {
        // The row's usd_price must equal its price, and open_price must hold the feed's opening
        // value.
        assertThat((BigDecimal) row.get("usd_price")).isEqualByComparingTo((BigDecimal) row.get("price"));
        assertThat((BigDecimal) row.get("open_price")).isEqualByComparingTo(openPrice);
    }

    @Test
    void huobiSubscribesEachSymbolReadsGzipKlinesAndAnswersPings() throws Exception {
        // One sub message per symbol, with the symbol repeated as id.
        HUOBI.awaitMessage("{\"sub\":\"market.btcusdt.kline.1min\",\"id\":\"btcusdt\"}");
        HUOBI.awaitMessage("{\"sub\":\"market.ethusdt.kline.1min\",\"id\":\"ethusdt\"}");
        // close 3420.75 is stored as price and open 3390.2 as open_price, with ETH and USDT taken
        // from the ethusdt channel.
        HUOBI.socket().send(gzip("{\"ch\":\"market.ethusdt.kline.1min\",\"tick\":{\"open\":3390.2,\"close\":3420.75}}"));
        assertPrices(awaitRow("ETH", "USDT", "huobi", "3420.75"), "3390.2");

        // The collector must answer with a text pong carrying the same number as a string;
        // received records text frames only.
        HUOBI.socket().send(gzip("{\"ping\":1797433155382}"));
        await().atMost(10, SECONDS).until(() -> HUOBI.received.contains("{\"pong\":\"1797433155382\"}"));
    }

    @Test
    void huobiReconnectsAndSubscribesAgainAfterAFailure() {
        WebSocket failed = HUOBI.socket();
        // Clearing first makes the sub awaited below come from the new connection.
        HUOBI.received.clear();
        // A message the collector cannot parse makes it reconnect, and onOpen on the new
        // connection replaces socket.
        failed.send("not json");
        await().atMost(10, SECONDS).until(() -> HUOBI.socket != failed);
        HUOBI.awaitMessage("{\"sub\":\"market.btcusdt.kline.1min\",\"id\":\"btcusdt\"}");
    }

    @Test
    void bitstampWaitsBeforeItConnectsAgainToARefusingEndpoint() throws Exception {
        // While refuse is set every connect gets 503; fewer than 3 attempts within one second
        // shows the collector pauses between retries.
        WebSocket failed = BITSTAMP.socket();
        BITSTAMP.refuse = true;
        try {
            int requests = BITSTAMP.server.getRequestCount();
            failed.send("not json");
            Thread.sleep(1000);
            assertThat(BITSTAMP.server.getRequestCount() - requests).isLessThan(3);
        } finally {
            // Refusal is lifted in finally so the collector can connect again and later tests find
            // a live socket.
            BITSTAMP.refuse = false;
        }
        await().atMost(10, SECONDS).until(() -> BITSTAMP.socket != failed);
    }

    @Test
    void okexSubscribesEachInstrumentAndReadsDeflatedTickers() throws Exception {
        // One subscribe op per instrument; the ticker's last becomes price and open_24h becomes
        // open_price.
        OKEX.awaitMessage("{\"op\":\"subscribe\",\"args\":\"spot/ticker:BTC-USDT\"}");
        OKEX.awaitMessage("{\"op\":\"subscribe\",\"args\":\"spot/ticker:ETH-USDT\"}");
        OKEX.socket().send(rawDeflate("{\"table\":\"spot/ticker\",\"data\":[{\"instrument_id\":\"BTC-USDT\","
                + "\"last\":\"64250.5\",\"open_24h\":\"63800.1\"}]}"));
        assertPrices(awaitRow("BTC", "USDT", "okex", "64250.5"), "63800.1");
    }

    @Test
    void coinbaseSubscribesAllProductsAtOnceAndReadsTickers() {
        // Unlike the other feeds, one message lists every product and the ticker channel.
        COINBASE.awaitMessage("{\"type\":\"subscribe\",\"product_ids\":[\"BTC-USD\",\"ETH-USD\"],\"channels\":[\"ticker\"]}");
        COINBASE.socket().send("{\"type\":\"ticker\",\"product_id\":\"ETH-USD\",\"price\":\"3418.4\"}");
        awaitRow("ETH", "USD", "coinbase", "3418.4");
    }

    @Test
    void bitstampSubscribesEachPairAndReadsNestedTrades() {
        BITSTAMP.awaitMessage("{\"event\":\"bts:subscribe\",\"data\":{\"channel\":\"live_trades_btcusd\"}}");
        BITSTAMP.awaitMessage("{\"event\":\"bts:subscribe\",\"data\":{\"channel\":\"live_trades_ethusd\"}}");
        // The price is read from the nested data object, and the live_trades_btcusd channel yields
        // BTC and USD.
        BITSTAMP.socket().send("{\"event\":\"trade\",\"channel\":\"live_trades_btcusd\","
                + "\"data\":{\"price\":64210.25,\"price_str\":\"64210.25\"}}");
        awaitRow("BTC", "USD", "bitstamp", "64210.25");
    }

    @Test
    void sinaQuoteGivesTheUsdCnySampleAndTheRateButANon2xxAnswerNothing() throws Exception {
        // sinaAnswer is still 500 here, so this poll must store no USD-CNY row; the pause gives
        // the answer time to be handled before saving.
        int polls = SINA.getRequestCount();
        currencyRateCollect.collectRate();
        await().atMost(10, SECONDS).until(() -> SINA.getRequestCount() > polls);
        Thread.sleep(500);
        save();
        assertThat(rows("USD", "CNY", "k780")).isEmpty();

        sinaAnswer = new MockResponse().setBody(QUOTE);
        try {
            currencyRateCollect.collectRate();
            // The quote is stored as USD-CNY from k780 with price 1, cny_price 7.1250 and
            // open_price 7.1100.
            Map<String, Object> usdCny = awaitRow("USD", "CNY", "k780", "1");
            assertThat((BigDecimal) usdCny.get("cny_price")).isEqualByComparingTo("7.1250");
            assertThat((BigDecimal) usdCny.get("open_price")).isEqualByComparingTo("7.1100");

            // The rate from the same quote now prices coinbase samples: 2 × 7.1250 = 14.25.
            COINBASE.socket().send("{\"type\":\"ticker\",\"product_id\":\"BTC-USD\",\"price\":\"2\"}");
            assertThat((BigDecimal) awaitRow("BTC", "USD", "coinbase", "2").get("cny_price")).isEqualByComparingTo("14.25");
        } finally {
            // Restoring the 500 answer keeps later polls in the shared context from storing a
            // rate.
            sinaAnswer = new MockResponse().setResponseCode(500).setBody(QUOTE);
        }
    }

    @Test
    void connectionsGoThroughTheSocketProxyWhenEnabled() throws Exception {
        socketProxyProperties.setEnabled(true);
        try {
            // Nothing listens on port 1 here, so the request reaches PROXY only if the proxy
            // setting is used; a proxied plain ws connection puts the absolute http URL in the
            // request line.
            baseCollect.restart("ws://localhost:1/ws");
            assertThat(PROXY.server.takeRequest(10, SECONDS).getRequestLine())
                    .isEqualTo("GET http://localhost:1/ws HTTP/1.1");
        } finally {
            // Turned off again because every test in the context shares the properties bean.
            socketProxyProperties.setEnabled(false);
        }
    }
}
