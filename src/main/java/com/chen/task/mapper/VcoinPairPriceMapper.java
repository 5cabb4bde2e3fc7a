/*
 * Data access for price rows: single insert, batch insert-or-update, and lookup by id. The @Param
 * name is how the batch statement refers to the list.
 */
package com.chen.task.mapper;

import com.chen.task.entity.VcoinPairPrice;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface VcoinPairPriceMapper {

    boolean insert(VcoinPairPrice vcoinPairPrice);

    void insertOrUpdate(@Param("vcoinPairPriceList") List<VcoinPairPrice> vcoinPairPriceList);

    VcoinPairPrice select(int id);

}
