/*
 * Wraps one CredentialManager for a single activity and forwards passkey creation and passkey
 * sign-in, each given as a WebAuthn options JSON string. Both calls are asynchronous and hand
 * their response or exception to the caller's callback through the activity's main-thread
 * executor. It keeps no state between requests beyond the three final fields set in the
 * constructor.
 */
package com.elvenia.mobileapp;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

/**
 * Creates and gets passkeys through androidx.credentials for an activity; results arrive on the main thread.
 */
public class CredentialManagerHandler {
    private final Activity activity;
    private final CredentialManager credentialManager;
    private final Executor executor;

    public CredentialManagerHandler(Activity activity) {
        this.activity = activity;
        credentialManager = CredentialManager.create(activity);
        // Callbacks are dispatched on this main-thread executor, so onResult and onError run on
        // the UI thread.
        executor = ContextCompat.getMainExecutor(activity);
    }

    // 创建通行密钥，requestJson 为 WebAuthn 的 PublicKeyCredentialCreationOptions
    public void createPasskey(String requestJson, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // The JSON is passed through as given for the library to read; PasskeyWebListener catches
        // IllegalArgumentException for options with missing entries, and in that case no callback
        // is ever called.
        CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(requestJson);
        // The activity is the context used to show the system passkey sheet over it; a new
        // CancellationSignal is made for each call and not kept.
        credentialManager.createCredentialAsync(activity, request, new CancellationSignal(), executor, callback);
    }

    // 使用通行密钥登录，requestJson 为 WebAuthn 的 PublicKeyCredentialRequestOptions
    public void getPasskey(String requestJson, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // Only one public-key option is added, so the request asks for passkeys alone and no saved
        // passwords.
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetPublicKeyCredentialOption(requestJson))
                .build();
        credentialManager.getCredentialAsync(activity, request, new CancellationSignal(), executor, callback);
    }
}
