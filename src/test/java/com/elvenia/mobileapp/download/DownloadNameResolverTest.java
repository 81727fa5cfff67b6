/*
 * Checks under Robolectric the name DownloadNameResolver.resolve picks from a URL, header, MIME
 * type and preferred name.
 */
package com.elvenia.mobileapp.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadNameResolverTest {

    @Test
    public void namesResolveFromPreferredNameAndMimeType() {
        String url = "https://www.board.example/files/get";
        // The preferred name beats the header's "x.zip", losing '/' and '?'.
        assertEquals("myfile.zip", DownloadNameResolver.resolve(url, "attachment; filename=\"x.zip\"", null, "my/file?.zip"));
        // Else the URL's last segment gains the MIME type's extension.
        assertEquals("get.zip", DownloadNameResolver.resolve(url, null, "application/zip", null));
        assertNull(DownloadNameResolver.resolve("https://www.board.example/", null, null, ""));
    }
}
