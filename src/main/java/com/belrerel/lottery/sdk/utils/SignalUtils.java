/*
 * Signs a request as the SHA-256 of one canonical string, returned as hex without a 0x prefix.
 */
package com.belrerel.lottery.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import org.web3j.utils.Numeric;

public class SignalUtils {

    /**
     * 请求签名: SHA-256 hex of api + "?" + k1=v1&amp;k2=v2... (sorted keys, null values left out) + "&amp;key=" + apiKey
     */
    public static String sign(String api, TreeMap params, String apiKey) {
        StringBuilder text = new StringBuilder(api).append('?');
        // A TreeMap iterates in key order, so the text is the same however the caller filled it:
        // api "/x", {b=2, a=1} and key K give "/x?a=1&b=2&key=K"; values are not URL-encoded.
        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (entry.getValue() != null) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        text.append("key=").append(apiKey);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return Numeric.toHexStringNoPrefix(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
