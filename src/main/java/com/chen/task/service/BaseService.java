/*
 * Empty Spring service bean that VcoinPairPriceService extends; it adds no behaviour.
 */
package com.chen.task.service;

import org.springframework.stereotype.Service;

@Service
class BaseService {

}
