/*
 * Posts a URL-encoded form over java.net.http and returns the response body as text, logging and
 * returning null when sending throws.
 */
package com.belrerel.lottery.sdk.utils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * 以表单(application/x-www-form-urlencoded)提交，返回响应内容；失败返回null
     *
     * @param url     地址
     * @param params  表单参数，值为null的不提交
     * @param headers 附加请求头，可为null
     * @param charset 编码，null为UTF-8
     */
    public static String post(String url, Map params, Map<String, String> headers, String charset) {
        // Charset.forName runs before the try, so an unknown charset name throws to the caller
        // instead of giving null.
        Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
        StringJoiner form = new StringJoiner("&");
        if (params != null) {
            for (Object o : params.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // Entries with null values are left out, and keys and values go through
                // String.valueOf; in UTF-8, {a=1, b=null, c="x y"} becomes a=1&c=x+y.
                if (entry.getValue() != null) {
                    form.add(URLEncoder.encode(String.valueOf(entry.getKey()), cs) + "="
                            + URLEncoder.encode(String.valueOf(entry.getValue()), cs));
                }
            }
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=" + cs.name())
                .POST(HttpRequest.BodyPublishers.ofString(form.toString(), cs));
        if (headers != null) {
            // header appends, so a Content-Type given here adds a second value rather than
            // replacing the form one.
            headers.forEach(request::header);
        }
        try {
            // Any status, 4xx or 5xx included, returns its body; only exceptions give null.
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString(cs)).body();
        } catch (Exception e) {
            log.error("post " + url + " failed", e);
            return null;
        }
    }
}
