package TelmeTec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.DigestFactory;

/**
 * The RSA engine of the RSA component: key generation (JDK), PKCS#1 v1.5 encryption through
 * RsaPadding, OAEP through the JDK, PKCS#1 signatures through RsaSigner and PSS signatures of a
 * ready hash through Bouncy Castle (the JDK's RSASSA-PSS hashes the message itself).
 */
public class AsymmetricCipher
{
	private final String algorithm;
	private int keySize;
	private KeyObject key = new KeyObject();

	public AsymmetricCipher(String algorithm, int keySize)
	{
		this.algorithm = algorithm;
		this.keySize = keySize;
	}

	public void reset()
	{
		key = new KeyObject();
	}

	public int getKeySize()
	{
		RSAPublicKey pub = key.publicKey;
		return pub != null ? pub.getModulus().bitLength() : key.privateKey != null ? key.privateKey.getModulus().bitLength() : keySize;
	}

	public void setKeySize(int bits)
	{
		keySize = bits;
	}

	/**
	 * The current key, generating a pair of the key size first when there is none.
	 *
	 * @param withPrivate true includes the private key
	 * @param withCrt     true keeps the private key's CRT values, false keeps only n and d
	 */
	public KeyObject exportKey(boolean withPrivate, boolean withCrt) throws CryptoException3
	{
		try
		{
			if (key.publicKey == null && key.privateKey == null)
			{
				KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
				generator.initialize(keySize);
				KeyPair pair = generator.generateKeyPair();
				key.publicKey = (RSAPublicKey) pair.getPublic();
				key.privateKey = (RSAPrivateKey) pair.getPrivate();
			}
			KeyObject result = new KeyObject();
			result.publicKey = key.publicKey;
			if (withPrivate && key.privateKey != null)
				result.privateKey = withCrt ? key.privateKey : (RSAPrivateKey) KeyFactory.getInstance(algorithm).generatePrivate(
						new RSAPrivateKeySpec(key.privateKey.getModulus(), key.privateKey.getPrivateExponent()));
			return result;
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new CryptoException3(101, "Cannot generate an RSA key of " + keySize + " bits: " + e.getMessage());
		}
	}

	public void setKey(KeyObject value) throws CryptoException3
	{
		if (value.publicKey == null && value.privateKey == null)
			throw new CryptoException3(102, "No Key specified.");
		key = new KeyObject();
		key.publicKey = value.publicKey;
		key.privateKey = value.privateKey;
	}

	private static String jcaHash(String name)
	{
		return name.toUpperCase().startsWith("SHA") && !name.contains("-") ? "SHA-" + name.substring(3) : name;
	}

	private Cipher oaep(int mode, java.security.Key k, byte[] label, String hash, String mgf1Hash) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
		cipher.init(mode, k, new OAEPParameterSpec(jcaHash(hash), "MGF1", new MGF1ParameterSpec(jcaHash(mgf1Hash)),
				new PSource.PSpecified(label)));
		return cipher;
	}

	public byte[] encrypt(byte[] data, boolean useOaep, byte[] label, String hash, String mgf1Hash) throws CryptoException3
	{
		if (key.publicKey == null)
			throw new CryptoException3(102, "No public key specified.");
		try
		{
			if (useOaep)
				return oaep(Cipher.ENCRYPT_MODE, key.publicKey, label, hash, mgf1Hash).doFinal(data);
			return RsaPadding.encrypt(data, CryptoUtil.toUnsignedBytes(key.publicKey.getModulus()),
					CryptoUtil.toUnsignedBytes(key.publicKey.getPublicExponent()), false);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException3(104, "RSA encryption failed: " + e.getMessage());
		}
		catch (DatabaseException e)
		{
			throw new CryptoException3(e.getCode(), e.getMessage());
		}
	}

	public byte[] decrypt(byte[] data, boolean useOaep, byte[] label, String hash, String mgf1Hash) throws CryptoException3
	{
		if (key.privateKey == null)
			throw new CryptoException3(102, "No private key specified.");
		try
		{
			if (useOaep)
				return oaep(Cipher.DECRYPT_MODE, key.privateKey, label, hash, mgf1Hash).doFinal(data);
			return RsaPadding.decrypt(data, CryptoUtil.toUnsignedBytes(key.privateKey.getModulus()),
					CryptoUtil.toUnsignedBytes(key.privateKey.getPrivateExponent()));
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException3(220, "RSA decryption failed: " + e.getMessage());
		}
		catch (DatabaseException e)
		{
			throw new CryptoException3(e.getCode(), e.getMessage());
		}
	}

	private static org.bouncycastle.crypto.Digest bcDigest(String hash) throws CryptoException3
	{
		switch (hash.toUpperCase().replace("-", ""))
		{
			case "MD5": return DigestFactory.createMD5();
			case "SHA1": return DigestFactory.createSHA1();
			case "SHA224": return DigestFactory.createSHA224();
			case "SHA256": return DigestFactory.createSHA256();
			case "SHA384": return DigestFactory.createSHA384();
			case "SHA512": return DigestFactory.createSHA512();
			default: throw new CryptoException3(101, "Unsupported hash algorithm: " + hash + ".");
		}
	}

	/** A PSS signer of a ready hash; a negative salt length means the hash length. */
	private static PSSSigner pss(String hash, int saltLength)
	{
		org.bouncycastle.crypto.Digest digest = bcDigest(hash);
		return PSSSigner.createRawSigner(new RSABlindedEngine(), digest, bcDigest(hash),
				saltLength < 0 ? digest.getDigestSize() : saltLength, PSSSigner.TRAILER_IMPLICIT);
	}

	public byte[] sign(byte[] hash, String hashName, boolean usePss, int saltLength) throws CryptoException3
	{
		if (key.privateKey == null)
			throw new CryptoException3(102, "No private key specified.");
		try
		{
			if (!usePss)
			{
				RsaSigner signer = new RsaSigner();
				signer.init(key);
				return signer.sign(hash, hashName);
			}
			PSSSigner signer = pss(hashName, saltLength);
			signer.init(true, new RSAKeyParameters(true, key.privateKey.getModulus(), key.privateKey.getPrivateExponent()));
			signer.update(hash, 0, hash.length);
			return signer.generateSignature();
		}
		catch (org.bouncycastle.crypto.CryptoException | RuntimeException e)
		{
			if (e instanceof CryptoException3)
				throw (CryptoException3) e;
			throw new CryptoException3(104, "RSA signing failed: " + CertException.describe(e));
		}
	}

	public boolean verify(byte[] hash, String hashName, byte[] signature, boolean usePss, int saltLength) throws CryptoException3
	{
		RSAPublicKey pub = key.publicKey;
		if (pub == null)
			throw new CryptoException3(102, "No public key specified.");
		if (!usePss)
		{
			RsaSigner signer = new RsaSigner();
			signer.init(key);
			return signer.verify(hash, hashName, signature);
		}
		PSSSigner signer = pss(hashName, saltLength);
		signer.init(false, new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent()));
		signer.update(hash, 0, hash.length);
		return signer.verifySignature(signature);
	}
}
