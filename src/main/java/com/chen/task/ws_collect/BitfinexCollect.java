/*
 * Spring bean created only when bitfinex.enabled is true; it declares no members.
 */
package com.chen.task.ws_collect;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("${bitfinex.enabled:false}")
public class BitfinexCollect{
}
