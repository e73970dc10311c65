/*
 * Binds the cipher base to XChaCha20Core, whose nonces are 24 bytes (192 / 8).
 */
package crypto.chacha20;

import java.security.InvalidKeyException;

public final class XChaCha20Key extends ChaCha20CipherBase {

    public XChaCha20Key(byte[] keyBytes) throws InvalidKeyException {
        super(keyBytes);
    }

    @Override
    ChaCha20Core createCore(byte[] key, int initialCounter)
            throws InvalidKeyException {
        // Each call builds a new core from the given key and counter; none is cached here.
        return new XChaCha20Core(key, initialCounter);
    }
}
