/*
 * Runs one HTTP request per call on a new background thread and hands the outcome back on the
 * activity's UI thread through a ResultCallBack. get and post both lead into request, which sends
 * a POST only when a parameter map is given. The single instance is created lazily by the
 * holder-class idiom and keeps no state between calls, so separate requests share nothing. Callers
 * must pass a non-null Activity, because the answer is posted with its runOnUiThread.
 */
package com.zaltevo.app_downloader.tool;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpTool {
    /**
     * Private, so getInstance is the only way to reach the object.
     */
    private HttpTool() {
    }

    private static class HttpToolInstance {
        /**
         * The JVM initialises this holder only on the first getInstance call, which makes creation
         * lazy and thread-safe without locks.
         */
        private static final HttpTool instance = new HttpTool();
    }

    public static HttpTool getInstance() {
        return HttpToolInstance.instance;
    }

    /**
     * GET 请求，结果在 UI 线程回调
     */
    public void get(final Activity activity, final String url, final ResultCallBack resultCallBack) {
        request(activity, url, null, resultCallBack);
    }

    /**
     * POST 表单请求，结果在 UI 线程回调
     */
    public void post(final Activity activity, final String url, final Map<String, Object> params, final ResultCallBack resultCallBack) {
        request(activity, url, params, resultCallBack);
    }

    /**
     * Null params make a GET, others a form-encoded POST. The body of a 200 answer goes to
     * returnJsonObject, anything else to returnException.
     */
    private void request(final Activity activity, final String url, final Map<String, Object> params, final ResultCallBack resultCallBack) {
        // A fresh thread serves each request and ends after posting its callback; nothing limits
        // how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                boolean ok = false;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Allows 10 s for connecting and 10 s between reads; hitting either limit
                    // throws a SocketTimeoutException, which the catch turns into error text.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // An empty map still makes a POST with an empty body; only null gives a GET.
                    if (params != null) {
                        StringBuilder form = new StringBuilder();
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            // Puts '&' before every pair but the first, e.g. a map iterating a=1
                            // then b="x y" gives a=1&b=x+y.
                            if (form.length() > 0) {
                                form.append('&');
                            }
                            // String.valueOf turns a null value into the text null rather than
                            // failing.
                            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                        }
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Sending happens here if it has not happened yet; any code other than 200,
                    // even another 2xx, counts as failure.
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream()) {
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                body.write(buffer, 0, n);
                            }
                            // Decoded as UTF-8 whatever charset the server declares.
                            result = body.toString("UTF-8");
                        }
                        ok = true;
                    } else {
                        // The text the failure callback receives, e.g. HTTP 404.
                        result = "HTTP " + code;
                    }
                } catch (Exception e) {
                    // A malformed URL, a refused connection and a timeout all end here as the
                    // exception's toString.
                    result = e.toString();
                } finally {
                    if (connection != null) {
                        // Runs on success and failure alike.
                        connection.disconnect();
                    }
                }
                // Copied into finals because result is assigned on several paths and so cannot be
                // captured by the inner Runnable.
                final String answer = result;
                final boolean success = ok;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            resultCallBack.returnJsonObject(answer);
                        } else {
                            resultCallBack.returnException(answer);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 回调
     */
    public static abstract class ResultCallBack {
        /**
         * Receives the raw body text of a 200 answer; nothing here parses it.
         */
        public abstract void returnJsonObject(String result);

        /**
         * Empty by default, so a subclass that does not override it ignores failures.
         */
        public void returnException(String s) {
        }
    }
}
