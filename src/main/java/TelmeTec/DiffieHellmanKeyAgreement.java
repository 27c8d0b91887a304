/*
 * Reads two unsigned big integers in order from the key parameters, mapping any read failure to
 * error 280, then initializes with n.
 */
package TelmeTec;

import java.math.BigInteger;

class DiffieHellmanKeyAgreement extends KeyAgreement {
  
  public DiffieHellmanKeyAgreement(KeyParameters kp, String n) {
    try {
      firstComponent = new BigInteger(1, kp.readBytes());
      secondComponent = new BigInteger(1, kp.readBytes());
    } catch (Exception e) {
      throw new CryptoException(280, "Error decoding key: password was incorrect.");
    }
    initialize(n);
  }
  
}
