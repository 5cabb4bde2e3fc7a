/*
 * Checks that the four enabled collectors are beans, that no bitfinexCollect bean exists, and that
 * each of the four local feeds gets a WebSocket connection within ten seconds, even though the
 * test never opens one itself.
 */
package com.chen.task;

import com.chen.task.ws_collect.BaseCollect;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class TaskApplicationTests extends LocalFeeds {

    @Autowired
    private ApplicationContext context;

    @Test
    void startsAndConnectsEveryEnabledCollectorOnSchedule() {
        assertThat(context.getBeansOfType(BaseCollect.class))
                .containsKeys("huobiCollect", "okexCollect", "coinbaseCollect", "bitstampCollect");
        assertThat(context.containsBean("bitfinexCollect")).isFalse();
        for (FeedServer feed : List.of(HUOBI, OKEX, COINBASE, BITSTAMP)) {
            assertThat(feed.socket()).isNotNull();
        }
    }
}
