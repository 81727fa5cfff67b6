package com.elvenia.mobileapp.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadNameResolverTest {

    @Test
    public void namesResolveFromEachSource() {
        String url = "https://www.board.example/files/get";
        assertEquals("myfile.zip", DownloadNameResolver.resolve(url, "attachment; filename=\"x.zip\"", null, "my/file?.zip"));
        assertEquals("文件.zip", DownloadNameResolver.resolve(url,
                "attachment; filename=\"fallback.zip\"; filename*=UTF-8''%E6%96%87%E4%BB%B6.zip", null, null));
        assertEquals("report 1.pdf", DownloadNameResolver.resolve(url, "attachment; filename=\"report 1.pdf\"", null, null));
        assertEquals("my file.zip", DownloadNameResolver.resolve("https://www.board.example/files/my%20file.zip?x=1", null, null, null));
        assertEquals("get.zip", DownloadNameResolver.resolve(url, null, "application/zip", null));
        assertNull(DownloadNameResolver.resolve("https://www.board.example/", null, null, ""));
    }
}
