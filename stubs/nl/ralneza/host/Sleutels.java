/*
 * Stand-in for Android's key store, which Robolectric lacks: a JCA provider named AndroidKeyStore
 * with the KeyStore and the AES KeyGenerator (taking a KeyGenParameterSpec), keys in memory.
 */
package nl.ralneza.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class Sleutels extends Provider {

    private static final Map<String, SecretKey> SLEUTELS = new ConcurrentHashMap<>();

    public Sleutels() {
        super("AndroidKeyStore", "1.0", "keys in memory");
        put("KeyStore.AndroidKeyStore", Opslag.class.getName());
        put("KeyGenerator.AES", Maker.class.getName());
    }

    public static void installeer() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new Sleutels());
    }

    /** All keys gone, as when the phone's fingerprints change. */
    public static void vergeet() {
        // Clearing drops the keys outright, so getKey then gives null, whereas Android keeps such
        // keys and throws KeyPermanentlyInvalidatedException when they are used.
        SLEUTELS.clear();
    }

    public static final class Maker extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {
            // Only the alias is read; unlike Android, this stub ignores key size, purposes, modes
            // and any user-authentication requirement, so it never enforces them.
            alias = ((KeyGenParameterSpec) p).getKeystoreAlias();
        }

        @Override
        protected void engineInit(SecureRandom r) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineInit(int n, SecureRandom r) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            // A SecretKeySpec returns its raw bytes from getEncoded, unlike Android keystore keys,
            // whose getEncoded gives null.
            SecretKey k = new SecretKeySpec(b, "AES");
            SLEUTELS.put(alias, k);
            return k;
        }
    }

    public static final class Opslag extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] ww) {
            return SLEUTELS.get(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            SLEUTELS.remove(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return SLEUTELS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(SLEUTELS.keySet());
        }

        @Override
        public int engineSize() {
            return SLEUTELS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return SLEUTELS.containsKey(alias);
        }

        @Override
        public void engineLoad(InputStream in, char[] ww) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key k, char[] ww, Certificate[] keten) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] k, Certificate[] keten) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate c) {
            return null;
        }

        @Override
        public void engineStore(OutputStream uit, char[] ww) {
            throw new UnsupportedOperationException();
        }
    }
}
