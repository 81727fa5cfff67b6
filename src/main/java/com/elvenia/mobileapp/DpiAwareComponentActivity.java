package com.elvenia.mobileapp;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

/**
 * DPI 感知的 Activity 基类
 *
 * 功能：
 * 1. 在 Activity 创建时自动应用自定义 DPI 设置
 * 2. 监听 Configuration 变化,确保 DPI 设置不丢失
 * 3. 统一管理所有 Activity 的 DPI 缩放
 *
 * 使用方式：
 * 让所有 Activity 继承此类而非 ComponentActivity
 */
public class DpiAwareComponentActivity extends ComponentActivity {

    /**
     * Runs before onCreate, so resources resolved during creation already use the scaled DPI.
     */
    @Override //在 super.onCreate() 之前被系统调用，用于包装 baseContext
    protected void attachBaseContext(Context newBase) {
        // 用 AppDpiScaler 包装传入的 newBase Context，得到自定义 DPI 上下文
        Context wrapped = AppDpiScaler.wrapContext(newBase);

        // 调用父类方法，确保系统完成其他必要的初始化，Activity 以自定义 DPI 上下文初始化
        super.attachBaseContext(wrapped);
    }

    /**
     * Applied before super.onCreate so views inflated later pick up the custom density.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 应用 DPI 设置
        AppDpiScaler.applyToActivityContext(this);

        super.onCreate(savedInstanceState);
    }

    /* 监听 Configuration 变化。
    * 当系统配置发生变化（如字体大小、屏幕方向等）时，
    * Configuration 对象可能包含这些新信息。
    * 我们在这里也调用 applyToActivityContext 来确保 DPI 设置不被覆盖。
    */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // super may reset the display metrics to system values, so the scaling is applied again
        // afterwards.
        super.onConfigurationChanged(newConfig);

        // 重新应用自定义 DPI 设置以覆盖可能发生的系统覆盖
        AppDpiScaler.applyToActivityContext(this);
    }
}
