package TelmeTec;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;

/**
 * The keys of a keyring in memory (PgpKey, each with its public and, when held, secret keyring),
 * read from and written to keyring files (binary or ASCII armored OpenPGP), and new key pairs.
 */
public class KeyManager {
	private final Vector keys = new Vector();
	private GpgBaseHandler handler;
	private boolean continueOnInvalidKey = false;
	private String keyringPath = "";

	public void setHandler(GpgBaseHandler handler) {
		this.handler = handler;
	}

	public boolean isContinueOnInvalidKey() {
		return continueOnInvalidKey;
	}

	public void setContinueOnInvalidKey(boolean value) {
		continueOnInvalidKey = value;
	}

	public Vector getKeys() {
		return keys;
	}

	public void clearKeys() {
		keys.clear();
	}

	/** The first key ("*"), or the first whose key id or a user id the selector names. */
	public PgpKey findKey(String selector) {
		for (int i = 0; i < keys.size(); i++) {
			PgpKey key = (PgpKey) keys.get(i);
			if ("*".equals(selector) || key.matchesKeyId(selector) || key.matchesUserId(selector)) {
				return key;
			}
		}
		return null;
	}

	/** Reads the two keyring files in a directory, or one keyring file when path names a file. */
	public void loadKeyring(String path, String publicFile, String secretFile) {
		keyringPath = path == null ? "" : path;
		Vector rings = readKeyringFiles(keyringPath, publicFile, secretFile);
		for (int i = 0; i < rings.size(); i++) {
			addRing((PGPKeyRing) rings.get(i));
		}
	}

	/**
	 * Adds the keys of the keyring files that match userId (all of them when importAll, or for an
	 * empty userId or "*"). An empty selector is set to the first added key's id.
	 */
	public void importKeys(String userId, String publicFile, String secretFile, TextBuffer2 selector, boolean importAll) {
		Vector rings = readKeyringFiles("", publicFile, secretFile);
		importRings(rings, importAll || GpgUtil.isNullOrEmpty(userId) || "*".equals(userId) ? null : userId, selector);
	}

	/** Adds the keys in the data (binary or armored), as importKeys. */
	public void importKeyData(byte[] data, int length, TextBuffer2 selector, boolean importAll) {
		Vector rings = readRings(ByteConverter.subArray(data, 0, length));
		// data that holds no key ring is as undecodable as a packet that cannot be read
		if (rings.isEmpty() && !continueOnInvalidKey) {
			throw new CertException(105, GpgUtil.getArmorErrorMessage(105));
		}
		importRings(rings, importAll || selector.length() == 0 ? null : selector.getText(), selector);
	}

	private void importRings(Vector rings, String filter, TextBuffer2 selector) {
		PgpKey first = null;
		for (int i = 0; i < rings.size(); i++) {
			PgpKey key = wrap(rings.get(i));
			if (filter == null || key.matchesUserId(filter) || key.matchesKeyId(filter)) {
				PgpKey added = addRing((PGPKeyRing) rings.get(i));
				first = first == null ? added : first;
			}
		}
		if (selector.length() == 0 && first != null) {
			first.getKeyId(selector);
		}
	}

	private static PgpKey wrap(Object ring) {
		return ring instanceof PGPSecretKeyRing ? new PgpKey(null, (PGPSecretKeyRing) ring, null)
				: new PgpKey((PGPPublicKeyRing) ring, null, null);
	}

	/** Adds a public or secret ring, joining it with the key of the same id that is held. */
	private PgpKey addRing(PGPKeyRing ring) {
		PgpKey key = wrap(ring);
		PgpKey held = findById(key.getId());
		if (held == null) {
			key.setHandler(handler);
			keys.add(key);
			return key;
		}
		try {
			if (ring instanceof PGPSecretKeyRing) {
				held.setSecretKeyring((PGPSecretKeyRing) ring);
			}
			held.setPublicKeyring(PGPPublicKeyRing.join(held.getPublicKeyring(), key.getPublicKeyring()));
		} catch (PGPException e) {
			throw new CertException(e, 105, GpgUtil.getArmorErrorMessage(105));
		}
		return held;
	}

