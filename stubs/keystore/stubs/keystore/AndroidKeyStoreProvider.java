// Stand-in for a device part Robolectric lacks: the device keystore provider "AndroidKeyStore".
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The "AndroidKeyStore" keystore and its AES key and EC key pair generators, keeping real keys in
 * memory under their aliases. A generator initialised with a KeyGenParameterSpec stores the key it
 * makes under the spec's alias, as the device's does; the keys are plain SecretKeySpecs that the
 * JDK's own AES/GCM cipher takes. An EC key pair's entry holds the private key and a self-signed
 * certificate with the spec's subject, serial number and validity (the LAN sync's TLS identity).
 * DeviceApplication installs it when Robolectric starts the app.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Certificate[]> CHAINS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Puts this provider in place of any earlier one (an earlier Robolectric sandbox's). */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return CHAINS.get(alias); }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain[0];
        }
        /**
         * This stub has no creation date for any alias and gives null, unlike the device keystore,
         * which returns when the entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * The password is ignored and the chain is not kept, so such an entry has no certificate;
         * the device keystore stores the chain with the key.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        /**
         * Certificate-only entries are refused here, though the device keystore accepts them.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CHAINS.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store and load do nothing here; on the device, store throws
         * UnsupportedOperationException and load rejects a stream or password.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        /**
         * Initialising without a spec is accepted here, and the key then gets no alias; the
         * device's AES generator throws unless given a KeyGenParameterSpec.
         */
        @Override protected void engineInit(SecureRandom random) { this.random = random; }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            bits = keysize;
            this.random = random;
        }

        /** Takes the alias and size from the KeyGenParameterSpec (read by name: it may come from another class loader). */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) bits = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a KeyGenParameterSpec", e);
            }
            if (random != null) this.random = random;
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private Object spec;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        /**
         * Accepted here, and the pair made afterwards is not stored; the device's generator
         * requires a KeyGenParameterSpec.
         */
        @Override public void initialize(int keysize, SecureRandom random) {
            bits = keysize;
            if (random != null) this.random = random;
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = params;
            int size = (Integer) read("getKeySize");
            if (size > 0) bits = size;
            if (random != null) this.random = random;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Every size but 384 and 521 gives P-256 here, including 224, which the device
                // keystore makes on its own curve.
                generator.initialize(new ECGenParameterSpec(bits == 384 ? "secp384r1" : bits == 521 ? "secp521r1" : "secp256r1"), random);
                KeyPair pair = generator.generateKeyPair();
                if (spec == null) return pair;
                X500Principal subject = (X500Principal) read("getCertificateSubject");
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        subject, (BigInteger) read("getCertificateSerialNumber"), (Date) read("getCertificateNotBefore"),
                        (Date) read("getCertificateNotAfter"), subject, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                String alias = (String) read("getKeystoreAlias");
                KEYS.put(alias, pair.getPrivate());
                CHAINS.put(alias, new Certificate[] {certificate});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("EC key pair not made", e);
            }
        }

        /** A KeyGenParameterSpec getter, called by name (the spec may come from another class loader). */
        private Object read(String getter) {
            try {
                return spec.getClass().getMethod(getter).invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a KeyGenParameterSpec", e);
            }
        }
    }
}
