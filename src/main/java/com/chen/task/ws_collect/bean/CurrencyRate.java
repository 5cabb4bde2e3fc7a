/*
 * Lombok data holder for one foreign-to-local currency rate and the time it was collected.
 */
package com.chen.task.ws_collect.bean;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class CurrencyRate {
    private String foreignCurrency;// 外汇币种code

    private String localCurrency;// 本地币种code

    private BigDecimal price;

    private LocalDateTime collect_time;
}
