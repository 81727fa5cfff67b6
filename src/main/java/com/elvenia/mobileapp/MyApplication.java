package com.elvenia.mobileapp;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * The application: holds the application context for toasts and the shared OkHttp client, and sets the
 * app-wide values that every screen reads (version, DoH switch) when the process starts.
 */
public class MyApplication extends Application {
    private static Context appContext;
    private static OkHttpClient globalClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so showExtToast works from any later point in the process.
        appContext = getApplicationContext();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            MainActivity.AppVersionName = info.versionName;
            MainActivity.AppVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MyApplication", "package info", e);
        }
        // Read once, when the process starts.
        MainActivity.isDohEnabled = getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("switch2", false);
    }

    public static Context getAppContext() {
        return appContext;
    }

    // 全局共享的 OkHttp 客户端，域名通过 DNS-over-HTTPS 解析
    public static synchronized OkHttpClient getGlobalClient() {
        if (globalClient == null) {
            // The bootstrap client reaches the DoH server through system DNS. The shared client
            // reuses its settings and swaps in only the DoH resolver.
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
