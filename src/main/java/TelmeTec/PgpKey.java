package TelmeTec;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.sig.RevocationKey;
import org.bouncycastle.bcpg.sig.RevocationReason;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * One OpenPGP key: its public keyring (primary key, user ids, subkeys, signatures) and, when held,
 * its secret keyring, with Bouncy Castle doing the packet work. To sign, the secret key is
 * unlocked with the passphrase it was made or last unlocked with, else with the one the observer
 * supplies through notifyPassphrase.
 */
public class PgpKey {
	private static final String TIME_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	private PGPPublicKeyRing publicRing;
	private PGPSecretKeyRing secretRing;
	private String passphrase;
	private GpgBaseHandler handler;
	private KeyObserver observer;

	public PgpKey() {
	}

	PgpKey(PGPPublicKeyRing publicRing, PGPSecretKeyRing secretRing, String passphrase) {
		this.publicRing = publicRing;
		this.secretRing = secretRing;
		this.passphrase = passphrase;
		if (publicRing == null && secretRing != null) {
			List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
			for (Iterator<PGPPublicKey> it = secretRing.getPublicKeys(); it.hasNext();) {
				keys.add(it.next());
			}
			this.publicRing = new PGPPublicKeyRing(keys);
		}
	}

	public void setHandler(GpgBaseHandler handler) {
		this.handler = handler;
	}

	public void setKeyObserver(KeyObserver observer) {
		this.observer = observer;
	}

	public boolean hasPublicKey() {
		return publicRing != null;
	}

	public boolean hasSecretKey() {
		return secretRing != null;
	}

	public PGPPublicKeyRing getPublicKeyring() {
		return publicRing;
	}

	public PGPSecretKeyRing getSecretKeyring() {
		return secretRing;
	}

	void setSecretKeyring(PGPSecretKeyRing ring) {
		secretRing = ring;
	}

	void setPublicKeyring(PGPPublicKeyRing ring) {
		publicRing = ring;
		if (secretRing != null) {
			secretRing = PGPSecretKeyRing.replacePublicKeys(secretRing, ring);
		}
	}

	private PGPPublicKey primary() {
		return publicRing.getPublicKey();
	}

	long getId() {
		return primary().getKeyID();
	}

	/** The first user id. */
	public void getUserId(TextBuffer2 output) {
		output.clear();
		Iterator<String> ids = hasPublicKey() ? primary().getUserIDs() : null;
		if (ids != null && ids.hasNext()) {
			output.append(ids.next());
		}
	}

	/** The 64-bit key id in 16 hex digits. */
	public void getKeyId(TextBuffer2 output) {
		output.clear();
		if (hasPublicKey()) {
			hexId(primary().getKeyID(), output);
		}
	}

	public void getFingerprint(TextBuffer2 output) {
		output.clear();
		if (hasPublicKey()) {
			GpgUtil.formatHex(primary().getFingerprint(), primary().getFingerprint().length, output);
		}
	}

	private static void hexId(long id, TextBuffer2 output) {
		byte[] bytes = new byte[8];
		ByteConverter.writeBigEndian(id, bytes, 0, 8);
		GpgUtil.formatHex(bytes, 8, output);
	}

	private static String hexId(long id) {
		TextBuffer2 buffer = new TextBuffer2();
		hexId(id, buffer);
		return buffer.getText();
	}

	public String getPublicKeyAlgorithm() {
		return hasPublicKey() ? GpgUtil.getPublicKeyAlgorithmName(primary().getAlgorithm()) : "";
	}

	public int getKeyLength() {
		return hasPublicKey() ? primary().getBitStrength() : 0;
	}

	/** The smallest hash a signature by this key takes: the q size of a DSA key, else none. */
	public int getHashBits() {
		if (hasPublicKey() && primary().getPublicKeyPacket().getKey() instanceof org.bouncycastle.bcpg.DSAPublicBCPGKey) {
			return ((org.bouncycastle.bcpg.DSAPublicBCPGKey) primary().getPublicKeyPacket().getKey()).getQ().bitLength();
		}
		return 0;
	}

