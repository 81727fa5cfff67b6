/*
 * Tests PasskeyWebListener, which takes JSON messages from a page through onPostMessage, passes
 * create and get requests to a CredentialManagerHandler and posts each outcome back through the
 * page's reply proxy. Every reply is a three-element JSON array of status, payload and request
 * type, and replies collects them in arrival order. post idles the main looper after each message,
 * so replies delivered through posted work are recorded before the next step. setUp marks the
 * credential service unavailable, so a real handler answers with a no-provider error; the last
 * test swaps in a handler that holds callbacks, letting the test decide when each request
 * completes.
 */
package com.elvenia.mobileapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.activity.ComponentActivity;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasskeyWebListenerTest {
    /**
     * A complete create request: the user object carries the name that the malformed-message test
     * shows is required.
     */
    private static final String CREATE = "{\"type\":\"create\",\"request\":{\"challenge\":\"Y2hhbGxlbmdl\","
            + "\"rp\":{\"id\":\"www.elvenia.cn\",\"name\":\"ElveNia\"},"
            + "\"user\":{\"id\":\"dXNlcg\",\"name\":\"user\",\"displayName\":\"User\"},"
            + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}}";
    /**
     * A get request needs only a challenge and the relying-party id.
     */
    private static final String GET = "{\"type\":\"get\",\"request\":{\"challenge\":\"Y2hhbGxlbmdl\",\"rpId\":\"www.elvenia.cn\"}}";

    private Activity activity;
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty reply list.
     */
    private final List<String> replies = new ArrayList<>();
    // the page's reply proxy, as the WebView hands it to the listener
    private final JavaScriptReplyProxy replyProxy = new JavaScriptReplyProxy() {
        @Override
        public void postMessage(String message) {
            replies.add(message);
        }
    };

    @Before
    public void setUp() {
        // Robolectric's stand-in credential service takes requests and never answers: this machine has none
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    }

    private void post(PasskeyWebListener listener, String data) {
        // The WebView argument is null, the origin is on the same host as the relying-party id,
        // and the message counts as coming from the main frame.
        listener.onPostMessage(null, new WebMessageCompat(data), Uri.parse("https://www.elvenia.cn"), true, replyProxy);
        // Idling runs any reply posted to the main thread, so replies stay in the same order as
        // their messages.
        ShadowLooper.idleMainLooper();
    }

    private static String reply(Object status, Object payload, Object type) {
        // Builds the expected reply; for example reply("error", "unknown request type: sign",
        // "sign") gives ["error","unknown request type: sign","sign"], and a null argument is
        // written as JSON null.
        return new JSONArray().put(status).put(payload).put(type).toString();
    }

    @Test
    public void createAndGetAnswerCredentialsNoProviderError() {
        PasskeyWebListener listener = new PasskeyWebListener(activity, new CredentialManagerHandler(activity));
        post(listener, CREATE);
        post(listener, GET);

        // Both requests fail with no provider, each reply tagged with its own type and in the
        // order sent.
        assertEquals(List.of(
                reply("error", "createCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", "create"),
                reply("error", "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", "get")),
                replies);
    }

    @Test
    public void malformedMessagesGetErrorReplies() {
        PasskeyWebListener listener = new PasskeyWebListener(activity, new CredentialManagerHandler(activity));
        post(listener, "not json");
        post(listener, "{\"type\":\"sign\",\"request\":{}}");
        post(listener, "{\"type\":\"create\",\"request\":{\"challenge\":\"Y2hhbGxlbmdl\"}}");

        assertEquals(3, replies.size());
        // Text that is not JSON has no type to read, so the third element is null.
        assertEquals(reply("error", "Value not of type java.lang.String cannot be converted to JSONObject", null), replies.get(0));
        // An unknown type is echoed back in the reply.
        assertEquals(reply("error", "unknown request type: sign", "sign"), replies.get(1));
        // A create request with no user object is rejected with an error that names the missing
        // user.name.
        assertEquals(reply("error", "user.name must be defined in requestJson", "create"), replies.get(2));
    }

    @Test
    public void lateReplyReachesOnlyThePageThatAsked() throws Exception {
        List<CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>> pending = new ArrayList<>();
        // Stores each callback instead of running it, so the test decides when every create
        // completes.
        CredentialManagerHandler handler = new CredentialManagerHandler(activity) {
            @Override
            public void createPasskey(String requestJson, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
                pending.add(callback);
            }
        };
        PasskeyWebListener listener = new PasskeyWebListener(activity, handler);
        String credential = "{\"id\":\"a2V5\",\"rawId\":\"a2V5\",\"type\":\"public-key\",\"response\":{\"clientDataJSON\":\"e30\"}}";
        post(listener, CREATE);
        // A new page load begins between the two requests, so the first request belongs to the
        // page that has gone.
        listener.onPageStarted();
        post(listener, CREATE);
        // Both requests succeed with the same credential, but only the second may reach the page.
        pending.get(0).onResult(new CreatePublicKeyCredentialResponse(credential));
        pending.get(1).onResult(new CreatePublicKeyCredentialResponse(credential));
        ShadowLooper.idleMainLooper();

        assertEquals(1, replies.size());
        JSONArray answer = new JSONArray(replies.get(0));
        assertEquals("success", answer.getString(0));
        // The credential JSON is passed back as a JSON object payload, so its rawId can be read
        // directly.
        assertEquals("a2V5", answer.getJSONObject(1).getString("rawId"));
        assertEquals("create", answer.getString(2));
    }
}
