package com.elvenia.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @ClassRule
    public static ForumServerRule server = new ForumServerRule();

    @Test
    public void globalClientReachesTheForumByNameThroughDoh() throws Exception {
        server.server.clearRequests();
        Request request = new Request.Builder().url("https://www.board.example/").build();
        try (Response response = MyApplication.getGlobalClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
        assertTrue(server.server.requests().toString(), server.server.requests().contains("DNS www.board.example A"));
    }
}
