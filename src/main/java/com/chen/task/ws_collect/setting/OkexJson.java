/*
 * Loads okex.json from the classpath when the component is constructed, and exposes its ws_url
 * string and its data array, converted to Symbol objects, through Lombok getters. All loading
 * happens in the constructor, so both values are set before any caller gets the bean.
 */
package com.chen.task.ws_collect.setting;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import lombok.Data;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Data
@Component
public class OkexJson {

    private String ws_url;

    private List<Symbol> data;

    public OkexJson() {
        ClassPathResource cpr = new ClassPathResource("okex.json");
        try (InputStream inputStream = cpr.getInputStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder text = new StringBuilder();
            String str;
            // The lines are concatenated without separators, so the file's line breaks are
            // dropped.
            while (((str = br.readLine()) != null)){
                text.append(str);
            }

            HashMap<String, Object> jsonMap = JSONObject.parseObject(text.toString(),new TypeReference<HashMap<String, Object>>(){});
            // The data value goes through toString and a second parse to become Symbol objects.
            List<Symbol> data = JSONObject.parseObject(jsonMap.get("data").toString(),new TypeReference<List<Symbol>>(){});
            this.setWs_url((String) jsonMap.get("ws_url"));
            this.setData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
