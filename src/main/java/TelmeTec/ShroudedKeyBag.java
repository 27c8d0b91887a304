package TelmeTec;

/** A PKCS#12 pkcs8ShroudedKeyBag value (an EncryptedPrivateKeyInfo SEQUENCE), kept as read. */
class ShroudedKeyBag extends EncodableBase
{
	ShroudedKeyBag()
	{
		tag = 0x30;
	}
}
