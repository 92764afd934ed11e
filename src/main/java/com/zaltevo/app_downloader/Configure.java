/*
 * Holds the server base URL, overridable through the server.url system property.
 */
package com.zaltevo.app_downloader;

public class Configure {
    public static final String SERVER_URL = System.getProperty("server.url", "http://203.0.113.10:8081");
}
