package TelmeTec;

/**
 * A ContentInfo encoded around content that is streamed: data holds the BER encoding with
 * indefinite lengths, and splitOffset is where the encrypted content chunks go (after the
 * [0] constructed header of the encrypted content, before the end-of-contents octets).
 */
class EncodedData
{
	private static final byte[] INDEFINITE_END = new byte[] { 0, 0 };

	byte[] data;
	int splitOffset;

	/** Encodes a ContentInfo whose content value is an EnvelopedData. */
	static EncodedData encode(ContentInfo contentInfo)
	{
		EnvelopedData ed = (EnvelopedData) contentInfo.content.value;
		ByteSink out = new ByteSink();
		out.write(new byte[] { 0x30, (byte) 0x80 });
		contentInfo.contentType.encode(out);
		out.write(new byte[] { (byte) 0xa0, (byte) 0x80, 0x30, (byte) 0x80 });
		ed.version.encode(out);
		ByteSink set = new ByteSink();
		for (int i = 0; i < ed.recipientInfos.size(); i++)
			((RecipientInfo) ed.recipientInfos.get(i)).encode(set);
		set.wrap(0x31);
		out.write(set.toByteArray());
		out.write(new byte[] { 0x30, (byte) 0x80 });
		ed.encryptedContentInfo.contentType.encode(out);
		ed.encryptedContentInfo.contentEncryptionAlgorithm.encode(out);
		out.write(new byte[] { (byte) 0xa0, (byte) 0x80 });
		EncodedData result = new EncodedData();
		result.splitOffset = out.size();
		// Ends the encrypted content, EncryptedContentInfo, EnvelopedData, [0] and ContentInfo.
		for (int i = 0; i < 5; i++)
			out.write(INDEFINITE_END);
		result.data = out.toByteArray();
		return result;
	}
}