	/** True when a user id contains the text, ignoring case. */
	public boolean matchesUserId(String text) {
		if (!hasPublicKey() || GpgUtil.isNullOrEmpty(text)) {
			return false;
		}
		for (Iterator<String> it = primary().getUserIDs(); it.hasNext();) {
			if (it.next().toUpperCase().contains(text.toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	/** True when the text ends the key id or fingerprint of the key or one of its subkeys. */
	public boolean matchesKeyId(String text) {
		return findPublicKey(text) != null;
	}

	private PGPPublicKey findPublicKey(String text) {
		if (!hasPublicKey() || GpgUtil.isNullOrEmpty(text)) {
			return null;
		}
		String id = text.toUpperCase().startsWith("0X") ? text.substring(2).toUpperCase() : text.toUpperCase();
		if (id.length() < 8) {
			return null;
		}
		for (Iterator<PGPPublicKey> it = publicRing.getPublicKeys(); it.hasNext();) {
			PGPPublicKey key = it.next();
			TextBuffer2 fingerprint = new TextBuffer2();
			GpgUtil.formatHex(key.getFingerprint(), key.getFingerprint().length, fingerprint);
			if (fingerprint.getText().endsWith(id)) {
				return key;
			}
		}
		return null;
	}

	public boolean verifyPassphrase(String passwd) {
		if (!hasSecretKey()) {
			return false;
		}
		try {
			unlock(secretRing.getSecretKey(), passwd);
			passphrase = passwd;
			return true;
		} catch (PGPException e) {
			return false;
		}
	}

	private static PGPPrivateKey unlock(PGPSecretKey key, String passwd) throws PGPException {
		return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
				.build(passwd == null ? new char[0] : passwd.toCharArray()));
	}

	/** The primary private key, asking the observer for the passphrase when the known one fails. */
	private PGPPrivateKey privateKey() {
		if (!hasSecretKey()) {
			throw new CertException(114, "The secret key is not available in the current key.");
		}
		PGPSecretKey key = secretRing.getSecretKey();
		if (passphrase != null) {
			try {
				return unlock(key, passphrase);
			} catch (PGPException e) {
				passphrase = null;
			}
		}
		String[] passwd = new String[] { "" };
		if (observer != null) {
			TextBuffer2 userId = new TextBuffer2();
			TextBuffer2 fingerprint = new TextBuffer2();
			getUserId(userId);
			getFingerprint(fingerprint);
			observer.notifyPassphrase(userId.getText(), fingerprint.getText(), passwd);
		}
		try {
			PGPPrivateKey result = unlock(key, passwd[0]);
			passphrase = passwd[0];
			return result;
		} catch (PGPException e) {
			throw new CertException(122, GpgUtil.getArmorErrorMessage(122));
		}
	}

	/** A generator of signatures by this key, with the creation time set. */
	private PGPSignatureGenerator signer(int type, byte hash, PGPSignatureSubpacketGenerator hashed) {
		PGPPublicKey key = primary();
		try {
			PGPSignatureGenerator generator = new PGPSignatureGenerator(
					new BcPGPContentSignerBuilder(key.getAlgorithm(), hash), key);
			generator.init(type, privateKey());
			hashed.setSignatureCreationTime(false, new Date());
			hashed.setIssuerFingerprint(false, key);
			generator.setHashedSubpackets(hashed.generate());
			return generator;
		} catch (PGPException e) {
			throw new CertException(e, 120, GpgUtil.getArmorErrorMessage(120));
		}
	}

	/** Key flags, expiry (seconds after creation, 0 for none) and the preference lists. */
	static PGPSignatureSubpacketGenerator selfSubpackets(int flags, long validSeconds) {
		PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
		if (flags != 0) {
			hashed.setKeyFlags(false, flags);
		}
		if (validSeconds > 0) {
			hashed.setKeyExpirationTime(false, validSeconds);
		}
		hashed.setPreferredSymmetricAlgorithms(false, ByteConverter.unpack(8, GpgUtil.getSymmetricPreferences()));
		hashed.setPreferredHashAlgorithms(false, ByteConverter.unpack(8, GpgUtil.getHashPreferences()));
		hashed.setPreferredCompressionAlgorithms(false, ByteConverter.unpack(8, GpgUtil.getCompressionPreferences()));
		return hashed;
	}

	/** The hashed subpackets of the newest self-certification of a user id. */
	private PGPSignatureSubpacketVector selfSignature() {
		PGPSignature newest = null;
		for (Iterator<String> ids = primary().getUserIDs(); ids.hasNext();) {
			for (Iterator<PGPSignature> it = primary().getSignaturesForID(ids.next()); it.hasNext();) {
				PGPSignature sig = it.next();
				if (sig.getKeyID() == primary().getKeyID() && sig.isCertification()
						&& (newest == null || sig.getCreationTime().after(newest.getCreationTime()))) {
					newest = sig;
				}
			}
		}
		return newest == null ? null : newest.getHashedSubPackets();
	}

	private int keyFlags() {
		PGPSignatureSubpacketVector self = selfSignature();
		return self == null ? 0 : self.getKeyFlags();
	}

	public void addUserId(String userId, byte hash) {
		PGPSignatureSubpacketVector self = selfSignature();
		long validSeconds = self == null ? 0 : self.getKeyExpirationTime();
		certify(this, userId, PGPSignature.POSITIVE_CERTIFICATION, hash, selfSubpackets(keyFlags(), validSeconds));
	}

	/** Certifies the user id ("*" for all of them) with the signer's key. */
	public void signUserId(String userId, PgpKey signer, byte hash) {
		List<String> ids = new ArrayList<String>();
		for (Iterator<String> it = primary().getUserIDs(); it.hasNext();) {
			String id = it.next();
			if ("*".equals(userId) || id.equalsIgnoreCase(userId)) {
				ids.add(id);
			}
		}
		for (String id : ids) {
			certify(signer, id, PGPSignature.DEFAULT_CERTIFICATION, hash, new PGPSignatureSubpacketGenerator());
		}
	}

	private void certify(PgpKey signer, String userId, int type, byte hash, PGPSignatureSubpacketGenerator hashed) {
		try {
			PGPSignature sig = signer.signer(type, hash, hashed).generateCertification(userId, primary());
			setPublicKeyring(PGPPublicKeyRing.insertPublicKey(publicRing,
					PGPPublicKey.addCertification(primary(), userId, sig)));
		} catch (PGPException e) {
			throw new CertException(e, 120, GpgUtil.getArmorErrorMessage(120));
		}
	}

	/** Makes the key expire the given seconds from now (0: never), re-signing each user id. */
	public void setExpiration(int seconds) {
		long age = (System.currentTimeMillis() - primary().getCreationTime().getTime()) / 1000L;
		long validSeconds = seconds > 0 ? age + seconds : 0;
		int flags = keyFlags();
		byte hash = GpgUtil.parseHashAlgorithm(null);
		List<String> ids = new ArrayList<String>();
		for (Iterator<String> it = primary().getUserIDs(); it.hasNext();) {
			ids.add(it.next());
		}
		for (String id : ids) {
			PGPPublicKey key = primary();
			for (Iterator<PGPSignature> it = key.getSignaturesForID(id); it.hasNext();) {
				PGPSignature sig = it.next();
				if (sig.getKeyID() == key.getKeyID() && sig.isCertification()) {
					hash = (byte) sig.getHashAlgorithm();
					key = PGPPublicKey.removeCertification(key, id, sig);
				}
			}
			publicRing = PGPPublicKeyRing.insertPublicKey(publicRing, key);
			certify(this, id, PGPSignature.POSITIVE_CERTIFICATION, hash, selfSubpackets(flags, validSeconds));
		}
	}

	public void changePassphrase(String passwd) {
		privateKey();
		PGPSecretKey key = secretRing.getSecretKey();
		int algorithm = key.getKeyEncryptionAlgorithm() != 0 ? key.getKeyEncryptionAlgorithm() : HashAlgorithms.defaultCiphers[0];
		try {
			PBESecretKeyEncryptor encryptor = new BcPBESecretKeyEncryptorBuilder(algorithm).build(passwd.toCharArray());
			secretRing = PGPSecretKeyRing.copyWithNewPassword(secretRing,
					new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase.toCharArray()),
					encryptor);
			passphrase = passwd;
		} catch (PGPException e) {
			throw new CertException(e, 122, GpgUtil.getArmorErrorMessage(122));
		}
	}

	/**
	 * Revokes the key or the subkey that keyId names, signed by the revoker: this key itself or
	 * one of its designated revokers.
	 */
	public void revoke(PgpKey revoker, String keyId, byte hash, int code, String reason) {
		PGPPublicKey target = targetKey(keyId);
		if (target == null) {
			throw new CertException(114, "Target key is not found.");
		}
		if (revoker != this && !isRevoker(revoker)) {
			throw new CertException(138, "The current key is not a designated revoker of the target key.");
		}
		PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
		hashed.setRevocationReason(false, (byte) code, reason == null ? "" : reason);
		try {
			PGPSignature sig;
			if (target.isMasterKey()) {
				sig = revoker.signer(PGPSignature.KEY_REVOCATION, hash, hashed).generateCertification(target);
			} else {
				sig = revoker.signer(PGPSignature.SUBKEY_REVOCATION, hash, hashed).generateCertification(primary(), target);
			}
			setPublicKeyring(PGPPublicKeyRing.insertPublicKey(publicRing, PGPPublicKey.addCertification(target, sig)));
		} catch (PGPException e) {
			throw new CertException(e, 120, GpgUtil.getArmorErrorMessage(120));
		}
	}

	/** The key or subkey with that id, or the primary key when the text names a user id. */
	private PGPPublicKey targetKey(String keyId) {
		PGPPublicKey key = findPublicKey(keyId);
		return key == null && matchesUserId(keyId) ? primary() : key;
	}

	/** The newest revocation signature packet of the key that keyId names. */
	public void exportRevocation(String keyId, TextBuffer2 output) {
		PGPSignature revocation = revocationOf(targetKey(keyId));
		if (revocation == null) {
			throw new CertException(114, "The key is not revoked.");
		}
		try {
			output.append(revocation.getEncoded());
		} catch (java.io.IOException e) {
			throw new CertException(e, 106, GpgUtil.getArmorErrorMessage(106));
		}
	}

	private static PGPSignature revocationOf(PGPPublicKey key) {
		PGPSignature newest = null;
		for (Iterator<PGPSignature> it = key == null ? null : key.getSignatures(); it != null && it.hasNext();) {
			PGPSignature sig = it.next();
			if ((sig.getSignatureType() == PGPSignature.KEY_REVOCATION
					|| sig.getSignatureType() == PGPSignature.SUBKEY_REVOCATION)
					&& (newest == null || sig.getCreationTime().after(newest.getCreationTime()))) {
				newest = sig;
			}
		}
		return newest;
	}

	public int getRevocationCode() {
		RevocationReason reason = revocationReason();
		return reason == null ? 0 : reason.getRevocationReason();
	}

	public String getRevocationReason() {
		RevocationReason reason = revocationReason();
		return reason == null ? "" : reason.getRevocationDescription();
	}

	private RevocationReason revocationReason() {
		PGPSignature sig = hasPublicKey() ? revocationOf(primary()) : null;
		return sig == null ? null : sig.getHashedSubPackets().getRevocationReason();
	}

	/** Appoints the key as a designated revoker, in a direct-key signature. */
	public void addRevoker(PgpKey revoker, boolean sensitive, byte hash) {
		PGPPublicKey key = revoker.primary();
		PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
		hashed.addCustomSubpacket(new RevocationKey(true, (byte) (sensitive ? 0xC0 : 0x80), key.getAlgorithm(),
				key.getFingerprint()));
		try {
			PGPSignature sig = signer(PGPSignature.DIRECT_KEY, hash, hashed).generateCertification(primary());
			setPublicKeyring(PGPPublicKeyRing.insertPublicKey(publicRing, PGPPublicKey.addCertification(primary(), sig)));
		} catch (PGPException e) {
			throw new CertException(e, 120, GpgUtil.getArmorErrorMessage(120));
		}
	}

	private List<byte[]> revokerFingerprints() {
		List<byte[]> result = new ArrayList<byte[]>();
		for (Iterator<PGPSignature> it = hasPublicKey() ? primary().getSignaturesOfType(PGPSignature.DIRECT_KEY)
				: null; it != null && it.hasNext();) {
			for (RevocationKey key : it.next().getHashedSubPackets().getRevocationKeys()) {
				result.add(key.getFingerprint());
			}
		}
		return result;
	}

	private boolean isRevoker(PgpKey key) {
		for (byte[] fingerprint : revokerFingerprints()) {
			if (java.util.Arrays.equals(fingerprint, key.primary().getFingerprint())) {
				return true;
			}
		}
		return false;
	}

	/** The designated revokers' key ids, comma separated. */
	public String getRevokers() {
		TextBuffer2 output = new TextBuffer2();
		for (byte[] fingerprint : revokerFingerprints()) {
			TextBuffer2 id = new TextBuffer2();
			GpgUtil.formatHex(fingerprint, fingerprint.length, id);
			GpgUtil.trimToShortKeyId(id);
			output.append(output.length() > 0 ? "," : "");
			output.append(id.getText());
		}
		return output.getText();
	}

	public void getPreferredSymmetricAlgorithms(TextBuffer2 output) {
		PGPSignatureSubpacketVector self = hasPublicKey() ? selfSignature() : null;
		appendIds(self == null ? null : self.getPreferredSymmetricAlgorithms(), output);
	}

	public void getPreferredHashAlgorithms(TextBuffer2 output) {
		PGPSignatureSubpacketVector self = hasPublicKey() ? selfSignature() : null;
		appendIds(self == null ? null : self.getPreferredHashAlgorithms(), output);
	}

	public void getPreferredCompressionAlgorithms(TextBuffer2 output) {
		PGPSignatureSubpacketVector self = hasPublicKey() ? selfSignature() : null;
		appendIds(self == null ? null : self.getPreferredCompressionAlgorithms(), output);
	}

	private static void appendIds(int[] ids, TextBuffer2 output) {
		output.clear();
		if (ids != null) {
			output.append(ByteConverter.pack(8, ids));
		}
	}

	/** Reports every signature on each user id, checked with the issuer's key when it is found. */
	public void listSignatures() {
		PGPPublicKey key = primary();
		for (Iterator<String> ids = key.getUserIDs(); ids.hasNext();) {
			String userId = ids.next();
			for (Iterator<PGPSignature> it = key.getSignaturesForID(userId); it.hasNext();) {
				PGPSignature sig = it.next();
				String issuerId = hexId(sig.getKeyID());
				PgpKey issuer = sig.getKeyID() == key.getKeyID() ? this
						: handler != null ? handler.findKey(issuerId) : null;
				TextBuffer2 issuerName = new TextBuffer2();
				int valid = 3;
				if (issuer != null && issuer.hasPublicKey()) {
					issuer.getUserId(issuerName);
					try {
						sig.init(new BcPGPContentVerifierBuilderProvider(), issuer.primary());
						valid = sig.verifyCertification(userId, key) ? 2 : 1;
					} catch (PGPException e) {
						valid = 1;
					}
				}
				TextBuffer2 created = new TextBuffer2();
				GpgUtil.appendFormattedDate(sig.getCreationTime().getTime(), TIME_FORMAT, created);
				if (observer != null) {
					observer.notifySignatureFound(userId, issuerId, issuerName.getText(),
							GpgUtil.getPublicKeyAlgorithmName(sig.getKeyAlgorithm()),
							GpgUtil.getHashName(sig.getHashAlgorithm()), created.getText(), sig.getSignatureType(), valid);
				}
			}
		}
	}

	public void listSubkeys() {
		for (Iterator<PGPPublicKey> it = publicRing.getPublicKeys(); it.hasNext();) {
			PGPPublicKey key = it.next();
			if (key.isMasterKey()) {
				continue;
			}
			int flags = 0;
			for (Iterator<PGPSignature> sigs = key.getSignaturesOfType(PGPSignature.SUBKEY_BINDING); sigs.hasNext();) {
				flags = sigs.next().getHashedSubPackets().getKeyFlags();
			}
			TextBuffer2 fingerprint = new TextBuffer2();
			TextBuffer2 usage = new TextBuffer2();
			TextBuffer2 created = new TextBuffer2();
			TextBuffer2 expires = new TextBuffer2();
			GpgUtil.formatHex(key.getFingerprint(), key.getFingerprint().length, fingerprint);
			GpgUtil.appendKeyFlags(flags, usage);
			GpgUtil.appendFormattedDate(key.getCreationTime().getTime(), TIME_FORMAT, created);
			GpgUtil.appendFormattedTime((int) key.getValidSeconds(), key.getCreationTime().getTime(), expires);
			if (observer != null) {
				observer.notifySubkeyFound(hexId(key.getKeyID()), fingerprint.getText(),
						GpgUtil.getPublicKeyAlgorithmName(key.getAlgorithm()), key.getBitStrength(), flags,
						usage.getText(), created.getText(), expires.getText(), key.hasRevocation());
			}
		}
	}

	/** A text dump: the key line, then its subkeys and signatures when asked (verbose adds preferences). */
	public String describe(boolean verbose, boolean includeSubkeys, boolean includeSignatures) {
		TextBuffer2 output = new TextBuffer2();
		if (!hasPublicKey()) {
			return "(empty key)";
		}
		TextBuffer2 value = new TextBuffer2();
		getKeyId(value);
		output.append("Key " + value.getText() + " " + getPublicKeyAlgorithm() + "/" + getKeyLength()
				+ (hasSecretKey() ? " with secret key" : "") + (primary().hasRevocation() ? " revoked" : "") + "\r\n");
		for (Iterator<String> ids = primary().getUserIDs(); ids.hasNext();) {
			String userId = ids.next();
			output.append("  User id: " + userId + "\r\n");
			for (Iterator<PGPSignature> sigs = primary().getSignaturesForID(userId); includeSignatures && sigs.hasNext();) {
				PGPSignature sig = sigs.next();
				output.append("    Signature: " + GpgUtil.getSignatureTypeName(sig.getSignatureType()) + " by "
						+ hexId(sig.getKeyID()) + "\r\n");
			}
		}
		for (Iterator<PGPPublicKey> it = publicRing.getPublicKeys(); includeSubkeys && it.hasNext();) {
			PGPPublicKey key = it.next();
			if (!key.isMasterKey()) {
				output.append("  Subkey " + hexId(key.getKeyID()) + " "
						+ GpgUtil.getPublicKeyAlgorithmName(key.getAlgorithm()) + "/" + key.getBitStrength() + "\r\n");
			}
		}
		if (verbose) {
			getPreferredSymmetricAlgorithms(value);
			output.append("  " + GpgUtil.getSubpacketTypeName(11) + ": " + GpgUtil.describeAlgorithmList(11, value.getBytes()) + "\r\n");
			getPreferredHashAlgorithms(value);
			output.append("  " + GpgUtil.getSubpacketTypeName(21) + ": " + GpgUtil.describeAlgorithmList(21, value.getBytes()) + "\r\n");
		}
		return output.getText();
	}

	@Override
	public String toString() {
		return describe(false, true, true);
	}
}
