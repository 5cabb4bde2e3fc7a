/*
 * Holds one row of trading-pair price data. Lombok @Data generates the getters and setters that
 * the scheduler uses to fill each row before a batch write.
 */
package com.chen.task.entity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class VcoinPairPrice {
    private BigInteger id;

    private String trade_vcoin_code;

    private String basic_vcoin_code;

    private String from;

    private BigDecimal price;

    private BigDecimal usd_price;

    private BigDecimal cny_price;

    private BigDecimal open_price;

    private LocalDateTime collect_time;

    private Integer data_type;

    private LocalDateTime created_at;

    private LocalDateTime updated_at;
}