	private PgpKey findById(long id) {
		for (int i = 0; i < keys.size(); i++) {
			if (((PgpKey) keys.get(i)).getId() == id) {
				return (PgpKey) keys.get(i);
			}
		}
		return null;
	}

	/** Removes the key from memory; error 114 when no key matches. */
	public void deleteKey(String keyId) {
		PgpKey key = findKey(keyId);
		if (key == null) {
			throw new CertException(114, GpgUtil.getArmorErrorMessage(114));
		}
		keys.remove(key);
	}

	/** Removes the key from the keyring files last loaded, and from memory. */
	public void removeKey(String keyId, String publicFile, String secretFile) {
		boolean found = false;
		TextBuffer2 publicPath = new TextBuffer2();
		TextBuffer2 secretPath = new TextBuffer2();
		GpgUtil.appendPathOrDirectory(keyringPath, publicFile, publicPath);
		GpgUtil.appendPathOrDirectory(keyringPath, secretFile, secretPath);
		TextBuffer2[] paths = new TextBuffer2[] { publicPath, secretPath };
		for (int n = 0; n < paths.length; n++) {
			TextBuffer2 path = paths[n];
			if (!GpgUtil.fileExists(path.getText()) || (n == 1 && secretPath.equals(publicPath))) {
				continue;
			}
			TextBuffer2 content = new TextBuffer2();
			GpgUtil.readFileInto(path.getText(), content);
			// the file is written back whole, so a packet that cannot be read is error 105 here: keys after it would be lost
			boolean lenient = continueOnInvalidKey;
			continueOnInvalidKey = false;
			Vector rings;
			try {
				rings = readRings(content.getBytes());
			} finally {
				continueOnInvalidKey = lenient;
			}
			TextBuffer2 kept = new TextBuffer2();
			for (int i = 0; i < rings.size(); i++) {
				PGPKeyRing ring = (PGPKeyRing) rings.get(i);
				PgpKey key = wrap(ring);
				if (key.matchesKeyId(keyId) || key.matchesUserId(keyId)) {
					found = true;
				} else {
					KeyExporter.export(ring, kept);
				}
			}
			write(path.getText(), kept);
		}
		if (!found) {
			throw new CertException(114, GpgUtil.getArmorErrorMessage(114));
		}
		while (findKey(keyId) != null) {
			keys.remove(findKey(keyId));
		}
	}

