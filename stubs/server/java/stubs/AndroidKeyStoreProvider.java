package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device keystore (not Android's): a JCA provider named "AndroidKeyStore" with
 * the KeyStore and the AES KeyGenerator that androidx.security.crypto's MasterKey and Tink's
 * AndroidKeystoreKmsClient ask for. KeyGenerator.init takes the KeyGenParameterSpec they pass,
 * makes a real AES key of its size and stores it under its alias. As on a device, the key
 * material never leaves the keystore (getEncoded() is null): the provider's own
 * "AES/GCM/NoPadding" cipher uses it, with a fresh 12-byte IV for each encryption. Keys live in
 * this process's memory only. Installed by the start and the tests (install()), never by the app.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** alias to key; one store for the whole process, as the device has one keystore. */
    private static final Map<String, KeyEntry> KEYS = new ConcurrentHashMap<>();

    private static final class KeyEntry {
        final SecretKey key;
        final Date created = new Date();

        KeyEntry(SecretKey key) {
            this.key = key;
        }
    }

    /** A key of this keystore: usable only by its cipher, its material not exported. */
    static final class KeystoreKey implements SecretKey {
        private static final long serialVersionUID = 1L;
        private final transient byte[] material;

        KeystoreKey(byte[] material) {
            this.material = material;
        }

        @Override
        public String getAlgorithm() {
            return "AES";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /** The JDK's generator (not whichever provider comes first in the list). */
    private static SecureRandom jdkRandom() {
        try {
            return SecureRandom.getInstance("DRBG", "SUN");
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Device keystore stand-in (keys in memory)");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("Cipher.AES/GCM/NoPadding", GcmCipher.class.getName());
        put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", KeystoreKey.class.getName());
    }

    /**
     * Adds the provider after the JVM's own ones (so plain "AES" requests still go to them).
     * Does nothing when a provider of this name is already installed in this process.
     */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The keystore: reads and deletes the keys the generator made. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyEntry entry = KEYS.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            KeyEntry entry = KEYS.get(alias);
            return entry == null ? null : new KeyStore.SecretKeyEntry(entry.key);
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
            KeyEntry entry = KEYS.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (!(key instanceof SecretKey))
                throw new UnsupportedOperationException("only secret keys are kept");
            KEYS.put(alias, new KeyEntry((SecretKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not kept");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Android's AndroidKeyStore accepts trusted certificate entries; this stub refuses
            // them, so engineIsCertificateEntry below is always false.
            throw new UnsupportedOperationException("certificates are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore lives in memory");
        }

        /** Like the device keystore, it is loaded with no stream; there is nothing to read. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null)
                throw new UnsupportedOperationException("the keystore lives in memory");
        }
    }

    /**
     * AES key generator taking a KeyGenParameterSpec. The spec is read by reflection: under
     * Robolectric each sandbox loads its own copy of the android classes.
     */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        /**
         * Android's AndroidKeyStore makes a 128-bit AES key when the KeyGenParameterSpec names no
         * size; this stub falls back to 256 bits instead.
         */
        private int keySize = 256;
        private SecureRandom random = jdkRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec naming the alias");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
                throw new InvalidAlgorithmParameterException("expected a KeyGenParameterSpec, got " + params);
            try {
                // Only the alias and key size are read from the spec. Its purposes, block modes,
                // paddings and user-authentication settings are ignored here, whereas Android
                // binds the key to them and refuses cipher use outside them.
                Method getAlias = params.getClass().getMethod("getKeystoreAlias");
                Method getSize = params.getClass().getMethod("getKeySize");
                alias = (String) getAlias.invoke(params);
                int size = (Integer) getSize.invoke(params);
                if (size > 0)
                    keySize = size;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (keySize != 128 && keySize != 192 && keySize != 256)
                throw new InvalidAlgorithmParameterException("unsupported AES key size " + keySize);
            if (random != null)
                this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec naming the alias");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null)
                throw new IllegalStateException("not initialized");
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            SecretKey key = new KeystoreKey(bytes);
            KEYS.put(alias, new KeyEntry(key));
            return key;
        }
    }

    /**
     * AES/GCM/NoPadding with a key of this keystore, done by the JDK's own cipher. Encryption
     * without parameters picks a fresh 12-byte IV (getIV() returns it), as the device keystore does.
     */
    public static final class GcmCipher extends CipherSpi {
        private static final int IV_BYTES = 12;
        private static final int TAG_BITS = 128;
        private Cipher delegate;
        private byte[] iv;

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!mode.equalsIgnoreCase("GCM"))
                throw new NoSuchAlgorithmException("only GCM");
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!padding.equalsIgnoreCase("NoPadding"))
                throw new NoSuchPaddingException("only NoPadding");
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return delegate.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return iv == null ? null : iv.clone();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            if (iv == null)
                return null;
            try {
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("GCM", "SunJCE");
                parameters.init(new GCMParameterSpec(TAG_BITS, iv));
                return parameters;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random)
                throws InvalidKeyException {
            try {
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof KeystoreKey))
                throw new InvalidKeyException("not a key of this keystore");
            GCMParameterSpec spec;
            // By default Android's keystore requires randomized encryption and rejects a
            // caller-supplied IV when encrypting. This stub accepts a GCMParameterSpec in any mode
            // and encrypts with the caller's IV.
            if (params instanceof GCMParameterSpec) {
                spec = (GCMParameterSpec) params;
            } else if (params == null && (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE)) {
                byte[] fresh = new byte[IV_BYTES];
                (random != null ? random : jdkRandom()).nextBytes(fresh);
                spec = new GCMParameterSpec(TAG_BITS, fresh);
            } else {
                throw new InvalidAlgorithmParameterException("needs a GCMParameterSpec");
            }
            try {
                delegate = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
            delegate.init(opmode, new SecretKeySpec(((KeystoreKey) key).material, "AES"), spec);
            iv = spec.getIV();
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                engineInit(opmode, key, params == null ? null : params.getParameterSpec(GCMParameterSpec.class), random);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        protected void engineUpdateAAD(byte[] src, int offset, int len) {
            delegate.updateAAD(src, offset, len);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return delegate.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return delegate.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return delegate.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return delegate.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
