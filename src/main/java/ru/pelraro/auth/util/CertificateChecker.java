package ru.pelraro.auth.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Lets only our own apps use the account services: the calling package must be installed, must be
 * the client it says it is, and must be signed with the same certificate as this app.
 */
public class CertificateChecker {

    private final CheckParams mParams;

    public CertificateChecker(CheckParams params) {
        mParams = params;
    }

    public void check(String callerPackage) throws InvalidCertificate, UnknownPackage, NotInternalClient {
        Context context = mParams.getContext();
        PackageManager packageManager = context.getPackageManager();
        if (TextUtils.isEmpty(callerPackage)) {
            throw new UnknownPackage("No package for the caller");
        }
        try {
            packageManager.getPackageInfo(callerPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnknownPackage("Package " + callerPackage + " is not installed");
        }
        // The client name the caller gives must be its own package.
        if (!callerPackage.equals(mParams.getClient())) {
            throw new NotInternalClient("Client " + mParams.getClient() + " does not match package " + callerPackage);
        }
        if (packageManager.checkSignatures(context.getPackageName(), callerPackage) != PackageManager.SIGNATURE_MATCH) {
            throw new InvalidCertificate("Package " + callerPackage + " is signed with another certificate");
        }
    }

    public static class CheckParams {
        private final Context mContext;
        private final String mClient;

        public CheckParams(Context context, String client) {
            mContext = context;
            mClient = client;
        }

        public Context getContext() {
            return mContext;
        }

        public String getClient() {
            return mClient;
        }
    }

    public static class InvalidCertificate extends Exception {
        public InvalidCertificate(String message) {
            super(message);
        }
    }

    public static class UnknownPackage extends Exception {
        public UnknownPackage(String message) {
            super(message);
        }
    }

    public static class NotInternalClient extends Exception {
        public NotInternalClient(String message) {
            super(message);
        }
    }
}
