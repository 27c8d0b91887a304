package TelmeTec;

/** EncryptedContentInfo: the content type and the content encryption algorithm; the content streams apart. */
class EncryptedContentInfo
{
	ObjectIdentifier contentType = new ObjectIdentifier();
	AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier();
}
