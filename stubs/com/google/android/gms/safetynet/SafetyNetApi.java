// Stands in for Google Play services SafetyNet's API types: the attestation response carries the
// JWS result it was given.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class AttestationResponse {

        private final String mJwsResult;

        public AttestationResponse(String jwsResult) {
            mJwsResult = jwsResult;
        }

        public String getJwsResult() {
            return mJwsResult;
        }
    }
}
