package com.meldafen.bets.repository.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public class HttpUtils {

    private HttpUtils() { }

    /**
     * Builds an application/x-www-form-urlencoded body: each key and value URL-encoded, joined as
     * key=value pairs by '&', in the map's iteration order. Example: {ids=a,b} gives "ids=a%2Cb".
     */
    public static String mapToFormData(Map<String, String> data) {
        return data.entrySet().stream()
                .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
