package crypto.chacha20;

import java.security.InvalidKeyException;
import java.util.Arrays;

/**
 * XChaCha20Core uses 192-bit nonces: a subkey is derived from the key and the first four nonce
 * words with HChaCha20, and the last two nonce words go into the ChaCha20 state.
 */
class XChaCha20Core extends ChaCha20Core {

    XChaCha20Core(byte[] key, int initialCounter) throws InvalidKeyException {
        super(key, initialCounter);
    }

    /**
     * Returns an 8-word subkey derived from the key and four nonce words. Words 4-11 of the
     * rounded state are dropped.
     */
    static int[] hChaCha20(int[] key, int[] inputNonce) {
        int[] state = new int[16];
        setConstantsAndKey(state, key);
        state[12] = inputNonce[0];
        state[13] = inputNonce[1];
        state[14] = inputNonce[2];
        state[15] = inputNonce[3];

        performRounds(state);

        // The derived subkey is made of words 0-3 and 12-15 of the state.
        state[4] = state[12];
        state[5] = state[13];
        state[6] = state[14];
        state[7] = state[15];
        // Words 0-3 are already in place, and words 4-7 now hold the former words 12-15.
        return Arrays.copyOf(state, 8);  // keep the first eight words
    }

    @Override
    int[] initialState(int[] inputNonce, int initialCounter) {
        // getNonceSize() / 4 = 24 / 4 = 6 words. A 4-word nonce is rejected with "got a 128-bit
        // nonce".
        if (inputNonce.length != getNonceSize() / 4) {
            throw new IllegalArgumentException(
                    String.format(
                            "XChaCha20 uses 192-bit nonces, but got a %d-bit nonce", inputNonce.length * 32));
        }

        int[] state = new int[16];
        // Only nonce words 0-3 feed the subkey. Words 4 and 5 go straight into the state below.
        setConstantsAndKey(state, hChaCha20(key, inputNonce));
        state[12] = initialCounter;
        // Word 13 is always zero, so the last nonce slot holds zero followed by nonce words 4 and
        // 5.
        state[13] = 0;
        state[14] = inputNonce[4];
        state[15] = inputNonce[5];
        return state;
    }

    @Override
    int getNonceSize() {
        return 192 / 8;
    }
}
