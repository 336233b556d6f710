/*
 * Holds the string constants for protocol handling: brace-wrapped placeholder tokens, key names
 * such as Id, Hash and ParentId, a default protocol address ending in .json, a gzip
 * Accept-Encoding header pair, and the names of launcher-local protocol files.
 */
package com.netease.ntunisdk.external.protocol;

public final class Const {
    /**
     * Both tags include their braces, so any text they are matched against must contain the
     * literal braces too.
     */
    public static final String GAME_NAME_TAG = "{game_name}";
    public static final String ISSUER_TAG = "{issuer}";

    /**
     * Key names are case-sensitive strings, so lookups must match the capitalisation exactly, for
     * example "Id" and not "id".
     */
    public static final String ID = "Id";
    public static final String PROTOCOL_URL = "ProtocolUrl";
    public static final String HASH = "Hash";
    public static final String SUB_PROTOCOL = "SubProtocol";
    public static final String PREV_MAJOR_CHANGE_ID = "PrevMajorChangeId";
    public static final String PARENT_ID = "ParentId";
    public static final String IS_MINOR_CHANGE = "IsMinorChange";
    public static final String FULL_TEXT_BASE64_HTTPS_URL = "FullTextBase64HttpsUrl";
    public static final String HASH_THANKS = "HashThanks";
    public static final String FULL_TEXT_THANKS_BASE64_HTTPS_URL = "FullTextThanksBase64HttpsUrl";

    public static final String PROTOCOL_DEFAULT = "https://protocol.vendor.example/release/latest_v48.tw.json";

    /**
     * The header name and value form a pair; sending "Accept-Encoding: gzip" asks the server for a
     * compressed response body.
     */
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String ACCEPT_ENCODING_GZIP = "gzip";

    public static final String HASH_UPDATE = "HashUpdate";    // 新版协议json对应的协议hash包
    public static final String FULL_TEXT_UPDATE_BASE64_HTTPS_URL = "FullTextUpdateBase64HttpsUrl"; // 新版协议对应的协议全文包

    /**
     * These name launcher-bundled protocol data: a default name, a zip archive and a JSON file.
     */
    public static final String LAUNCHER_LOCAL_PROTOCOL_DEFAULT = "default_protocol";
    public static final String LAUNCHER_LOCAL_PROTOCOL = "local_protocol_default.zip";
    public static final String LAUNCHER_LOCAL_DEFAULT_PROP = "protocol_launcher.json";

    public static final String PROTOCOL_DEFAULT_FILE_NAME = "unisdk_protocol_default_txt";    // 默认协议明文文件名
}
