package crypto.chacha20;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

import prf.PseudoRandomFunction;
import primitives.MacPrimitive;

/**
 * A MAC whose tag is the output of a pseudo-random function cut to a fixed tag size.
 */
public class TruncatedMac implements MacPrimitive {
  private final PseudoRandomFunction mac;
  private final int tagSize;

  /**
   * Tags shorter than 10 bytes are refused. The PRF is also run once here, so parameters it
   * rejects fail at construction rather than on first use.
   */
  public TruncatedMac(PseudoRandomFunction mac, int tagSize) throws GeneralSecurityException {
    this.mac = mac;
    this.tagSize = tagSize;

    if (tagSize < 10) {
      throw new InvalidAlgorithmParameterException("tag size too small, need at least 10 bytes");
    }

    // Runs the MAC over an empty string to get a sanity check for the given input parameters.
    mac.compute(new byte[] {/* empty */}, tagSize);
  }

  /**
   * Computes the MAC and verifies that it is equal to tag.
   *
   * @throws GeneralSecurityException if the MAC verification fails
   */
  @Override
  public void verify(byte[] tag, byte[] data) throws GeneralSecurityException {
    // The tag is recomputed from data with the stored tag size and compared whole, so a tag of any
    // other length fails. Any mismatch surfaces as the same exception, with no detail on where it
    // differed.
    if (!ByteArrays.equal(computeMac(data), tag)) {
      throw new GeneralSecurityException("invalid MAC");
    }
  }

  @Override
  public byte[] computeMac(byte[] data) throws GeneralSecurityException {
    // Output is always tagSize bytes, whatever the data length.
    return mac.compute(data, tagSize);
  }
}
