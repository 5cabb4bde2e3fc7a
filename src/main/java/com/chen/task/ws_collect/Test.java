/*
 * Standalone check of parsing a nested trade message in two steps with fastjson. The outer object
 * is read as a map of strings, and its "data" object is parsed again to print the price.
 */
package com.chen.task.ws_collect;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

public class Test {
    public static void main(String[] args) {
        String chen = "{\"data\": {\"microtimestamp\": \"1561368290773975\", \"amount\": 51.304000000000002, \"buy_order_id\": 3580805723, \"sell_order_id\": 3580807302, \"amount_str\": \"51.30400000\", \"price_str\": \"0.46270\", \"timestamp\": \"1561368290\", \"price\": 0.4627, \"type\": 1, \"id\": 91450164}, \"event\": \"trade\", \"channel\": \"live_trades_xrpusd\"}";
        Map<String, String> data = JSONObject.parseObject(chen, new TypeReference<Map<String, String>>() {

        });
        // An object-valued field read as String comes back as its JSON text, which is why a second
        // parse is needed.
        String dataStr = data.get("data");
        Map<String, String> dataMap = JSONObject.parseObject(dataStr, new TypeReference<Map<String, String>>() {

        });
            System.out.println(dataMap.get("price"));
    }
}

//{"data": {"microtimestamp": "1561368290773975", "amount": 51.304000000000002, "buy_order_id": 3580805723, "sell_order_id": 3580807302, "amount_str": "51.30400000", "price_str": "0.46270", "timestamp": "1561368290", "price": 0.4627, "type": 1, "id": 91450164}, "event": "trade", "channel": "live_trades_xrpusd"}
//{"event":"bts:subscription_succeeded","channel":"live_trades_xrpusd","data":{}}
