/*
 * Chooses a download's file name in a fixed order: the preferred name, then filename* from
 * Content-Disposition, then a plain filename there, then the URL's last path segment. Each
 * candidate goes through clean, and one that cleans to null moves the search on to the next
 * source. A chosen name without a dot gets an extension from MimeTypeMap; null comes back when no
 * source gives a usable name.
 */
package com.elvenia.mobileapp.download;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks a download's file name: the preferred name, else Content-Disposition, else the URL's last
 * path segment; an extension from the MIME type is added when the name has none.
 */
public final class DownloadNameResolver {
    // RFC 5987: filename*=UTF-8''%E6%96%87%E4%BB%B6.zip
    private static final Pattern FILENAME_STAR = Pattern.compile("filename\\*\\s*=\\s*[^']*'[^']*'([^;\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 holds a quoted value without its quotes, and group 1 an unquoted value up to the
     * next semicolon; e.g. filename=report.pdf; size=1 gives report.pdf after trimming.
     */
    private static final Pattern FILENAME = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]*)", Pattern.CASE_INSENSITIVE);

    private DownloadNameResolver() {
    }

    public static String resolve(String url, String contentDisposition, String mimeType, String preferredName) {
        String name = clean(preferredName);
        if (name == null && contentDisposition != null) {
            Matcher star = FILENAME_STAR.matcher(contentDisposition);
            Matcher plain = FILENAME.matcher(contentDisposition);
            // filename* wins when both forms are present; its value is percent-decoded with
            // Uri.decode before cleaning.
            if (star.find()) {
                name = clean(Uri.decode(star.group(1)));
            } else if (plain.find()) {
                // A quoted "a b.zip" gives a b.zip; a value that cleans to nothing leaves name
                // null, so the URL is tried next.
                name = clean(plain.group(2) != null ? plain.group(2) : plain.group(1));
            }
        }
        if (name == null && url != null) {
            // E.g. /files/pack.zip?x=1 gives pack.zip, since the query is not part of the path.
            name = clean(Uri.parse(url).getLastPathSegment());
        }
        if (name == null) return null;
        // Any dot counts as an extension, so names like .bashrc or v1.2 get nothing added.
        if (name.lastIndexOf('.') < 0 && mimeType != null) {
            // Parameters are cut off first: text/plain; charset=utf-8 is looked up as text/plain,
            // which gives txt, so readme becomes readme.txt.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.split(";")[0].trim());
            if (ext != null) name += "." + ext;
        }
        return name;
    }

    // 去掉路径分隔符和文件名中不允许的字符；空名或只有点时返回 null
    private static String clean(String name) {
        if (name == null) return null;
        // E.g. a/b:c.txt becomes abc.txt, and ... becomes null.
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
        return name.isEmpty() || name.matches("\\.+") ? null : name;
    }
}
