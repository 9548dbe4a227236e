/*
 * Collects named string values and renders them as one JSON object in the order they were put; the
 * tests compare that text with what chain reads return, so put order matters.
 */
package com.belrerel.lottery.sdk.entity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 命名的字符串数据，toString 写成 JSON 对象，按放入顺序
 */
public class DataInfo3 {

    private final Map<String, String> data = new LinkedHashMap<>();

    public void putData(String key, String value) {
        data.put(key, value);
    }

    @Override
    public String toString() {
        try {
            return new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
