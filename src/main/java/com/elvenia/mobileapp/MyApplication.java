package com.elvenia.mobileapp;

import android.app.Application;
import android.content.Context;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * The application: holds the application context for toasts and the shared OkHttp client.
 */
public class MyApplication extends Application {
    private static Context appContext;
    private static OkHttpClient globalClient;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    // 全局共享的 OkHttp 客户端，域名通过 DNS-over-HTTPS 解析
    public static synchronized OkHttpClient getGlobalClient() {
        if (globalClient == null) {
            OkHttpClient bootstrapClient = new OkHttpClient();
            DnsOverHttps dns = new DnsOverHttps.Builder()
                    .client(bootstrapClient)
                    .url(HttpUrl.get("https://dns.alidns.com/dns-query"))
                    .includeIPv6(false)
                    .build();
            globalClient = bootstrapClient.newBuilder().dns(dns).build();
        }
        return globalClient;
    }
}
