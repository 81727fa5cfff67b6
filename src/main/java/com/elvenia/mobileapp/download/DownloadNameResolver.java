package com.elvenia.mobileapp.download;
public class DownloadNameResolver { public static String resolve(String u, String c, String m, String p) { return p; } }
