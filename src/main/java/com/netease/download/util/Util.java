package com.netease.download.util;

import java.util.regex.Pattern;

public class Util {
    /**
     * Keys of the task's per-channel maps read channel|domain or channel|domain|cdn index, for
     * example "gph|dl.example.com|2". A key without a channel is the domain alone.
     */
    public static final String KEY_SEPARATOR = "|";

    private static String[] splitKey(String key) {
        return key.split(Pattern.quote(KEY_SEPARATOR));
    }

    public static String parseChannel(String key) {
        String[] parts = splitKey(key);
        return parts.length > 1 ? parts[0] : "";
    }

    public static String getCdnIndex(String key) {
        String[] parts = splitKey(key);
        return parts.length > 2 ? parts[2] : "-1";
    }

    /**
     * The first label of the key's domain: "gph|dl.example.com" gives "dl".
     */
    public static String getDomainFirstPart(String key) {
        String[] parts = splitKey(key);
        return parts[Math.min(1, parts.length - 1)].split("\\.")[0];
    }
}
