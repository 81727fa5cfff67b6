/*
 * Opens a folder in primary external storage by building an externalstorage documents URI from its
 * path with slashes percent-encoded, so "Download/App" becomes "primary:Download%2FApp". On
 * Android 11 and later it sends ACTION_VIEW with the directory MIME type; on older versions it
 * sends OPEN_DOCUMENT_TREE with the URI as the starting location. Both go through a chooser, and
 * any exception ends in a toast.
 */
package com.elvenia.mobileapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

public class FileUtils {
    // 跳转到指定目录
    public static void openDirectory(Context context, String directoryPath) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 解析为 directory 类型 Uri（带 primary:）
                Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + directoryPath.replace("/", "%2F"));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR);
                // NEW_TASK allows the call to start an activity from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(intent, "选择一个文件管理器"));
            } else {
                // Android 11 以下：直接打开系统文件管理器
                Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + directoryPath.replace("/", "%2F"));
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                intent.putExtra("android.provider.extra.INITIAL_URI", uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, "选择一个文件管理器"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            MiuiToastKt.showExtToast("无法打开文件管理器", 5000L);
        }
    }
}
