/*
 * Wraps the androidx Credential Manager for passkeys: create() registers a new public-key
 * credential and get() requests an assertion, both from a caller-supplied WebAuthn options JSON.
 * Each call is asynchronous, and the outcome comes back through the Result callback on the given
 * executor. On success it is the platform's response JSON; on failure it is an error type and
 * message. No state is kept between calls.
 */
package com.raldelor.safety;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.Collections;
import java.util.concurrent.Executor;

public final class PasskeyClient {
    private PasskeyClient() {}

    /**
     * The type passed to failed is the platform exception type, or "unexpected" when a credential
     * of another kind comes back.
     */
    public interface Result { void ok(String json); void failed(String type, String message); }

    /**
     * A fresh CredentialManager and CancellationSignal are made for each call; optionsJson is
     * passed through unchanged.
     */
    public static void create(Context context, String optionsJson, Executor executor, Result result) {
        CredentialManager manager = CredentialManager.create(context);

        manager.createCredentialAsync(context, new CreatePublicKeyCredentialRequest(optionsJson), new CancellationSignal(), executor, new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
            public void onResult(CreateCredentialResponse response) {
                // Any other response subtype is reported as a failure rather than cast.
                if (response instanceof CreatePublicKeyCredentialResponse)
                    result.ok(((CreatePublicKeyCredentialResponse) response).getRegistrationResponseJson());
                else result.failed("unexpected", "Not a passkey response");
            }

            public void onError(CreateCredentialException error) {
                // String.valueOf turns a null message into the text "null", so failed never
                // receives a null message.
                result.failed(error.getType(), String.valueOf(error.getMessage()));
            }
        });
    }

    public static void get(Context context, String optionsJson, Executor executor, Result result) {
        // The request holds a single passkey option; the result is still type-checked below before
        // its JSON is read.
        GetCredentialRequest request = new GetCredentialRequest(Collections.singletonList(new GetPublicKeyCredentialOption(optionsJson)));

        CredentialManager.create(context).getCredentialAsync(context, request, new CancellationSignal(), executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            public void onResult(GetCredentialResponse response) {
                Credential credential = response.getCredential();
                if (credential instanceof PublicKeyCredential)
                    result.ok(((PublicKeyCredential) credential).getAuthenticationResponseJson());
                else result.failed("unexpected", "Not a passkey response");
            }

            public void onError(GetCredentialException error) {
                result.failed(error.getType(), String.valueOf(error.getMessage()));
            }
        });
    }
}
