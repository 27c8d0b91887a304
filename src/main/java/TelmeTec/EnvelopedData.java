package TelmeTec;

import java.util.Vector;

/** CMS EnvelopedData: version, the RecipientInfo set and the encrypted content info. */
class EnvelopedData
{
	AsnInteger version = new AsnInteger();
	Vector recipientInfos = new Vector();
	EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo();
}
