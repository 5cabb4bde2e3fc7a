/*
 * Base for the integration tests. It swaps the four exchange settings beans for copies that point
 * at local MockWebServer feeds, and it points the Sina URL and the socket proxy at local servers.
 * It also gives helpers to run the save step and read vcoin_pair_price. The servers are static, so
 * every test class in the cached context talks to the same feeds and connections. Before each test
 * only the table is cleared, so a test that changes a feed, sinaAnswer or a shared bean must put
 * it back.
 */
package com.chen.task;

import com.alibaba.fastjson.JSON;
import com.chen.task.schedule.WebSocketDataSchedule;
import com.chen.task.ws_collect.setting.BitstampJson;
import com.chen.task.ws_collect.setting.CoinbaseJson;
import com.chen.task.ws_collect.setting.HuobiJson;
import com.chen.task.ws_collect.setting.OkexJson;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.convention.TestBean;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;

/**
 * The whole program against MariaDB, with each exchange, Sina and the socket proxy played by a
 * MockWebServer on this machine. The test classes extending it share one context.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class LocalFeeds {

    /**
     * Each FeedServer is one WebSocket endpoint; PROXY takes the requests sent through the socket
     * proxy.
     */
    protected static final FeedServer HUOBI = new FeedServer();
    protected static final FeedServer OKEX = new FeedServer();
    protected static final FeedServer COINBASE = new FeedServer();
    protected static final FeedServer BITSTAMP = new FeedServer();
    protected static final FeedServer PROXY = new FeedServer();
    /**
     * This quote fixes the numbers the tests expect: 7.1250 as the rate and USD-CNY cny_price, and
     * 7.1100 as its open_price.
     */
    protected static final String QUOTE =
            "var hq_str_fx_susdcny=\"15:30:00,7.1200,7.1210,7.1000,90,7.1100,7.1300,7.1000,7.1250,USDCNY,2026-12-16\";";
    /** What Sina answers; a non-2xx answer until a test sets another. */
    protected static volatile MockResponse sinaAnswer = new MockResponse().setResponseCode(500).setBody(QUOTE);
    protected static final MockWebServer SINA = new MockWebServer();

    static {
        // The dispatcher reads sinaAnswer on every request, so a test changes the answer by
        // reassigning the volatile field instead of enqueueing responses.
        SINA.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return sinaAnswer;
            }
        });
    }

    @TestBean
    private HuobiJson huobiJson;
    @TestBean
    private OkexJson okexJson;
    @TestBean
    private CoinbaseJson coinbaseJson;
    @TestBean
    private BitstampJson bitstampJson;

    @Autowired
    protected JdbcTemplate jdbcTemplate;
    @Autowired
    protected WebSocketDataSchedule webSocketDataSchedule;

    /** The feed's settings as read from the shipped file, with its address on this machine. */
    private static <T> T local(T json, FeedServer feed) {
        // Only the field named ws_url is set, by reflection; every other field keeps the value the
        // new instance built.
        ReflectionTestUtils.setField(json, "ws_url", feed.url());
        return json;
    }

    static HuobiJson huobiJson() {
        return local(new HuobiJson(), HUOBI);
    }

    static OkexJson okexJson() {
        return local(new OkexJson(), OKEX);
    }

    static CoinbaseJson coinbaseJson() {
        return local(new CoinbaseJson(), COINBASE);
    }

    static BitstampJson bitstampJson() {
        return local(new BitstampJson(), BITSTAMP);
    }

    @DynamicPropertySource
    static void localAddresses(DynamicPropertyRegistry registry) {
        // Suppliers are read when the context starts. sina.url is the full quote address, and only
        // the proxy host and port are set here, so whether the proxy is used stays as configured.
        registry.add("sina.url", () -> SINA.url("/list=fx_susdcny").toString());
        registry.add("socket-proxy.host-name", () -> PROXY.server.getHostName());
        registry.add("socket-proxy.port", () -> PROXY.server.getPort());
    }

    @BeforeEach
    void emptyTable() {
        // Only this table is reset; feed connections and server state carry over from test to
        // test.
        jdbcTemplate.update("DELETE FROM vcoin_pair_price");
    }

    /** Runs WebSocketDataSchedule.save() itself, not through its async proxy. */
    protected void save() {
        WebSocketDataSchedule target = AopTestUtils.getTargetObject(webSocketDataSchedule);
        ReflectionTestUtils.invokeMethod(target, "save");
    }

    /**
     * `from` is quoted with backticks because FROM is an SQL keyword.
     */
    protected List<Map<String, Object>> rows(String trade, String basic, String from) {
        return jdbcTemplate.queryForList("SELECT * FROM vcoin_pair_price WHERE trade_vcoin_code = ? "
                + "AND basic_vcoin_code = ? AND `from` = ?", trade, basic, from);
    }

    /** Saves until the pair's row from that source holds the given price, and returns it. */
    protected Map<String, Object> awaitRow(String trade, String basic, String from, String price) {
        // Each poll runs save before querying, so a sample pushed asynchronously gets written. The
        // condition needs exactly one row and compares with compareTo, so 2.5 matches a stored
        // 2.50. After ten seconds Awaitility throws instead of returning.
        return await().atMost(10, SECONDS).until(() -> {
            save();
            return rows(trade, basic, from);
        }, found -> found.size() == 1
                && ((BigDecimal) found.get(0).get("price")).compareTo(new BigDecimal(price)) == 0)
                .get(0);
    }

    /** Plays one exchange: it upgrades every request to a WebSocket and keeps what it receives. */
    protected static class FeedServer extends WebSocketListener {
        public final MockWebServer server = new MockWebServer();
        /**
         * OkHttp appends from its reader thread while tests read and clear the list, hence the
         * copy-on-write list.
         */
        public final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * Holds the latest connection; a reconnect replaces it, which tests compare against to
         * detect reconnecting.
         */
        public volatile WebSocket socket;
        /** While true, every request is answered 503 instead of being upgraded. */
        public volatile boolean refuse;

        FeedServer() {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // A 503 makes the upgrade fail, so the collector sees a refused connect.
                    return refuse ? new MockResponse().setResponseCode(503)
                            : new MockResponse().withWebSocketUpgrade(FeedServer.this);
                }
            });
        }

        String url() {
            return server.url("/").toString();
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
        }

        /** Waits for a connection and returns it. */
        public WebSocket socket() {
            // May return an older socket if a reconnect has not opened yet.
            return await().atMost(10, SECONDS).until(() -> socket, Objects::nonNull);
        }

        /** Waits until a message equal to this JSON has been received. */
        public void awaitMessage(String json) {
            // Both sides are parsed with fastjson and compared as maps, so key order and spacing
            // do not matter.
            await().atMost(10, SECONDS).until(() -> received.stream().map(JSON::parseObject)
                    .anyMatch(JSON.parseObject(json)::equals));
        }
    }
}
