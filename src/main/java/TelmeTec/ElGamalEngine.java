package TelmeTec;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ElGamalKeyPairGenerator;
import org.bouncycastle.crypto.generators.ElGamalParametersGenerator;
import org.bouncycastle.crypto.params.ElGamalKeyGenerationParameters;
import org.bouncycastle.crypto.params.ElGamalParameters;
import org.bouncycastle.crypto.params.ElGamalPrivateKeyParameters;
import org.bouncycastle.crypto.params.ElGamalPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * ElGamal encryption over Bouncy Castle (the JDK has none). Keys travel as KeyParameters holding
 * p, g, y and x; a ciphertext is its two halves (gamma, phi).
 */
public class ElGamalEngine
{
	private final SecureRandom random = new SecureRandom();
	private int keySize = 1024;
	private ElGamalParameters parameters;
	private BigInteger y, x;

	public void reset()
	{
		parameters = null;
		y = x = null;
	}

	public int getKeySize()
	{
		return parameters != null ? parameters.getP().bitLength() : keySize;
	}

	public void setKeySize(int bits)
	{
		keySize = bits;
	}

	/**
	 * Generates new parameters and a key pair of the key size.
	 *
	 * @param withPrivate true puts the secret x into the result
	 * @param keep        true also makes the pair this engine's key
	 */
	public KeyParameters generateKeyPair(boolean withPrivate, boolean keep) throws EngineException
	{
		ElGamalParametersGenerator parametersGenerator = new ElGamalParametersGenerator();
		parametersGenerator.init(keySize, 20, random);
		ElGamalParameters generated = parametersGenerator.generateParameters();
		ElGamalKeyPairGenerator generator = new ElGamalKeyPairGenerator();
		generator.init(new ElGamalKeyGenerationParameters(random, generated));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		BigInteger publicValue = ((ElGamalPublicKeyParameters) pair.getPublic()).getY();
		BigInteger secret = ((ElGamalPrivateKeyParameters) pair.getPrivate()).getX();
		KeyParameters kp = new KeyParameters();
		kp.writeBytes(CryptoUtil.toUnsignedBytes(generated.getP()));
		kp.writeBytes(CryptoUtil.toUnsignedBytes(generated.getG()));
		kp.writeBytes(CryptoUtil.toUnsignedBytes(publicValue));
		kp.writeBytes(withPrivate ? CryptoUtil.toUnsignedBytes(secret) : new byte[0]);
		if (keep)
		{
			parameters = generated;
			y = publicValue;
			x = secret;
		}
		return kp;
	}

	public void setKey(KeyParameters kp) throws EngineException
	{
		parameters = new ElGamalParameters(new BigInteger(1, kp.readBytes()), new BigInteger(1, kp.readBytes()));
		y = new BigInteger(1, kp.readBytes());
		byte[] secret = kp.hasMore() ? kp.readBytes() : new byte[0];
		x = secret.length > 0 ? new BigInteger(1, secret) : null;
	}

	public byte[][] encrypt(byte[] data) throws EngineException
	{
		if (parameters == null)
			throw new EngineException(102, "No key specified.");
		byte[] block = process(true, new ParametersWithRandom(new ElGamalPublicKeyParameters(y, parameters), random), data);
		byte[][] halves = new byte[2][block.length / 2];
		System.arraycopy(block, 0, halves[0], 0, halves[0].length);
		System.arraycopy(block, halves[0].length, halves[1], 0, halves[1].length);
		return halves;
	}

	public byte[] decrypt(byte[][] halves) throws EngineException
	{
		if (x == null)
			throw new EngineException(102, "No private key specified.");
		byte[] block = new byte[halves[0].length + halves[1].length];
		System.arraycopy(halves[0], 0, block, 0, halves[0].length);
		System.arraycopy(halves[1], 0, block, halves[0].length, halves[1].length);
		return process(false, new ElGamalPrivateKeyParameters(x, parameters), block);
	}

	private byte[] process(boolean encrypt, org.bouncycastle.crypto.CipherParameters key, byte[] data) throws EngineException
	{
		try
		{
			org.bouncycastle.crypto.engines.ElGamalEngine engine = new org.bouncycastle.crypto.engines.ElGamalEngine();
			engine.init(encrypt, key);
			return engine.processBlock(data, 0, data.length);
		}
		catch (RuntimeException e)
		{
			throw new EngineException(104, "ElGamal " + (encrypt ? "encryption" : "decryption") + " failed: " + CertException.describe(e));
		}
	}
}
