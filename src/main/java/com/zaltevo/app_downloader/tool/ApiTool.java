/*
 * Wraps the app server's two endpoints behind a lazily created singleton. queryAllApps sends a GET
 * and turns the JSON reply into a list of ServerApp for an AppCallBackListener.
 * uploadAppInformation POSTs a version code and package name and reports the outcome mostly
 * through toasts. Both parse the reply with Gson, branch on its integer "code" field, and catch
 * parse failures by toasting the exception message. Results arrive through
 * HttpTool.ResultCallBack, so the listener runs whenever HttpTool invokes that callback, not
 * before these methods return.
 */
package com.zaltevo.app_downloader.tool;

import android.app.Activity;
import android.text.TextUtils;

import com.zaltevo.app_downloader.Configure;
import com.zaltevo.app_downloader.bean.ServerApp;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiTool {
    private ApiTool() {
    }

    /**
     * Holder class: the JVM initializes it on first access from getInstance, which gives one
     * lazily created instance without explicit locking.
     */
    private static class ApiToolInstance {
        private static final ApiTool instance = new ApiTool();
    }

    public static ApiTool getInstance() {
        return ApiToolInstance.instance;
    }

    /**
     * 获取所有应用
     *
     * @param activityContext  context
     * @param appCallBackListener appCallBackListener
     */
    public void queryAllApps(final Activity activityContext, final AppCallBackListener appCallBackListener) {
        HttpTool.getInstance().get(activityContext, Configure.SERVER_URL + "/api/queryAllApps", new HttpTool.ResultCallBack() {
            @Override
            public void returnJsonObject(String result) {
                try {
                    //成功
                    JsonObject jsonObject = new Gson().fromJson(result, JsonObject.class);
                    // Code 200 is success. The "data" array is turned back into a string and
                    // parsed again as List<ServerApp> through a TypeToken, which keeps the generic
                    // element type. A code other than 200, 0 or -1 matches no branch, so the
                    // listener is not called.
                    if (jsonObject.get("code").getAsInt() == 200) {
                        List<ServerApp> apps = new Gson().fromJson(jsonObject.get("data").getAsJsonArray().toString(), new TypeToken<List<ServerApp>>() {
                        }.getType());
                        if (apps != null) {
                            if (appCallBackListener != null) {
                                appCallBackListener.returnApps(apps);
                            }
                        }
                    }
                    //没有数据
                    if (jsonObject.get("code").getAsInt() == 0) {
                        // Code 0 yields an empty list rather than null, so callers can tell "no
                        // apps" apart from the -1 error, which passes null.
                        if (appCallBackListener != null) {
                            appCallBackListener.returnApps(new ArrayList<>());
                        }
                    }
                    //错误
                    if (jsonObject.get("code").getAsInt() == -1) {
                        if (appCallBackListener != null) {
                            appCallBackListener.returnApps(null);
                        }
                    }
                } catch (Exception e) {
                    // A missing or non-numeric "code", a missing "data" array, or malformed JSON
                    // throws here. The message is toasted only when it is non-empty, and the
                    // listener is not called.
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        ToastTool.getInstance().show(activityContext, e.getMessage());
                    }
                }
            }

            @Override
            public void returnException(String s) {
                // Failures of the request itself reach the listener as returnFail. The text s is
                // not passed on.
                if (appCallBackListener != null) {
                    appCallBackListener.returnFail();
                }
            }
        });
    }

    /**
     * 上传 APP
     *
     * @param activityContext 上下文
     * @param versionCode     versionCode
     * @param packageName     packageName
     * @param appName         appName
     */
    public void uploadAppInformation(final Activity activityContext, int versionCode, String packageName, String appName, String md5, final AppCallBackListener appCallBackListener) {
        // The request body carries only versionCode and packageName. HttpTool decides how this map
        // is encoded.
        Map<String, Object> map = new HashMap<>();
        map.put("versionCode", versionCode);
        map.put("packageName", packageName);
        HttpTool.getInstance().post(activityContext, Configure.SERVER_URL + "/api/uploadAppInformation", map, new HttpTool.ResultCallBack() {
            @Override
            public void returnJsonObject(String result) {
                try {
                    //成功
                    JsonObject jsonObject = new Gson().fromJson(result, JsonObject.class);
                    if (jsonObject.get("code").getAsInt() == 200) {
                        ToastTool.getInstance().show(activityContext, "Upload succeeded");
                        if (appCallBackListener != null) {
                            // On success, returnApps receives null, which here means "uploaded",
                            // unlike in queryAllApps, where null means a server error. The return
                            // skips the later code checks.
                            appCallBackListener.returnApps(null);
                        }
                        return;
                    }
                    //错误
                    if (jsonObject.get("code").getAsInt() == -1) {
                        ToastTool.getInstance().show(activityContext, "error");
                        return;
                    }
                    // Any other code is shown with its number; for example, a code of 500 gives
                    // "Upload failed : 500".
                    if (jsonObject.get("code").getAsInt() != -1 && jsonObject.get("code").getAsInt() != 200) {
                        ToastTool.getInstance().show(activityContext, "Upload failed : " + jsonObject.get("code").getAsInt());
                    }
                } catch (Exception e) {
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        ToastTool.getInstance().show(activityContext, e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * 回调
     */
    public interface AppCallBackListener {
        /**
         * Receives a filled or empty list on success, or null after a -1 error from queryAllApps
         * or a successful upload.
         */
        void returnApps(List<ServerApp> apps);

        /**
         * Called only when HttpTool reports that the request failed, not for error codes in a
         * reply.
         */
        void returnFail();
    }
}
