/*
 * Runs one side of a Diffie-Hellman exchange with BigInteger arithmetic. initialize, or setModulus
 * plus setGenerator, fixes the group. generateKey draws a random exponent, and computePublicValue
 * stores generator^exponent mod modulus through setPeerValue. setExponent hands an unsigned value
 * to setLocalValue, and computeSecret, which getSecretBytes calls lazily, raises that stored value
 * to the exponent. The two subclasses route these setters into opposite fields. In both,
 * getPublicValue returns the computed power and computeSecret uses the setExponent value as the
 * base.
 */
package TelmeTec;

import java.math.BigInteger;

abstract class DiffieHellman
{
  public static final int DEFAULT_BIT_LENGTH = 2048;
    public static final String PRIME_HEX_512="ADFD5C434D5AD94D0A7A5C58678D02AE6B1FE7887373951C5AD5C061B28B673E9B61883E77E148D214F2ACB0F753FDE39B33419D82B073F3E7A04D341A269C5B";
    public static final String PRIME_HEX_2048 =
      "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
      "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
      "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
      "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
      "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
      "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
      "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
      "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF";

    /**
     * These fields are shared with the subclasses, which decide whether peerValue or localValue
     * holds the computed power. All start null, so the group must be set before any arithmetic.
     */
    protected BigInteger modulus = null;
    protected BigInteger generator = null;
    protected BigInteger exponent = null;
    protected BigInteger secret = null;
    protected BigInteger peerValue = null;
    protected BigInteger localValue = null;
    protected BigInteger spare = null;

    private int bitLength = 0;

    public byte[] getPublicValueBytes()
    {
      return generator.toByteArray();
    }


    public void setGenerator(byte[] generatorBytes)
    {
      // The bytes are read as two's complement here, unlike setModulus, which reads its bytes as
      // unsigned.
      generator = new BigInteger(generatorBytes);
    }


    public byte[] getModulusBytes()
    {
      // toByteArray adds a sign byte when the top bit is set, so a 256-byte modulus given to
      // setModulus can come back as 257 bytes.
      return modulus.toByteArray();
    }


    public void setModulus(byte[] modulusBytes)
    {
      // The bit length follows the byte count, not the value: 256 bytes give 2048 even when they
      // start with zero bytes.
      bitLength = modulusBytes.length * 8;
      modulus = new BigInteger(1, modulusBytes);
    }


    public abstract byte[] getPublicValue();


    public abstract void setPeerValue(BigInteger parm1);


    public abstract void setLocalValue(BigInteger parm1);


    public void regenerateKey()
    {
      generateKey(bitLength);
    }


    public void generateKey(int bits)
    {
      // Requests bits / 8 random bytes, so 2048 bits asks for 256 bytes, and reads them with the
      // signed BigInteger constructor. A bitLength still at 0 gives a zero-length array, which
      // makes that constructor throw NumberFormatException.
      computePublicValue(new BigInteger(CryptoUtil.randomBytes(bits / 8)));
    }


    public void computePublicValue(BigInteger d)
    {
      this.exponent = d;
      setPeerValue(generator.modPow(exponent, modulus));
    }


    public void setExponent(byte[] exponentBytes)
    {
      setLocalValue(new BigInteger(1, exponentBytes));
    }


    public void initialize(boolean isClient)
    {
      generator = new BigInteger("2", 10);

      if (isClient) {
        modulus = new BigInteger(PRIME_HEX_2048, 16);
        bitLength = 2048; }
      else {
        modulus = new BigInteger(PRIME_HEX_2048, 16);
        bitLength = 2048;
      }

      regenerateKey();
    }


    public abstract void computeSecret();


    public byte[] getSecretBytes()
    {
      // The secret is computed once and then kept. Later calls to generateKey or setExponent do
      // not reset it, so this keeps returning the first result.
      if (secret == null) {
        computeSecret();
      }

      return secret.toByteArray();
    }


    public int getBitLength()
    {
      return bitLength;
  }

  public static DiffieHellman newResponder() {
    return new DhResponder();
  }

  public static DiffieHellman newInitiator() {
    return new DhInitiator();
  }

  static class DhInitiator extends DiffieHellman {
    @Override
    public byte[] getPublicValue()
    {
      return localValue.toByteArray();
    }


    @Override
    public void setPeerValue(BigInteger newValue)
    {
      localValue = newValue;
    }


    @Override
    public void setLocalValue(BigInteger newValue)
    {
      peerValue = newValue;
    }


    @Override
    public void computeSecret()
    {
      secret = peerValue.modPow(exponent, modulus);
    }
  }

  static class DhResponder extends DiffieHellman {
    @Override
    public byte[] getPublicValue()
    {
      return peerValue.toByteArray();
    }


    @Override
    public void setPeerValue(BigInteger newValue)
    {
      peerValue = newValue;
    }


    @Override
    public void setLocalValue(BigInteger newValue)
    {
      localValue = newValue;
    }


    @Override
    public void computeSecret()
    {
      secret = localValue.modPow(exponent, modulus);
    }
  }
}
