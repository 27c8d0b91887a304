/*
 * A certificate store filled from PKCS #7 data. load accepts raw bytes or a file path and reduces
 * PEM armour to its Base64-decoded body. parse then decodes the ContentInfo and adds one
 * CertificateEntry for each certificate in its SignedData to the inherited entries list. find
 * picks one entry by subject name or DER bytes and builds a CertificateInfo from it, setting alias
 * and selected along the way. newSignedData and addCertificate build a SignedData structure for
 * output.
 */
package TelmeTec;

import java.io.File;
import java.io.FileInputStream;

public class Pkcs7CertificateStore extends CertificateStore implements CertificateLoader {
	protected Pkcs7CertificateStore() {
	}

	@Override
	public void load(int dataType, byte[] data, String path) {
		// type 11: data holds a file path
		if (dataType == 11) {
			File file = new File(ByteArrayUtils.asString(data));
			if (!file.exists())
				throw new CryptoException(303,
						"Could not open file (" + file.getName() + ").");
			TextBuilder tb = new TextBuilder();
			// The file is read in 64 KiB chunks, and any read error becomes code 305.
			byte[] temp = new byte[64 * 1024];
			int read = 0;
			try {
				FileInputStream fis = new FileInputStream(file);
				while ((read = fis.read(temp)) > 0)
					tb.append(temp, 0, read);
				fis.close();
			} catch (Exception ex) {
				throw new CryptoException(305,
						"Could not read file (" + file.getName() + ").");
			}
			data = tb.toByteArray();
		}
		byte[] start = ByteArrayUtils.toBytes("-----BEGIN PKCS7-----");
		byte[] end = ByteArrayUtils.toBytes("-----END PKCS7-----");
		// PEM-armoured data is reduced to its Base64 body; any other data is parsed as DER
		// unchanged.
		if (TextBuilder.regionMatches(start, 0, data, 0, start.length)) {
			int s = start.length;
			// s skips line breaks after the header, while e starts just before the footer and
			// backs over line breaks, so bytes s..e inclusive are decoded.
			while ((s < data.length) && ((data[s] == '\r') || (data[s] == '\n')))
				s++;
			int e = TextBuilder.indexOf(data, end);
			if (e < 0)
				throw new CryptoException(0, "Can note find '-----END PKCS7-----' in the P7B file.");
			e--;
			while ((e >= 0) && ((data[e] == '\r') || (data[e] == '\n')))
				e--;
			data = ByteArrayUtils.decodeBase64(ByteArrayUtils.subBytes(data, s, e - s + 1));
		}
		parse(data);
	}

	private void parse(byte[] data) {
		ContentInfo result = new ContentInfo();
		result.decode(data);
		if (!(result.content.value instanceof SignedData)) {
			throw new CryptoException(271,
					"Blob is not a correct PKCS7 structure.");
		}
		SignedData signed = (SignedData) result.content.value;
		// Entries are appended, so loading twice keeps the certificates from both loads.
		for (int i = 0; i < signed.certificates.size(); i++) {
			CertificateEntry entry = new CertificateEntry();
			entry.certificate = (Certificate) signed.certificates.get(i);
			entry.subject = subjectName(entry.certificate);
			entries.add(entry);
		}
	}

	@Override
	public CertificateInfo find(String name, byte[] derBytes) {
		CertificateEntry exact = null;
		for (int i = 0; i < entries.size(); i++) {
			CertificateEntry entry = (CertificateEntry) entries.get(i);
			// Later entries can replace the current choice: "*" ends on the last entry, and a name
			// accepted by ByteArrayUtils.matches replaces it. A case-insensitive substring counts
			// only while nothing is chosen, and an entry whose DER equals derBytes replaces the
			// choice as well.
			String alias = subjectName(entry.certificate);
			if (name.equals("*"))
				exact = entry;
			else if (ByteArrayUtils.matches(alias, name))
				exact = entry;
			else if ((exact == null) && (alias.toLowerCase().indexOf(name.toLowerCase()) > -1))
				exact = entry;
			if (ByteArrayUtils.bytesEqual(derBytes, encoded(entry.certificate)))
				exact = entry;
		}
		CertificateInfo result = new CertificateInfo();
		if (exact != null) {
			// Besides returning the info, this sets the inherited alias and selected fields.
			alias = subjectName(exact.certificate);
			byte[] derData = encoded(exact.certificate);
			result.setEncoded(derData);
			result.setIssuer(issuerName(exact.certificate));
			result.setSerialNumber(serialNumber(exact.certificate));
			result.setNotBefore(notBefore(exact.certificate));
			result.setNotAfter(notAfter(exact.certificate));
			result.setSubject(exact.subject);
			result.setPublicKeyAlgorithm(publicKeyAlgorithm(exact.certificate));
			result.setKeyUsage(keyUsage(exact.certificate));
			result.setSignatureAlgorithm(signatureAlgorithm(exact.certificate));
			result.setSignatureValue(signatureValue(exact.certificate));
			result.setAlias(alias);
			// Fingerprints are taken over the DER bytes.
			result.setMd5(DigestUtil.digest("MD5", derData));
			result.setSha1(DigestUtil.digest("SHA1", derData));
			result.setSha256(DigestUtil.digest("SHA256", derData));
			result.setExtension(extension(exact.certificate));
			result.setFlagged(exact.flagged);
			selected = result.getHandle();
		} else {
			throw new CryptoException(272,
					"Cannot find specified certificate.");
		}
		return result;
	}

	public static ContentInfo newSignedData() {
		ContentInfo result = new ContentInfo();
		result.content = new ContentValue();
		SignedData signed = new SignedData();
		result.content.value = signed;
		// The inner content type is the PKCS #7 data OID, and the outer one, set below, is the
		// signedData OID.
		signed.header.contentType.value = "1.2.840.113549.1.7.1";
		signed.header.contentType.setNullable(false);
		signed.header.content.setNullable(false);
		result.contentType.value = "1.2.840.113549.1.7.2";
		return result;
	}

	public static void addCertificate(ContentInfo pkcs7, byte[] derBytes) {
		// Missing content or SignedData is created with the same inner header as newSignedData,
		// but the outer contentType is left unchanged.
		if (pkcs7.content == null)
			pkcs7.content = new ContentValue();
		SignedData sd = (SignedData) pkcs7.content.value;
		if (sd == null) {
			sd = new SignedData();
			pkcs7.content.value = sd;
			sd.header.contentType.value = "1.2.840.113549.1.7.1";
			sd.header.contentType.setNullable(false);
			sd.header.content.setNullable(false);
		}
		// The certificate is stored as its raw DER body without being parsed.
		Certificate cert = new Certificate();
		CertificateBody body = new CertificateBody();
		body.setEncoded(derBytes);
		cert.body = body;
		sd.certificates.add(cert);
	}
}
