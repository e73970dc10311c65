package crypto.chacha20;

import java.security.SecureRandom;

/**
 * SecureRandoms provides random bytes from one SecureRandom instance per thread.
 */
public abstract class SecureRandoms {
    /**
     * One generator per thread, so threads never share or contend for an instance.
     */
    private static final ThreadLocal<SecureRandom> threadLocalRandom =
            new ThreadLocal() {
                @Override
                protected SecureRandom initialValue() {
                    return newSecureRandom();
                }
            };

    /**
     * Generates a new SecureRandom object.
     */
    private static SecureRandom newSecureRandom() {
        // Drawing one value here makes the instance seed itself when it is created, not during a
        // caller's first request.
        SecureRandom random = new SecureRandom();
        random.nextLong();
        return random;
    }

    /**
     * return a secure random array.
     */
    public static byte[] randomBytes(int bytes) {
        // The result holds exactly the requested number of bytes.
        byte[] b = new byte[bytes];
        threadLocalRandom.get().nextBytes(b);
        return b;
    }
}
