package TelmeTec;

/**
 * OpenPGP algorithm ids (RFC 4880 9.1-9.4): the default preference lists, most wanted first,
 * and the hashes this library can make.
 */
class HashAlgorithms {
	/** Hashes: SHA256, SHA1, SHA384, SHA512, SHA224, RIPEMD160, MD5. */
	public static final byte[] defaultHashes = { 8, 2, 9, 10, 11, 3, 1 };
	/** Symmetric ciphers: AES256, AES192, AES128, CAST5, TripleDES, Twofish, Blowfish, IDEA. */
	public static final byte[] defaultCiphers = { 9, 8, 7, 3, 2, 10, 4, 1 };
	/** Compression: ZLIB, ZIP, BZip2, uncompressed. */
	public static final byte[] defaultCompression = { 2, 1, 3, 0 };
	public static final byte[] supported = { 1, 2, 3, 8, 9, 10, 11 };
}
