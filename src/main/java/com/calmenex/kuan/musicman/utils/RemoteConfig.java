/*
 * Fetches a remote configuration record over HTTPS on a background thread and flattens twenty of
 * its fields into a string map for a ConfigListener. requestConfigJson does the raw GET and hands
 * the body or the error to a RequestCallback, and fetchConfig wraps it to parse the JSON.
 */
package com.calmenex.kuan.musicman.utils;

import com.calmenex.kuan.musicman.listener.ConfigListener;
import com.calmenex.kuan.musicman.listener.RequestCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * The callbacks run on the request thread. onLoaded fires only if every listed key exists with
     * the right type; otherwise JSONException goes to onFailed, as do network errors.
     */
    public static void fetchConfig(final ConfigListener callback) {
        requestConfigJson(new RequestCallback() {
            @Override
            public void onSuccess(String json) {
                // Keys in the map match the JSON field names; the map is passed on only after all
                // twenty are read, so listeners never receive a partial map.
                HashMap<String, String> map = new HashMap<String, String>();
                try {
                    JSONObject obj = new JSONObject(json);
                    map.put("Versions", obj.getString("Versions"));
                    map.put("ad_content", obj.getString("ad_content"));
                    map.put("ad_pf", obj.getString("ad_pf"));
                    map.put("ad_switch", obj.getString("ad_switch"));
                    map.put("ad_title", obj.getString("ad_title"));
                    map.put("ad_url", obj.getString("ad_url"));
                    map.put("appIsRun", obj.getString("appIsRun"));
                    map.put("notice", obj.getString("notice"));
                    map.put("upDateContent", obj.getString("upDateContent"));
                    map.put("upDateUrl", obj.getString("upDateUrl"));
                    // The four about_ad flags are read as booleans and stored as the text "true"
                    // or "false".
                    map.put("about_ad", obj.getBoolean("about_ad") + "");
                    map.put("about_ad1", obj.getBoolean("about_ad1") + "");
                    map.put("about_ad_con1", obj.getString("about_ad_con1"));
                    map.put("about_ad_url1", obj.getString("about_ad_url1"));
                    map.put("about_ad2", obj.getBoolean("about_ad2") + "");
                    map.put("about_ad_con2", obj.getString("about_ad_con2"));
                    map.put("about_ad_url2", obj.getString("about_ad_url2"));
                    map.put("about_ad3", obj.getBoolean("about_ad3") + "");
                    map.put("about_ad_con3", obj.getString("about_ad_con3"));
                    map.put("about_ad_url3", obj.getString("about_ad_url3"));
                    // onSuccess runs inside requestConfigJson's try block, so a RuntimeException
                    // thrown by onLoaded is caught there and also reaches onFailed.
                    callback.onLoaded(map);
                } catch (JSONException e) {
                    callback.onFailed(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception exception) {
                callback.onFailed(exception);
            }
        });
    }

    /**
     * Performs one GET with 8-second connect and read timeouts and passes the whole body as one
     * string; a null callback is allowed and simply drops the result.
     */
    public static void requestConfigJson(final RequestCallback requestCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    //获取后台配置数据
                    URL url = new URL("https://api2.bmob.cn/1/classes/KuAn/VWcX666S");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("X-Bmob-Application-Id", "YOUR_BMOB_APPLICATION_ID");
                    connection.setRequestProperty("X-Bmob-REST-API-Key", "YOUR_BMOB_REST_API_KEY");
                    connection.setRequestProperty("Content-Type", "application/json");
                    // For HTTP error statuses getInputStream throws, so those arrive through
                    // onError rather than onSuccess.
                    InputStream in = connection.getInputStream();
                    // Reads with the platform default charset, which is UTF-8 on Android.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuffer response = new StringBuffer();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks, so multi-line JSON is joined into one line,
                        // which still parses.
                        response.append(line);
                    }
                    if (requestCallback != null) {
                        requestCallback.onSuccess(response.toString());
                    }
                } catch (Exception e) {
                    if (requestCallback != null) {
                        requestCallback.onError(e);
                    }
                } finally {
                    if (connection != null) {
                        // Disconnect runs on both paths and releases the connection after the body
                        // is read or the request fails.
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

}