	private static void write(String path, TextBuffer2 data) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data.getBytes());
		} catch (IOException e) {
			throw new CertException(e);
		}
	}

	/** The rings in the files; a path that is a file is read once. Error 115 when neither exists. */
	private Vector readKeyringFiles(String path, String publicFile, String secretFile) {
		TextBuffer2 publicPath = new TextBuffer2();
		TextBuffer2 secretPath = new TextBuffer2();
		GpgUtil.appendPathOrDirectory(path, publicFile, publicPath);
		GpgUtil.appendPathOrDirectory(path, secretFile, secretPath);
		if (!GpgUtil.fileExists(publicPath.getText()) && !GpgUtil.fileExists(secretPath.getText())) {
			throw new CertException(115, "Read key file error: " + publicPath.getText() + " not found.");
		}
		TextBuffer2 content = new TextBuffer2();
		if (GpgUtil.fileExists(publicPath.getText())) {
			GpgUtil.readFileInto(publicPath.getText(), content);
		}
		Vector rings = readRings(content.getBytes());
		if (GpgUtil.fileExists(secretPath.getText()) && !secretPath.equals(publicPath)) {
			content.clear();
			GpgUtil.readFileInto(secretPath.getText(), content);
			rings.addAll(readRings(content.getBytes()));
		}
		return rings;
	}

	/**
	 * The public and secret rings in binary or armored data. A packet that cannot be read ends the
	 * reading: with ContinueOnInvalidKey the rings read so far are kept, else it is error 105.
	 */
	private Vector readRings(byte[] data) {
		Vector rings = new Vector();
		try {
			InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(data));
			BcPGPObjectFactory factory = new BcPGPObjectFactory(in);
			for (Object o = factory.nextObject(); o != null; o = factory.nextObject()) {
				if (o instanceof PGPPublicKeyRing || o instanceof PGPSecretKeyRing) {
					rings.add(o);
				}
			}
		} catch (IOException | RuntimeException e) {
			if (!continueOnInvalidKey) {
				throw new CertException(e, 105, GpgUtil.getArmorErrorMessage(105));
			}
			if (handler != null) {
				handler.logInfo("Skipped invalid key data: " + CertException.describe(e));
			}
		}
		return rings;
	}

	/**
	 * A new key pair: an RSA or DSA primary key for certifying and signing and, when the usage asks
	 * for encryption, an RSA or ElGamal subkey for it; both expire validity seconds after creation
	 * (0: never). The secret keys are protected with the passphrase (none when it is empty).
	 */
	public PgpKey createKey(String userId, String passphrase, int keyLength, int subkeyLength, int usage,
			String hashAlgorithm, String keyEncryptionAlgorithm, String publicKeyAlgorithm, int validity) {
		if (!GpgUtil.isValidUserId(userId)) {
			throw new CertException(121, GpgUtil.getArmorErrorMessage(121));
		}
		byte algorithm = GpgUtil.parsePublicKeyAlgorithm(publicKeyAlgorithm);
		byte hash = GpgUtil.parseHashAlgorithm(hashAlgorithm);
		byte cipher = GpgUtil.parseSymmetricAlgorithm(keyEncryptionAlgorithm);
		Date now = new Date();
		try {
			PGPKeyPair primary = keyPair(algorithm, keyLength, now);
			PBESecretKeyEncryptor encryptor = GpgUtil.isNullOrEmpty(passphrase) ? null
					: new BcPBESecretKeyEncryptorBuilder(cipher).build(passphrase.toCharArray());
			PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, primary, userId,
					new BcPGPDigestCalculatorProvider().get(2),
					PgpKey.selfSubpackets(usage & ~12, validity).generate(), null,
					new BcPGPContentSignerBuilder(primary.getPublicKey().getAlgorithm(), hash), encryptor);
			if ((usage & 12) != 0) {
				PGPKeyPair subkey = keyPair(algorithm == 17 ? 16 : algorithm, subkeyLength, now);
				generator.addSubKey(subkey, PgpKey.selfSubpackets(usage & 12, validity).generate(), null);
			}
			PgpKey key = new PgpKey(generator.generatePublicKeyRing(), generator.generateSecretKeyRing(), passphrase);
			key.setHandler(handler);
			keys.add(key);
			return key;
		} catch (PGPException e) {
			throw new CertException(e, 106, GpgUtil.getArmorErrorMessage(106));
		}
	}

	private static PGPKeyPair keyPair(int algorithm, int keyLength, Date now) throws PGPException {
		Object key = GpgUtil.generateKeyPair(algorithm, keyLength);
		KeyPair pair;
		if (key instanceof RsaKey) {
			pair = new KeyPair(((RsaKey) key).publicKey, ((RsaKey) key).privateKey);
		} else if (key instanceof DsaKey) {
			pair = new KeyPair(((DsaKey) key).publicKey, ((DsaKey) key).privateKey);
		} else {
			pair = new KeyPair(((ElGamalSignature) key).publicKey, ((ElGamalSignature) key).privateKey);
		}
		return new JcaPGPKeyPair(4, algorithm, pair, now);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		text.append(keys.size()).append(" key(s)\r\n");
		for (int i = 0; i < keys.size(); i++) {
			text.append(keys.get(i).toString());
		}
		return text.toString();
	}
}
