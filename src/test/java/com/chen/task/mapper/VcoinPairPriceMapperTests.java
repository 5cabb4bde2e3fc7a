/*
 * Inserts one price row through VcoinPairPriceMapper and reads it back by id. It checks that
 * insert reports true and that the codes, source, USD price, collect time and data type survive
 * the round trip.
 */
package com.chen.task.mapper;

import com.chen.task.LocalFeeds;
import com.chen.task.entity.VcoinPairPrice;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class VcoinPairPriceMapperTests extends LocalFeeds {

    @Autowired
    private VcoinPairPriceMapper vcoinPairPriceMapper;

    @Test
    void insertedRowIsSelectedById() {
        VcoinPairPrice row = new VcoinPairPrice();
        row.setTrade_vcoin_code("DDD");
        row.setBasic_vcoin_code("USD");
        row.setFrom("test");
        row.setPrice(new BigDecimal("1.25"));
        row.setUsd_price(new BigDecimal("1.25"));
        row.setCollect_time(LocalDateTime.of(2026, 12, 16, 10, 30));
        row.setData_type(0);
        assertThat(vcoinPairPriceMapper.insert(row)).isTrue();

        // getId() is read after insert, so this also relies on the generated key being written
        // back into the entity; intValue narrows it for select.
        VcoinPairPrice selected = vcoinPairPriceMapper.select(row.getId().intValue());
        assertThat(selected.getTrade_vcoin_code()).isEqualTo("DDD");
        assertThat(selected.getBasic_vcoin_code()).isEqualTo("USD");
        assertThat(selected.getFrom()).isEqualTo("test");
        // isEqualByComparingTo ignores scale, so a value read back with extra decimal places still
        // matches 1.25.
        assertThat(selected.getUsd_price()).isEqualByComparingTo("1.25");
        assertThat(selected.getCollect_time()).isEqualTo(row.getCollect_time());
        assertThat(selected.getData_type()).isZero();
    }
}
