/*
 * Holds one pair of coin codes from the exchange files. The hand-written getters replace Lombok's:
 * each returns the code in upper case, for example "btc" becomes "BTC", and returns "" for null or
 * empty.
 */
package com.chen.task.ws_collect.setting;

import lombok.Data;

@Data
public class Symbol {

    private String trade_vcoin_code;

    private String basic_vcoin_code;

    public String getTrade_vcoin_code() {
        return trade_vcoin_code != null && !"".equals(trade_vcoin_code)?trade_vcoin_code.toUpperCase():"";
    }

    public String getBasic_vcoin_code() {
        return basic_vcoin_code != null && !"".equals(basic_vcoin_code)?basic_vcoin_code.toUpperCase():"";
    }
}
