package TelmeTec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key helpers over certificates, and the key stores of the store types: 2/3 a PFX (PKCS#12)
 * file/data, 4/5 a JKS file/data (with no path and no data, the user's ~/.keystore), 6 and up
 * PEM, DER or P7B certificates with an optional PEM PKCS#8 private key, read into a PKCS#12 store
 * in memory.
 */
public class KeyStoreUtil
{
	/** The KeyFormat setting of the certificate manager. */
	static int keyFormat;

	/** The RSA key of a certificate, as the RSA engine takes it. */
	public static Object extractKey(CertEntry certificate)
	{
		KeyObject key = new KeyObject();
		if (certificate.getPublicKey() instanceof RSAPublicKey)
			key.publicKey = (RSAPublicKey) certificate.getPublicKey();
		return key;
	}

	/** Throws when the key holds no RSA key. */
	public static void checkKey(KeyObject key)
	{
		if (key.publicKey == null && key.privateKey == null)
			throw new CertException(121, "The certificate holds no RSA key.");
	}

	static boolean isKeyStoreType(int type)
	{
		return type >= 2 && type <= 5;
	}

	/** An empty key store of the type: 2 PKCS12, 4 JKS; name is a provider name when given. */
	static KeyStore getKeyStore(int type, String name) throws GeneralSecurityException
	{
		String storeType = type <= 3 ? "PKCS12" : "JKS";
		return name == null || name.length() == 0 ? KeyStore.getInstance(storeType) : KeyStore.getInstance(storeType, name);
	}

	/** Opens the store of the type from the file at path, or else from data. */
	static KeyStore openStore(int type, byte[] data, String path, char[] password)
	{
		try
		{
			if ((path == null || path.length() == 0) && (data == null || data.length == 0) && type == 4)
				path = System.getProperty("user.home") + File.separator + ".keystore";
			byte[] bytes = data;
			if (path != null && path.length() > 0)
				bytes = new File(path).exists() ? Files.readAllBytes(new File(path).toPath()) : null;
			if (isKeyStoreType(type))
			{
				KeyStore store = getKeyStore(type, null);
				store.load(bytes == null || bytes.length == 0 ? null : new ByteArrayInputStream(bytes), password);
				return store;
			}
			if (type < 6 || bytes == null)
				throw new RandomException(271, "Store type " + type + " not supported, or no store data.");
			KeyStore store = getKeyStore(2, null);
			store.load(null, null);
			String text = new String(bytes, StandardCharsets.ISO_8859_1);
			List<byte[]> certs = new ArrayList<>();
			PrivateKey key = null;
			if (text.indexOf("-----BEGIN ") < 0)
				certs.add(bytes);
			for (int i = text.indexOf("-----BEGIN "); i >= 0; i = text.indexOf("-----BEGIN ", i + 1))
			{
				int e = text.indexOf("-----", i + 11), end = text.indexOf("-----END", e + 5);
				String label = text.substring(i + 11, e);
				byte[] der = Base64.getMimeDecoder().decode(text.substring(e + 5, end));
				if (label.equals("PRIVATE KEY"))
					key = readKey(der);
				else if (label.equals("CERTIFICATE") || label.equals("PKCS7"))
					certs.add(der);
			}
			List<java.security.cert.Certificate> chain = new ArrayList<>();
			for (byte[] der : certs)
				chain.addAll(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(der)));
			for (int i = 0; i < chain.size(); i++)
			{
				String alias = ((X509Certificate) chain.get(i)).getSubjectDN().getName();
				if (i == 0 && key != null)
					store.setKeyEntry(alias, key, password, chain.toArray(new java.security.cert.Certificate[0]));
				else
					store.setCertificateEntry(alias, chain.get(i));
			}
			return store;
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new CertException(e, 305, "Cannot open certificate store: " + CertException.describe(e));
		}
	}

	private static PrivateKey readKey(byte[] pkcs8) throws GeneralSecurityException
	{
		GeneralSecurityException error = null;
		for (String algorithm : new String[] { "RSA", "DSA", "EC" })
		{
			try
			{
				return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			}
			catch (GeneralSecurityException e)
			{
				error = e;
			}
		}
		throw error;
	}

	/** Finds a certificate by alias or subject in the default store (type 4); error[0] gets the error. */
	static CertEntry findCertificate(String label, String[] error)
	{
		try
		{
			return new CertEntry(4, CipherSettings.EMPTY_BYTES, "", label);
		}
		catch (CertException e)
		{
			error[0] = e.getMessage();
			return null;
		}
	}

	static String pem(String label, byte[] der)
	{
		return "-----BEGIN " + label + "-----\r\n" + Base64.getMimeEncoder(64, new byte[] { 13, 10 }).encodeToString(der)
			+ "\r\n-----END " + label + "-----\r\n";
	}

	/** The key as PEM PKCS#8, encrypted with PBES2 (HMAC-SHA256, AES-256) under a passphrase. */
	static String toPkcs8(Object keyData, String passphrase) throws GeneralSecurityException, IOException
	{
		byte[] key = ((PrivateKey) keyData).getEncoded();
		if (passphrase == null || passphrase.length() == 0)
			return pem("PRIVATE KEY", key);
		String algorithm = "PBEWithHmacSHA256AndAES_256";
		byte[] salt = new byte[16], iv = new byte[16];
		new SecureRandom().nextBytes(salt);
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(passphrase.toCharArray())),
			new PBEParameterSpec(salt, 10000, new IvParameterSpec(iv)));
		AlgorithmId pbes2 = new AlgorithmId();
		pbes2.objectId.value = "1.2.840.113549.1.5.13";
		pbes2.parameters = cipher.getParameters().getEncoded();
		AsnInput info = new AsnInput();
		pbes2.encode(info);
		info.writeBytes(cipher.doFinal(key), 4);
		info.wrap(0x30);
		return pem("ENCRYPTED PRIVATE KEY", java.util.Arrays.copyOf(info.getBytes(), info.getLength()));
	}

	/** An RSA key as PEM PKCS#1, encrypted with DES-EDE3-CBC (OpenSSL key derivation) under a passphrase. */
	static String toPkcs1(Object keyData, String passphrase) throws GeneralSecurityException
	{
		AsnInput info = new AsnInput(((PrivateKey) keyData).getEncoded()).readSequence();
		info.readBytes();
		info.readBytes();
		byte[] key = info.readBytes();
		if (passphrase == null || passphrase.length() == 0)
			return pem("RSA PRIVATE KEY", key);
		byte[] iv = new byte[8], pass = passphrase.getBytes(StandardCharsets.UTF_8), secret = new byte[24];
		new SecureRandom().nextBytes(iv);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] block = new byte[0];
		for (int n = 0; n < secret.length; n += block.length)
		{
			md5.update(block);
			md5.update(pass);
			block = md5.digest(iv);
			System.arraycopy(block, 0, secret, n, Math.min(block.length, secret.length - n));
		}
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "DESede"), new IvParameterSpec(iv));
		String text = pem("RSA PRIVATE KEY", cipher.doFinal(key));
		int body = text.indexOf("\r\n") + 2;
		StringBuilder hex = new StringBuilder();
		for (byte b : iv)
			hex.append(String.format("%02X", b));
		return text.substring(0, body) + "Proc-Type: 4,ENCRYPTED\r\nDEK-Info: DES-EDE3-CBC," + hex + "\r\n\r\n" + text.substring(body);
	}
}
