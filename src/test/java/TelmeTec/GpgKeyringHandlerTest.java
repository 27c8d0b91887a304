package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GpgKeyringHandlerTest {
	private static final String ALICE = "Alice <alice@example.com>";
	private static final String BOB = "Bob <bob@example.com>";

	@TempDir
	File dir;

	/** Records events and answers passphrase requests with {@link #passphrase}. */
	static class Events implements GpgListener {
		String passphrase = "";
		final List<String> keys = new ArrayList<String>();
		final List<Integer> errors = new ArrayList<Integer>();
		final List<String> signatures = new ArrayList<String>();

		public void onError(int code, String message) { errors.add(code); }
		public void onKeyFound(String userId, String keyId, String fp, boolean secret, String alg, int len) { keys.add(keyId); }
		public void onLog(String text) { }
		public void onPassphrase(String keyName, String keyId, String[] passphrases) { passphrases[0] = passphrase; }
		public void onSignatureFound(String userId, String issuerKeyId, String issuerUserId, String alg, String hash,
				String time, int sigClass, int valid) { signatures.add(userId + "|" + issuerKeyId + "|" + sigClass + "|" + valid); }
		public void onSubkeyFound(String keyId, String fp, String alg, int len, int flags, String usage, String created,
				String expires, boolean revoked) { }
	}

	private final Events events = new Events();

	private GpgKeyringHandler handler() {
		return new GpgKeyringHandler(events, new Object());
	}

	private GpgKeyringHandler withAlice() {
		GpgKeyringHandler handler = handler();
		handler.createKey(ALICE, "secret");
		return handler;
	}

	private static PGPPublicKeyRing readPublic(File file) throws Exception {
		try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(file))) {
			return new PGPPublicKeyRing(in, new BcKeyFingerprintCalculator());
		}
	}

	private static String[] firstRow(String listing) {
		return listing.split("\r\n")[0].split("\t");
	}

	@AfterEach
	void restoreStatics() {
		GpgUtil.shortKeyIdBytes = 4;
		GpgUtil.setHashPreferences(HashAlgorithms.defaultHashes, 7);
	}

	@Test
	void createKeyAndListIt() {
		GpgKeyringHandler handler = withAlice();
		String[] row = firstRow(handler.listKeys());
		assertEquals(ALICE, row[0]);
		assertEquals(40, row[2].length());
		assertEquals(row[2].substring(32), row[1]);
		assertEquals("True", row[3]);
		assertEquals("RSA", row[4]);
		assertEquals("1024", row[5]);
		assertEquals(List.of(row[1]), events.keys);
	}

	@Test
	void exportPublicKeyArmoredAndBinaryAndImportIt() throws Exception {
		GpgKeyringHandler handler = withAlice();
		File armored = new File(dir, "alice.asc");
		File binary = new File(dir, "alice.gpg");
		handler.exportPublicKey(armored.getPath(), true);
		handler.exportPublicKey(binary.getPath(), false);
		String fingerprint = firstRow(handler.listKeys())[2];

		assertTrue(new String(Files.readAllBytes(armored.toPath())).startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
		assertEquals(ALICE, readPublic(armored).getPublicKey().getUserIDs().next());
		assertArrayEquals(readPublic(armored).getEncoded(), readPublic(binary).getEncoded());

		GpgKeyringHandler other = handler();
		other.importKey(Files.readAllBytes(armored.toPath()), "");
		String[] row = firstRow(other.listKeys());
		assertEquals(fingerprint, row[2]);
		assertEquals("False", row[3]);

		GpgKeyringHandler third = handler();
		third.getProperty("PublicKeyringFile=" + binary.getPath());
		third.loadKeyring("");
		assertEquals(fingerprint, firstRow(third.listKeys())[2]);
	}

	@Test
	void exportedSecretKeyIsReadable() throws Exception {
		GpgKeyringHandler handler = withAlice();
		File file = new File(dir, "secret.asc");
		handler.exportSecretKey(file.getPath(), true);
		try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(file))) {
			PGPSecretKeyRing ring = new PGPSecretKeyRing(in, new BcKeyFingerprintCalculator());
			assertEquals(ALICE, ring.getPublicKey().getUserIDs().next());
		}
	}

	@Test
	void addUserIdAndSignItWithAnotherKey() throws Exception {
		GpgKeyringHandler handler = withAlice();
		handler.createKey(BOB, "bobpass");
		String bobId = firstRow(handler.listKeys().split("\r\n")[1])[1];
		handler.changeCurrentKey("alice@example.com");
		handler.addUserId("Alice Two <a2@example.com>");
		events.passphrase = "bobpass";
		handler.signUserId(ALICE, bobId);

		handler.listSignatures();
		assertTrue(events.signatures.contains(ALICE + "|" + bobId + "|16|2"), events.signatures.toString());
		assertTrue(events.signatures.contains("Alice Two <a2@example.com>|" + firstRow(handler.listKeys())[1] + "|19|2"));

		File file = new File(dir, "alice.gpg");
		handler.exportPublicKey(file.getPath(), false);
		PGPPublicKey key = readPublic(file).getPublicKey();
		int userIds = 0;
		for (Iterator<String> it = key.getUserIDs(); it.hasNext(); it.next()) {
			userIds++;
		}
		assertEquals(2, userIds);
	}

	@Test
	void signWithWrongPassphraseFails() {
		GpgKeyringHandler handler = withAlice();
		handler.createKey(BOB, "bobpass");
		String bobId = firstRow(handler.listKeys().split("\r\n")[1])[1];
		GpgKeyringHandler loaded = handler();
		File file = new File(dir, "bob.asc");
		handler.changeCurrentKey(bobId);
		handler.exportSecretKey(file.getPath(), true);
		loaded.loadKeyringFile(file.getPath());
		loaded.createKey(ALICE, "secret");
		events.passphrase = "wrong";
		CertException e = assertThrows(CertException.class, () -> loaded.signUserId(ALICE, bobId));
		assertEquals(122, e.getCode());
		assertEquals(List.of(122), events.errors);
	}

	@Test
	void setExpirationTime() throws Exception {
		GpgKeyringHandler handler = withAlice();
		handler.setExpirationTime(10);
		File file = new File(dir, "alice.gpg");
		handler.exportPublicKey(file.getPath(), false);
		long seconds = readPublic(file).getPublicKey().getValidSeconds();
		assertTrue(Math.abs(seconds - 10 * 86400) <= 5, "valid seconds " + seconds);
	}

	@Test
	void changePassphraseAndVerifyIt() {
		GpgKeyringHandler handler = withAlice();
		assertTrue(handler.verifyPassphrase("secret"));
		handler.setPassphrase("newpass");
		assertTrue(handler.verifyPassphrase("newpass"));
		assertFalse(handler.verifyPassphrase("secret"));
	}

	@Test
	void revokeKeyGivesArmoredCertificate() throws Exception {
		GpgKeyringHandler handler = withAlice();
		handler.getProperty("RevocationCode=2");
		handler.getProperty("RevocationReason=lost");
		String certificate = handler.revokeKey("");
		assertTrue(certificate.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
		assertEquals("2", handler.getProperty("RevocationCode"));
		assertEquals("lost", handler.getProperty("RevocationReason"));

		File file = new File(dir, "alice.gpg");
		handler.exportPublicKey(file.getPath(), false);
		PGPPublicKey key = readPublic(file).getPublicKey();
		assertTrue(key.hasRevocation());
		InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(certificate.getBytes("ISO-8859-1")));
		PGPSignature sig = ((PGPSignatureList) new BcPGPObjectFactory(in).nextObject()).get(0);
		assertEquals(PGPSignature.KEY_REVOCATION, sig.getSignatureType());
		sig.init(new BcPGPContentVerifierBuilderProvider(), key);
		assertTrue(sig.verifyCertification(key));
	}

	@Test
	void revokeByAnotherKeyNeedsDesignatedRevoker() {
		GpgKeyringHandler handler = withAlice();
		handler.createKey(BOB, "bobpass");
		String bobId = firstRow(handler.listKeys().split("\r\n")[1])[1];
		handler.changeCurrentKey(bobId);
		assertEquals(138, assertThrows(CertException.class, () -> handler.revokeKey("alice@example.com")).getCode());

		handler.changeCurrentKey("alice@example.com");
		handler.addRevoker(bobId);
		assertEquals(bobId, handler.getProperty("Revoker"));
		handler.changeCurrentKey(bobId);
		assertTrue(handler.revokeKey("alice@example.com").contains("-----END PGP PUBLIC KEY BLOCK-----"));
	}

	@Test
	void importOfDataWithoutKeyIsRefused() {
		GpgKeyringHandler handler = handler();
		assertEquals(105, assertThrows(CertException.class, () -> handler.importKey("no key here".getBytes(), "")).getCode());
		assertEquals(105, assertThrows(CertException.class, () -> handler.importKey(new byte[0], "")).getCode());
	}

	@Test
	void invalidUserIdIsRejected() {
		GpgKeyringHandler handler = withAlice();
		assertEquals(121, assertThrows(CertException.class, () -> handler.addUserId("bad <x>")).getCode());
	}

	@Test
	void preferenceListsDefaultAndOverride() {
		GpgKeyringHandler handler = handler();
		assertEquals("9,8,7,3,2,10,4,1", handler.getProperty("PreferredSymmetricAlgorithms"));
		assertEquals("2,1,3,0", handler.getProperty("PreferredCompressionAlgorithms"));
		handler.getProperty("PreferredHashAlgorithms=10,8");
		handler.createKey(ALICE, "secret");
		assertEquals("SHA512, SHA256", handler.getProperty("KeyPreferredHashAlgorithms"));
		assertEquals("AES256, AES192, AES128, CAST5, TripleDES, Twofish, Blowfish, IDEA",
				handler.getProperty("KeyPreferredSymmetricAlgorithms"));
	}

	@Test
	void keyIdLengthFormatsListedIds() {
		GpgKeyringHandler handler = withAlice();
		assertEquals(8, firstRow(handler.listKeys())[1].length());
		handler.getProperty("KeyIdLength=8");
		assertEquals(16, firstRow(handler.listKeys())[1].length());
		handler.getProperty("KeyIdLength=5");
		assertEquals("4", handler.getProperty("KeyIdLength"));
	}
}
