/*
 * Defines the binder contract for the OAuth info service and the server-side Stub that decodes
 * calls. onTransact maps each transaction code to getOAuthInfo or getAccounts. It checks the
 * interface token, reads the client string, calls the implementation, then writes a no-exception
 * header and the result behind a presence marker. A caller has to write the same descriptor, codes
 * and argument order.
 */
package ru.pelraro.mailapp.service.oauth;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of OAuthInfoService (the form aidl generates): the sign-in button info and the
 * list of accounts, each asked for by a client id.
 */
public interface IOAuthInfoService extends IInterface {

    OAuthInfo getOAuthInfo(String client) throws RemoteException;

    Bundle getAccounts(String client) throws RemoteException;

    abstract class Stub extends Binder implements IOAuthInfoService {

        private static final String DESCRIPTOR = "ru.pelraro.mailapp.service.oauth.IOAuthInfoService";
        /**
         * The codes follow one another from FIRST_CALL_TRANSACTION. A caller must send the same
         * numbers, so reordering them breaks existing clients.
         */
        static final int TRANSACTION_getOAuthInfo = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getAccounts = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in the same process hand back
            // this object instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // INTERFACE_TRANSACTION is the framework's descriptor query. It is answered
                    // without calling either method.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getOAuthInfo: {
                    // enforceInterface checks that the caller wrote this descriptor first and
                    // throws a SecurityException if it did not.
                    data.enforceInterface(DESCRIPTOR);
                    OAuthInfo result = getOAuthInfo(data.readString());
                    // The reply reads as an exception header, then 1 or 0 for present or null,
                    // then the parcelled value. The client reads in the same order.
                    reply.writeNoException();
                    writeNullable(reply, result, flags);
                    return true;
                }
                case TRANSACTION_getAccounts: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getAccounts(data.readString());
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * A null result is written as a single 0 with no body. A present one is written as 1
         * followed by the parcel.
         */
        private static void writeNullable(Parcel reply, OAuthInfo result, int flags) {
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }
    }
}
