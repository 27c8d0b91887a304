package TelmeTec;

/** SubjectPublicKeyInfo of a certificate: the key algorithm and the key (an RsaPublicKey for RSA, else the BIT STRING as read). */
class SubjectPublicKeyInfo extends CmsElement
{
	AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
	Object publicKey;

	SubjectPublicKeyInfo()
	{
		tag = 0x30;
	}

	@Override
	protected void encodeContent(ByteSink out)
	{
		out.write(content);
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		int start = offset;
		offset = algorithm.decodeElement(data, offset);
		AsnValue key = new AsnValue();
		offset = key.decodeElement(data, offset);
		publicKey = key;
		if (algorithm.algorithm.value.equals("1.2.840.113549.1.1.1"))
		{
			// The BIT STRING holds an RSAPublicKey after its unused-bits byte.
			byte[] bits = key.data;
			CmsSequence seq = new CmsSequence();
			seq.decodeElement(bits, 1);
			RsaPublicKey rsa = new RsaPublicKey();
			rsa.modulus.data = seq.item(0).data;
			rsa.publicExponent.data = seq.item(1).data;
			publicKey = rsa;
		}
		content = java.util.Arrays.copyOfRange(data, start, offset);
		return endDecode(data, offset);
	}
}
