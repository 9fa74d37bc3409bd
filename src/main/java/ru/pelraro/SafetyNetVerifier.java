/*
 * Runs a SafetyNet attestation request and keeps the decoded JWS payload as a JSON string for
 * later reads. startVerification clears the previous outcome, builds a nonce, and sends it with
 * the API key from resources. Replies carry a generation number, so only the latest request
 * reaches the shared success and failure listeners. Those listeners discard the reply after
 * cancel, store the payload on success, and only log on failure. getAttestationResult stays null
 * until a valid reply arrives.
 */
package ru.pelraro;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.my.mail.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.PlayServicesUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "SafetyVerifyManager")
public class SafetyNetVerifier {

    private static final Log LOG = Log.getLog(SafetyNetVerifier.class);

    /**
     * SecureRandom so the nonce's random prefix cannot be predicted from earlier values.
     */
    private final Random random = new SecureRandom();

    @Nullable
    private String attestationResult;
    /**
     * Set by cancel and cleared by reset; it is checked only when a reply arrives, so the request
     * itself still completes.
     */
    private boolean cancelled;
    /**
     * Incremented per started request; each callback captures its value and drops the reply if a
     * newer request has begun. Example: start (1), start again (2); a late reply for 1 sees 2 and
     * is ignored.
     */
    private int requestGeneration;

    public static SafetyNetVerifier from(Context context) {
        return Locator.from(context).locate(SafetyNetVerifier.class);
    }

    public void startVerification(@NonNull Context context) {
        // Runs before the availability check, so a previous result and cancel flag are cleared
        // even when no request is sent.
        reset();
        final Context appContext = context.getApplicationContext();
        if (PlayServicesUtils.isAvailable(appContext)) {
            final byte[] nonce = buildNonce("com.my.mail" + System.currentTimeMillis());
            final String GOOGLE_API_KEY = appContext.getString(R.string.google_api_key);
            final int generation = ++requestGeneration;
            LOG.d("Started request in safetyNet API");
            SafetyNet.getClient(appContext)
                    .attest(nonce, GOOGLE_API_KEY)
                    .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                        @Override
                        public void onSuccess(SafetyNetApi.AttestationResponse response) {
                            if (generation == requestGeneration) {
                                successListener.onSuccess(response);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (generation == requestGeneration) {
                                failureListener.onFailure(e);
                            }
                        }
                    });
        } else {
            LOG.w("PlayServices is not available");
        }
    }

    public void cancel() {
        LOG.d("Cancel safetyNet request");
        cancelled = true;
    }

    @Nullable
    public String getAttestationResult() {
        return attestationResult;
    }

    private void reset() {
        attestationResult = null;
        cancelled = false;
    }

    /**
     * Result is 24 random bytes followed by the string's bytes in the platform default charset;
     * "com.my.mail" (11 characters) plus a 13-digit time gives 24 + 24 = 48 bytes with an
     * ASCII-compatible charset.
     */
    private byte[] buildNonce(String data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] nonce = new byte[24];
        random.nextBytes(nonce);
        try {
            // ByteArrayOutputStream writes to memory; the IOException catch exists only because
            // the inherited write(byte[]) declares it.
            bytes.write(nonce);
            bytes.write(data.getBytes(Charset.defaultCharset()));
        } catch (IOException ignore) {
        } finally {
            try {
                bytes.close();
            } catch (IOException e) {
                LOG.e(e.getMessage(), e);
            }
        }
        return bytes.toByteArray();
    }

    @Nullable
    private String parseJwsPayload(String jwsResult) {
        if (TextUtils.isEmpty(jwsResult)) {
            return null;
        }
        // split takes a regular expression, so the dot is escaped.
        final String[] jwsParts = jwsResult.split("\\.");
        if (jwsParts.length == 3) {
            String payload = jwsParts[1];
            byte[] payloadBytes = Base64.decode(payload, Base64.URL_SAFE);
            String result = new String(payloadBytes, Charset.defaultCharset());
            try {
                return new JSONObject(result).toString();
            } catch (JSONException ignore) {
                return null;
            }
        }
        return null;
    }

    /**
     * Shared by every request; startVerification's wrappers forward to it only for the current
     * generation.
     */
    private final OnSuccessListener<SafetyNetApi.AttestationResponse> successListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse response) {
            // reset clears the cancel flag along with the result, so the next request starts
            // fresh.
            if (cancelled) {
                LOG.d("SafetyNet request was cancelled");
                reset();
                return;
            }
            final String payload = parseJwsPayload(response.getJwsResult());
            // An empty or null payload leaves attestationResult as it was, which
            // startVerification's reset already set to null.
            if (!TextUtils.isEmpty(payload)) {
                LOG.d("On safety verify complete");
                attestationResult = payload;
            } else {
                LOG.w("Invalid jws response");
            }
        }
    };

    private final OnFailureListener failureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            if (cancelled) {
                LOG.d("SafetyNet request was cancelled");
                reset();
                return;
            }
            // An ApiException's status code is logged by its constant name, such as NETWORK_ERROR,
            // with its message.
            if (e instanceof ApiException) {
                final ApiException apiException = (ApiException) e;
                LOG.w("Error : Status code : " + CommonStatusCodes.getStatusCodeString(apiException.getStatusCode())
                        + ". Status message : " + apiException.getStatusMessage());
            } else {
                LOG.w("Error : " + e.getMessage());
            }
        }
    };
}
