/*
 * Spring service that hands a batch of VcoinPairPrice rows to VcoinPairPriceMapper for an
 * insert-or-update write.
 */
package com.chen.task.service;

import com.chen.task.entity.VcoinPairPrice;
import com.chen.task.mapper.VcoinPairPriceMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VcoinPairPriceService extends BaseService {

    private final VcoinPairPriceMapper vcoinPairPriceMapper;

    @Autowired
    public VcoinPairPriceService(
            VcoinPairPriceMapper vcoinPairPriceMapper) {
        this.vcoinPairPriceMapper = vcoinPairPriceMapper;
    }

    /**
     * Passes the whole list to the mapper in a single call, without filtering or splitting it.
     */
    public void insertOrUpdateAll(List<VcoinPairPrice> vcoinPairPriceList) {
        vcoinPairPriceMapper.insertOrUpdate(vcoinPairPriceList);
    }
}
