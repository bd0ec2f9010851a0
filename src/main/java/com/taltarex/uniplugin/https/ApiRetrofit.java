/*
 * Builds one Retrofit service over an OkHttp client that speaks only HTTP/1.1, caches responses on
 * disk and checks TLS against the platform's default trusted certificates. Each request first
 * passes the header interceptor, which asks for a closed connection and an uncompressed body. It
 * then passes the log interceptor, which times the call, logs it to Logcat and appends it to a
 * file on a background thread. The static trust manager and hostname verifier are shared by every
 * instance, and building the socket factory also installs them as the process-wide defaults for
 * HttpsURLConnection.
 */
package com.taltarex.uniplugin.https;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.taltarex.uniplugin.AppProxy;
import com.taltarex.uniplugin.components.AppConfig;
import com.taltarex.uniplugin.utils.DateUtil;
import com.taltarex.uniplugin.utils.FileUtil;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiRetrofit {

    private static final String Tag = "ApiRetrofit";
    private static HostnameVerifier mHostnameVerify = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Created once when the class loads; if no X.509 manager exists, the IllegalStateException
     * surfaces as a failure to initialise the class.
     */
    private static X509TrustManager mTrust = defaultTrustManager();

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            tmf.init((KeyStore) null);
            // Returns the first X.509 manager found; managers of other kinds are skipped.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }
    private Interceptor mLogInterceptor = chain -> {

        Request request = chain.request();
        long t1 = System.currentTimeMillis();
        Log.i(Tag, "----------Request header----------------");
        Log.i(Tag, "| " + request.headers().toString());
        // Everything below runs after the reply is back, so the elapsed time covers the network or
        // cache work.
        Response response = chain.proceed(chain.request());
        long t2 = System.currentTimeMillis();
        long tm = (t2 - t1);
        MediaType mediaType = response.body().contentType();
        // A body without a Content-Type (e.g. an empty 204 reply) is logged as "null".
        String content_type = String.valueOf(mediaType);
        String content = content_type;
        // This is a substring test, so types with parameters such as application/json;
        // charset=utf-8 also match.
        if (content_type.contains("application/json")) {
            //如果返回内容是json,才记录返回内容
            content = response.body().string();
            // string() reads the body to its end and closes it, so a fresh body with the same text
            // and media type is put back for the caller to read.
            response = response.newBuilder()
                    .body(ResponseBody.create(content, mediaType))//必须有，不能删除
                    .build();
        }
        String time = "\n[" + DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "]";
        String logStr = time + "  request: " + request.toString() + "\nresponse: " + response.toString()
                + "\ncontent：" + content;
        // The log file is written on its own thread so that disk work does not add to the
        // request's time.
        new Thread(() -> {
            FileUtil.saveToFile(logStr, new File(AppConfig.getTmpFile(AppProxy.Companion.getAppContext()
            ), Tag), true, 1024 * 1024 * 2, true, true);
        }).start();
        Log.i(Tag, "----------Request Start----------------");
        Log.i(Tag, "| " + request.toString());
        Log.i(Tag, "| Response:" + content);
        Log.i(Tag, "----------Request End:" + tm + "毫秒----------");

        return response;

    };
    private Interceptor mHeaderInterceptor = chain -> {
        Request.Builder builder = chain.request().newBuilder();
        // Asks the server to close the connection after each reply, so connections are not kept
        // for reuse.
        builder.addHeader("Connection", "close");// 默认启动HTTP keep-alive
        // A header set here turns off okhttp's own gzip handling, so bodies are asked for
        // uncompressed: the log and the JSON converter read them as they arrive.
        builder.addHeader("Accept-Encoding", "identity");

        return chain.proceed(builder.build());

    };
    private ApiService mApiService;


    /**
     * A null or empty baseUrl falls back to the built-in host; Retrofit still throws for any other
     * value it cannot parse as a URL.
     */
    public ApiRetrofit(String baseUrl) {
        //设置缓存路径
        File httpCacheDirectory = new File(AppConfig.getCacheDir(AppProxy.Companion.getAppContext()), "responses");
        //设置缓存 10M
        Cache cache = new Cache(httpCacheDirectory, 10 * 1024 * 1024);
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "http://api.github.com";
        }
        // Interceptors run in the order added, so the log sees the request with both extra
        // headers. Both run before the cache, so a cached reply is logged like a network one.
        OkHttpClient client = new OkHttpClient.Builder()
                .protocols(Collections.unmodifiableList(Arrays.asList(Protocol.HTTP_1_1)))
                .retryOnConnectionFailure(false)
                .addInterceptor(mHeaderInterceptor)
                .addInterceptor(mLogInterceptor)
                .cache(cache)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .sslSocketFactory(createSSLSocketFactory(), mTrust)
                .hostnameVerifier(mHostnameVerify)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .client(client)
                .build();
        // The service proxy is made once here, and getApiService returns this same object on every
        // call.
        mApiService = retrofit.create(ApiService.class);
    }

    public ApiService getApiService() {
        return mApiService;
    }

    /**
     * Wraps the default trust manager in a TLS context, so certificate checks match the
     * platform's. Any exception is printed, and the method then returns null.
     */
    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, new TrustManager[]{mTrust}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
            // These two calls change global state: every later HttpsURLConnection in the process
            // uses this verifier and factory.
            HttpsURLConnection.setDefaultHostnameVerifier(mHostnameVerify);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssfFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssfFactory;
    }

}
