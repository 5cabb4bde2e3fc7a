package com.chen.task.ws_collect.bean;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * One price sample from one exchange for a pair. The collectors here set usd_price to price and
 * leave cny_price unset.
 */
@Data
public class DelayData {
    private String trade_vcoin_code;// 交易币 的币种
    private String basic_vcoin_code;// 基础币 的币种
    private String from;// 来自哪个交易平台

    /* 交易币 兑换 基础币 的 汇率等信息*/
    private BigDecimal price;
    private BigDecimal usd_price;
    private BigDecimal cny_price;
    private BigDecimal open_price;
    private LocalDateTime collect_time;
}
