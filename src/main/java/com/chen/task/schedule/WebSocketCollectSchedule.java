package com.chen.task.schedule;

import com.chen.task.ws_collect.BitfinexCollect;
import com.chen.task.ws_collect.BitstampCollect;
import com.chen.task.ws_collect.CoinbaseCollect;
import com.chen.task.ws_collect.HuobiCollect;
import com.chen.task.ws_collect.OkexCollect;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class has no stereotype annotation, so these fields are filled only when Spring creates an
 * instance as a bean.
 */
public class WebSocketCollectSchedule {

    @Autowired private HuobiCollect huobiCollect;
    @Autowired private OkexCollect okexCollect;
    @Autowired private CoinbaseCollect coinbaseCollect;
    @Autowired private BitfinexCollect bitfinexCollect;
    @Autowired private BitstampCollect bitstampCollect;

}
