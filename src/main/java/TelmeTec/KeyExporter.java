package TelmeTec;

import java.io.IOException;

import org.bouncycastle.openpgp.PGPKeyRing;

/** Writes a keyring's OpenPGP packets (binary) into a buffer. */
class KeyExporter {
	public static void export(PGPKeyRing ring, TextBuffer2 output) {
		if (ring == null) {
			throw new CertException(114, "The key is empty.");
		}
		try {
			output.append(ring.getEncoded());
		} catch (IOException e) {
			throw new CertException(e, 106, GpgUtil.getArmorErrorMessage(106));
		}
	}
}
