/*
 * Supplies DES secret keys through two KeyProvider constants. PIN keeps an RSA key pair in the
 * Android keystore under an alias given by the caller, creating the pair on first use. It then
 * derives the DES key from the text form of the private key, and remove deletes the alias. LEGACY
 * builds its DES key from a fixed byte array and has nothing to remove. Failures are logged or
 * printed and end in a null key rather than an exception, so callers must handle null.
 */
package ru.pelraro.fragments.settings.pin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.support.annotation.Nullable;

import com.google.api.client.util.Charsets;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.security.auth.x500.X500Principal;

import ru.pelraro.util.log.Log;

public enum KeyStore implements KeyProvider {
    PIN{
        public static final String ANDROID_KEY_STORE = "AndroidKeyStore";
        public final transient Log LOG = Log.getLog(KeyStore.class);

        @Nullable
        @Override
        public SecretKey getSecretKey(String app_key, Context context) {
            // The app_key alias selects the keystore entry. getOrCreateKeyEntry returns null on
            // any keystore failure, and null also fails the instanceof test below, so that case
            // logs and returns null as well.
            final java.security.KeyStore.Entry entry = getOrCreateKeyEntry(context, app_key);
            if (!(entry instanceof java.security.KeyStore.PrivateKeyEntry)) {
                LOG.e("Not an instance of a PrivateKeyEntry");
                return null;
            }
            java.security.KeyStore.PrivateKeyEntry privateKeyEntry = (java.security.KeyStore.PrivateKeyEntry) entry;
            // The DES key material is the UTF-8 bytes of the private key's toString text.
            // DESKeySpec reads only the first eight bytes and throws InvalidKeyException when
            // there are fewer.
            String privateKey = privateKeyEntry.getPrivateKey().toString();
            byte[] passwordAsBytes = privateKey.getBytes(Charsets.UTF_8);
            try {
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                KeySpec keySpec = new DESKeySpec(passwordAsBytes);
                return keyFactory.generateSecret(keySpec);
            } catch (InvalidKeySpecException e) {
                LOG.e("getSecretKey ", e);
            } catch (NoSuchAlgorithmException e) {
                LOG.e("getSecretKey ", e);
            } catch (InvalidKeyException e) {
                LOG.e("getSecretKey ", e);
            }
            return null;
        }

        private java.security.KeyStore.Entry getOrCreateKeyEntry(Context context, String keyLable) {
            try {
                java.security.KeyStore ks = java.security.KeyStore.getInstance(ANDROID_KEY_STORE);
                // The Android keystore is loaded with no stream or password. Loading is required
                // before containsAlias or getEntry may be called.
                ks.load(null);
                // A missing alias triggers key generation and the entry is then read back. So the
                // first call for a label creates the pair, and later calls reuse the same one.
                if (!ks.containsAlias(keyLable)) {
                    createKey(context, keyLable);
                }
                return ks.getEntry(keyLable, null);
            } catch (IOException e) {
                LOG.e("getKeyEntry error ", e);
            } catch (CertificateException e) {
                LOG.e("getKeyEntry error ", e);
            } catch (NoSuchAlgorithmException e) {
                LOG.e("getKeyEntry error ", e);
            } catch (UnrecoverableEntryException e) {
                LOG.e("getKeyEntry error ", e);
            } catch (InvalidAlgorithmParameterException e) {
                LOG.e("getKeyEntry error ", e);
            } catch (NoSuchProviderException e) {
                LOG.e("getKeyEntry error ", e);
            } catch (KeyStoreException e) {
                LOG.e("getKeyEntry error ", e);
            }
            return null;
        }

        // Builds the generation spec for the alias: a validity window from now until 999 years
        // later, serial number 1 and a fixed subject. The keystore uses these for the certificate
        // it stores with the pair.
        @SuppressLint("NewApi")
        AlgorithmParameterSpec getAlgorithmParameterSpec(Context context, String keyLable) {
            Calendar startNow = Calendar.getInstance();
            Date timeStart = startNow.getTime();
            // Calendar.add changes startNow in place, so timeStart has to be read before the years
            // are added.
            startNow.add(Calendar.YEAR, 999);
            Date timeEnd = startNow.getTime();
            AlgorithmParameterSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keyLable)
                    .setStartDate(timeStart)
                    .setEndDate(timeEnd)
                    .setSerialNumber(BigInteger.valueOf(1))
                    .setSubject(new X500Principal("CN=ru.pelraro.pin"))
                    .build();
            return spec;
        }

        private void createKey(Context context, String keyLable) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
            // Generating through the AndroidKeyStore provider stores the pair under the spec's
            // alias. The returned KeyPair is dropped because getOrCreateKeyEntry reads the entry
            // back from the store.
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            final AlgorithmParameterSpec spec = getAlgorithmParameterSpec(context, keyLable);
            generator.initialize(spec);
            generator.generateKeyPair();
        }

        // Deletes the entry only when the alias exists, so an unknown label is a no-op. Errors are
        // printed, not thrown.
        @Override
        public void remove(String keyLabel) {
            try {
                java.security.KeyStore ks = java.security.KeyStore.getInstance(ANDROID_KEY_STORE);
                ks.load(null);
                if (ks.containsAlias(keyLabel))
                    ks.deleteEntry(keyLabel);
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    },
    /**
     * Derives its DES key from a fixed eight-byte array without touching any keystore. It ignores
     * app_key and context, so every call yields an equal key, and it returns null only if key
     * creation fails.
     */
    LEGACY{
        @Override
        public SecretKey getSecretKey(String app_key, Context context) {
            try {
                // placeholder key bytes
                byte[] passwordAsBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                KeySpec keySpec = new DESKeySpec(passwordAsBytes);
                return keyFactory.generateSecret(keySpec);
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void remove(String keyLable) {
            //do nothing
        }
    };
}
