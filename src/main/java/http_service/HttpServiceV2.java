/*
 * Sends HTTP requests on background threads with OkHttp and passes parsed results to a registered
 * Listener. The fireUrl overloads all lead to the four-argument form. It builds the request, runs
 * it synchronously on a new thread, and feeds the outcome into a Callback it calls itself. On
 * success, the text between "$$$" and "###" is parsed as JSON into one or several
 * ColumnWiseResultHashMap sets. Any failure stores a message in the static errorMessage and
 * reports result code 1. A static Volley RequestQueue is created by the first instance and shared
 * by every later one.
 */
package http_service;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import helper_classes.HexLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import notification.FirebaseMessageService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pelrevia.ColumnWiseResultHashMap;

public class HttpServiceV2 {

    Context context;
    Listener listener;
    /**
     * Also used as the OkHttp request tag in fireUrl.
     */
    String TAG = "HttpServiceV2";
    int retry = 0;
    /**
     * Static, so it holds the most recent error from any instance, not just this one.
     */
    public static String errorMessage = "";


    static RequestQueue requestQueue;

    private Request.Priority priority = Request.Priority.HIGH;


    OkHttpClient okHttpClient;

    public HttpServiceV2(Context context) {
        this.context = context;
        // Only the first construction builds the shared queue; later instances reuse it.
        if (requestQueue == null) {
            initRequestQueue(context);
        }

    }


    /**
     * The client does no automatic retry on connection failure, so retries come only from the
     * onFailure handler in fireUrl.
     */
    public static OkHttpClient getNewClient() {
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();


        okHttpClient.connectTimeout(20, TimeUnit.SECONDS);
        okHttpClient.readTimeout(30, TimeUnit.SECONDS);
        okHttpClient.retryOnConnectionFailure(false);


        // TLS uses the platform's default certificate validation
        return okHttpClient.build();
    }

    /**
     * Created lazily on first use and then reused by every request from this instance.
     */
    public OkHttpClient getClient() {
        if (this.okHttpClient != null) {
            return okHttpClient;
        }
        this.okHttpClient = getNewClient();
        return this.okHttpClient;

    }

    public static void initRequestQueue(final Context context) {

        // The disk cache sits in the app's cache directory and is capped at 1 MB.
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024); // 1MB cap

        BasicNetwork network = new BasicNetwork(new HurlStack());


        requestQueue = new RequestQueue(cache, network);

        // start() launches the queue's worker threads; requests added before this would not be
        // dispatched.
        requestQueue.start();
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * Defaults to request code 0 and no params, so the request is sent as a GET.
     */
    public void fireUrl(String url) {
        fireUrl(url, 2000);
    }

    public void fireUrl(String url, int timeout) {
        fireUrl(url, timeout, 0);
    }

    public void fireUrl(String url, int timeout, int requestCode) {
        fireUrl(url, timeout, requestCode, null);
    }

    /**
     * The caller must set the listener beforehand to receive results, and the listener methods run
     * on the worker thread, not the caller's.
     */
    public void fireUrl(final String u, final int timeout, final int requestCode, final HashMap<String, String> params) {


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HexLog.e(TAG, "Firing Request " + u);

                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                okhttp3.Request.Builder builder1 = new okhttp3.Request.Builder()
                        .url(u).tag(TAG);

                // A null map leaves builder1 as a GET; a non-null map turns the request into a
                // multipart form POST.
                if (params != null) {


                    for (String key : params.keySet()) {
                        builder.addFormDataPart(key, params.get(key));
                    }
                    builder1.post(builder.build());


                }


                final Call resp = getClient().newCall(builder1.build());


                final Callback callback = new Callback() {


                    @Override
                    public void onFailure(Call call, IOException e) {
                        HexLog.e(TAG, "Error Request");
                        // Each failure re-fires the request and then increments retry. Starting
                        // from 0, that gives 5 retries (6 attempts) before the sixth failure
                        // resets retry and reports code 1.
                        if (retry < 5) {
                            fireUrl(u, timeout, requestCode, params);
                            HexLog.e("HTTPService", "Retry: " + retry);
                            retry++;
                        } else {
                            retry = 0;

                            if (listener != null) {
                                errorMessage = e.getMessage();
                                listener.onHttpResult(null, 1, requestCode, "");
                                listener.onMultipleHttpResult(null, 1, requestCode, "");

                            }
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read before the status check so that a non-2xx body can
                        // become errorMessage.
                        String resultStr = response.body().string();

                        if (response.isSuccessful()) {
                            HexLog.e("HTTPService", "HTTP Request Fired , Response = " + resultStr);


                            if (listener != null) {


                                // substringBetween returns null when a marker is missing, and
                                // defaultString turns that into "". For example, x$$${"a":1}###y
                                // yields {"a":1}, while text with no markers gives "" and a
                                // JSONException.
                                String json = StringUtils.defaultString(StringUtils.substringBetween(resultStr,"$$$","###"));

                                try {

                                    JSONObject jsonObject = new JSONObject(json);

                                    // More than one top-level key is treated as several result
                                    // sets; one key, or an empty object, takes the single-set
                                    // path.
                                    if (jsonObject.length() > 1) {
                                        HashMap<String, ColumnWiseResultHashMap> x = FirebaseMessageService.JsonStringToResultsets(json);
                                        listener.onMultipleHttpResult(x, 0, requestCode, "");
                                    } else {

                                        ColumnWiseResultHashMap columnWiseResultHashMap = FirebaseMessageService.JsonStringToColumnwisehashmap(json);

                                        listener.onHttpResult(columnWiseResultHashMap, 0, requestCode, "");
                                        // The single set is also sent to onMultipleHttpResult,
                                        // keyed by "", so listeners using either method get it.
                                        HashMap<String, ColumnWiseResultHashMap> temp = new HashMap<>();
                                        temp.put("", columnWiseResultHashMap);
                                        listener.onMultipleHttpResult(temp, 0, requestCode, "");

                                    }

                                } catch (JSONException e) {
                                    errorMessage = e.getMessage();
                                    e.printStackTrace();
                                    listener.onHttpResult(null, 1, requestCode, "");
                                    listener.onMultipleHttpResult(null, 1, requestCode, "");
                                }
                            }

                        } else {
                            if (listener != null) {
                                errorMessage = resultStr;

                                listener.onHttpResult(null, 1, requestCode, "");
                                listener.onMultipleHttpResult(null, 1, requestCode, "");

                            }
                        }

                        // Closing releases the connection back to the client's pool.
                        response.close();
                    }
                };


                // execute() blocks this worker thread, and the callback is then called directly
                // instead of through enqueue.
                try {
                    Response res = resp.execute();
                    callback.onResponse(resp, res);
                } catch (IOException e) {
                    callback.onFailure(resp, e);
                }


            }
        });

        thread.start();
    }


    /**
     * On every outcome both methods are called, in the same order, and the last String argument is
     * always "".
     */
    public interface Listener {
        //           result code 1 request error
        //           result code 0 success

        void onHttpResult(ColumnWiseResultHashMap columnWiseArrayList, int resultcode, int requestCode, String fileName);

        void onMultipleHttpResult(HashMap<String, ColumnWiseResultHashMap> columnWiseArrayList, int resultcode, int requestCode, String message);


    }


}
