package ru.a350_350.mtaxiya;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the dispatch server. With params a POST of them as a form, without a GET. A failed
 * request gives null and a line in the log.
 */
public class NetworkQuery {

    public static Response httpRequest(String url, HashMap<String, Object> param) {
        return httpRequest(url, param, 10);
    }

    public static Response httpRequest(String url, HashMap<String, Object> param, int timeout) {

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .callTimeout(timeout, TimeUnit.SECONDS)
                    .build();
            Request.Builder request = new Request.Builder().url(url);
            if (param != null) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    form.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
                request.post(form.build());
            }
            return client.newCall(request.build()).execute();
        }
        catch (Exception ex) {
            MyFileManager.writeLog(url + " " + ex);
            return null;
        }
    }
}
