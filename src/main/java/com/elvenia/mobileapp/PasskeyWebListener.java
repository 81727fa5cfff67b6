/*
 * Bridges WebAuthn calls from a WebView page to the system passkey API. Each posted message is
 * parsed and routed to createPasskey or getPasskey, and is answered later through the
 * JavaScriptReplyProxy that came with it. Replies are posted on the UI thread, and only when the
 * page counter still equals the value taken when the message arrived, so onPageStarted must be
 * called on each new page. Parse failures and credential errors are reported back to the page as
 * "error" replies.
 */
package com.elvenia.mobileapp;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the injected WebAuthn script's __webauthn_interface__ messages {"type":"create"|"get","request":...}
 * with passkeys from {@link CredentialManagerHandler}; the reply is [status, credential JSON or message, type].
 */
public class PasskeyWebListener implements WebViewCompat.WebMessageListener {
    private static final String TAG = "PasskeyWebListener";
    private final Activity activity;
    private final CredentialManagerHandler credentialManagerHandler;
    // 页面序号：新页面开始时加一，上一页仍在进行的请求结果不再回复
    private int page;

    public PasskeyWebListener(Activity activity, CredentialManagerHandler credentialManagerHandler) {
        this.activity = activity;
        this.credentialManagerHandler = credentialManagerHandler;
    }

    /**
     * Must be called as each new page starts; replies for requests from the old page are then
     * dropped.
     */
    public void onPageStarted() {
        page++;
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Taken before any async work; e.g. a message sent on page 3 whose result arrives after
        // onPageStarted made it 4 gets no reply.
        int requestPage = page;
        // Declared outside the try so error replies can still name the type; it stays null if the
        // message fails before "type" is read.
        String type = null;
        try {
            JSONObject json = new JSONObject(message.getData());
            type = json.getString("type");
            // The request object is turned back into text because the credential requests take
            // JSON strings.
            String request = json.getJSONObject("request").toString();
            if (type.equals("create")) {
                credentialManagerHandler.createPasskey(request, new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override
                    public void onResult(CreateCredentialResponse result) {
                        // The result JSON is parsed back into an object so the page receives
                        // structured JSON, not a quoted string.
                        replySuccess(replyProxy, requestPage, ((CreatePublicKeyCredentialResponse) result).getRegistrationResponseJson(), "create");
                    }

                    @Override
                    public void onError(CreateCredentialException e) {
                        reply(replyProxy, requestPage, "error", e.getMessage(), "create");
                    }
                });
            } else if (type.equals("get")) {
                credentialManagerHandler.getPasskey(request, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        replySuccess(replyProxy, requestPage, ((PublicKeyCredential) result.getCredential()).getAuthenticationResponseJson(), "get");
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        reply(replyProxy, requestPage, "error", e.getMessage(), "get");
                    }
                });
            } else {
                // An unknown type goes through the same catch as malformed JSON, giving the page a
                // single error reply.
                throw new JSONException("unknown request type: " + type);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // 消息或其中的 WebAuthn 选项不完整（androidx.credentials 对缺项抛 IllegalArgumentException）
            Log.e(TAG, "malformed message: " + message.getData(), e);
            // Still subject to the page check, so a bad message from a page that has since changed
            // gets no answer.
            reply(replyProxy, requestPage, "error", e.getMessage(), type);
        }
    }

    /**
     * A credential string that is not valid JSON becomes an error reply of the same type.
     */
    private void replySuccess(JavaScriptReplyProxy replyProxy, int requestPage, String credentialJson, String type) {
        try {
            reply(replyProxy, requestPage, "success", new JSONObject(credentialJson), type);
        } catch (JSONException e) {
            reply(replyProxy, requestPage, "error", e.getMessage(), type);
        }
    }

    // 在主线程回复页面；请求发出后页面已切换则丢弃
    private void reply(JavaScriptReplyProxy replyProxy, int requestPage, String status, Object payload, String type) {
        // E.g. ["success",{...},"get"] or ["error","message","create"]: the payload is an object
        // on success and a string on error.
        String replyJson = new JSONArray().put(status).put(payload).put(type).toString();
        activity.runOnUiThread(() -> {
            // Compared at delivery time, so a page change anywhere between the request and this
            // point drops the reply.
            if (requestPage == page) {
                replyProxy.postMessage(replyJson);
            } else {
                Log.d(TAG, "dropped reply for a previous page: " + status);
            }
        });
    }
}
