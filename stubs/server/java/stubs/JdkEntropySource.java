package stubs;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import org.spongycastle.crypto.prng.EntropySource;
import org.spongycastle.crypto.prng.EntropySourceProvider;

/**
 * Host setting, not the app's code: ProtocolFragment puts Spongy Castle 1.58 first among the
 * JVM's security providers, and on Java 9+ its DRBG cannot find the JVM's seed source, so every
 * later new SecureRandom() fails ("DRBG$Default.random is null"): TLS to the stand-in servers,
 * Tink, the keystore stand-in. Named by -Dorg.spongycastle.drbg.entropysource (pom.xml), this
 * seeds Spongy Castle's DRBG from the JDK's own generator, as the platform's does on a device.
 */
public class JdkEntropySource implements EntropySourceProvider {
    @Override
    public EntropySource get(int bitsRequired) {
        SecureRandom random;
        try {
            random = SecureRandom.getInstance("DRBG", "SUN");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return new EntropySource() {
            @Override
            public boolean isPredictionResistant() {
                return false;
            }

            @Override
            public byte[] getEntropy() {
                byte[] bytes = new byte[(bitsRequired + 7) / 8];
                // These bytes are output of the JDK's DRBG, not raw seed entropy.
                random.nextBytes(bytes);
                return bytes;
            }

            @Override
            public int entropySize() {
                return bitsRequired;
            }
        };
    }
}
