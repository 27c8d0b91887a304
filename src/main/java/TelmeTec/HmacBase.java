package TelmeTec;

/**
 * Abstract base class for HMAC operations using a specified hash algorithm.
 *
 * <p>Rather than being referenced directly, concrete classes
 * extend this abstract base.
 */

abstract class HmacBase extends KeyedHashAlgorithm {
    /**
     *  Indicates whether the hash operation has started.
     */
    private boolean started = false;

    /**
     *  The Digest to use for the inner/outer hash processes.
     */

    private Digest innerHash = null;
    private Digest outerHash = null;

    /**
     *  The name of the hash algorithm to use.
     */
    private String algorithm;

    /**
     *  Padding arrays to use in the HMAC algorithm.
     */
    private byte[] innerPad;
    private byte[] outerPad;

    /**
     *  A buffer for keeping track of updates for later processing.
     */
    private byte[] buffer = null;
    private int bufferLength = 0;

    /**
     *  The block size to use for padding.
     */
    private int blockSize = 64;

    /**
     * Creates a new HMAC using the specified hash algorithm. The
     * RIPEMD-160 hash algorithm ("RIPEMD160") and the secure hash algorithm
     * ("SHA1"), along with "MD5" , "SHA224", "SHA256", "SHA384" and "SHA512" are
     * valid options. A key longer than the block size is hashed first.
     *
     * @param algorithm Hash algorithm to use.
     * @param key 		Key byte array to use.
     *
     * @exception CryptoException2	Thrown when an error occurs while
     *								creating the Hmac.
     */
    protected HmacBase(String algorithm, byte[] key) throws
        CryptoException2 {

        // setAlgorithm must run before setKey: it sizes the pads that setKey fills.
        setAlgorithm(algorithm);
        initAlgorithm(algorithm);
        setKey(key);
    }

    /**
     * Sets the hashing algorithm to be used to compute the HMAC value.
     *
     * @param algorithm Hash algorithm to use.
     *
     * @exception CryptoException2	Thrown when the algorithm is not
     *								supported.
     */
    public void setAlgorithm(String algorithm) throws
        CryptoException2 {

        // The block size is 64 bytes, except 128 for SHA384 and SHA512.
        if(StringBytes.areEqual(algorithm, "SHA1")) {
            // Block size sets the pad length; an unlisted name throws before any digest is made.
            this.blockSize = 64;
        }
        else if(StringBytes.areEqual(algorithm, "SHA224")) {
            this.blockSize = 64;
        }
        else if(StringBytes.areEqual(algorithm, "SHA256")) {
            this.blockSize = 64;
        }
        else if(StringBytes.areEqual(algorithm, "SHA384")) {
            this.blockSize = 128;
        }
        else if(StringBytes.areEqual(algorithm, "SHA512")) {
            this.blockSize = 128;
        }
        else if(StringBytes.areEqual(algorithm, "MD5")) {
            this.blockSize = 64;
        }
        else if(StringBytes.areEqual(algorithm, "RIPEMD160")) {
            this.blockSize = 64;
        }
        else {
            throw(new CryptoException2("Keyed hash algorithm " + algorithm +
                                       " is not supported."));
        }

        // Allocate fixed-size inner and outer pads of the block size.
        this.innerPad = new byte[this.blockSize];
        this.outerPad = new byte[this.blockSize];

    }

    /* Initializes the algorithm used to calculate the HMAC.
     */
    public void initAlgorithm(String algorithm) throws
        CryptoException2 {

        // Create the inner and outer digests.
        this.algorithm = algorithm;
        // Separate inner and outer digests let the outer pass start without disturbing the inner
        // state.
        this.innerHash = this.createHash(this.algorithm);
        this.outerHash = this.createHash(this.algorithm);

        this.started = false;

        // Create the output buffer.
        this.hashSizeValue = this.outerHash.getHashSizeBits();
        // hashSizeValue is in bits, so a 160-bit digest gives a 20-byte output array.
        this.hashValue = new byte[this.hashSizeValue / 8];
    }

    protected Digest createHash(String algorithm) throws
        CryptoException2 {

        return(Digest.getInstance(algorithm));
    }

    /**
     * Sets the key used in the HMAC calculation.  The key should not be
     * set while a hash operation is being performed; i.e., in between
     * calls to update() and doFinal().
     *
     * @param key Key byte array to use.
     *
     * @exception CryptoException2 Thrown when an error occurs while setting
     * the key.
     */
    @Override
    public void setKey(byte[] key) throws
        CryptoException2 {

        // Throw an exception if the key is set once hashing has begun.
        if(started == true) {
            // Changing the pads mid-operation would mix two keys into one result.
            throw(new CryptoException2
                  ("Cannot set key once hashing has begun."));
        }

        // Derive the actual key bytes from the given key. If the length is longer
        // than the block size we hash it with the inner digest to shorten it.
        if(key == null) {
            keyValue = new byte[0];
        }
        else if(key.length > this.blockSize) {
            // An over-long key is replaced by its digest, so a 100-byte key under SHA1 becomes 20
            // bytes.
            keyValue = this.innerHash.computeHash(key);
        }
        else {
            keyValue = (byte[]) key.clone();
        }

        // Zeroing first means a short key is right-padded with zeros before the XOR.
        for(int i = 0; i < this.blockSize; i++) {
            this.innerPad[i] = this.outerPad[i] = 0;
        }

        System.arraycopy(keyValue, 0, this.innerPad, 0, keyValue.length);
        System.arraycopy(keyValue, 0, this.outerPad, 0, keyValue.length);

        for(int i = 0; i < this.blockSize; i++) {
            // Every pad byte is XORed, including the zero padding past the key.
            this.innerPad[i] ^= 0x36;
            this.outerPad[i] ^= 0x5c;
        }

    }

    /**
     * Resets the hash operation.
     *
     * @exception CryptoException2 Thrown when an error occurs while resetting
     * the hash operation.
     */
    @Override
    public void reset() throws
        CryptoException2 {

        this.started = false;
        this.bufferLength = 0;
        this.innerHash.reset();
        this.outerHash.reset();
    }

    /**
     * Hashes the bytes in the given array.
     *
     * @param b Byte array of data to add to the hash operation.
     * @param offset Offset in the given array at which to being hashing.
     * @param length Number of bytes to hash.
     *
     * @exception CryptoException2 Thrown when an error occurs while adding the
     * bytes in the continuation of the hash operation.
     */
    @Override
    protected void update(byte[] b, int offset, int length) throws
        CryptoException2 {

        // The inner pad is hashed only on the first update after a reset, and the block buffer is
        // made then.
        if(this.started == false) {
            // Discard current operation and perform inner padding operation.
            this.innerHash.reset();
            this.innerHash.transformBlock(this.innerPad, 0,
                                 this.blockSize,
                                 this.innerPad, 0);
            this.buffer = new byte[this.blockSize];

            this.started = true;

        }

        // Buffer the bytes and hash them a block at a time.
        int cPtr = 0, copyLength = 0;
        while(cPtr < length) {
            // Copies at most the free room in the buffer, so one call may fill and flush several
            // blocks.
            copyLength = Math.min(this.buffer.length - this.bufferLength,
                                  length - cPtr);

            System.arraycopy(b, offset + cPtr,
                             this.buffer, this.bufferLength, copyLength);

            this.bufferLength += copyLength;
            cPtr += copyLength;

            // Perform the inner operation on whole blocks using the buffered bytes.
            if(this.bufferLength == this.buffer.length) {
                this.innerHash.transformBlock(this.buffer, 0, this.buffer.length,
                                     this.buffer, 0);
                this.bufferLength = 0;
            }
        }
    }

    /**
     *  Completes the hash operation.
     *
     * @return Array of hashed bytes.
     *
     * @exception CryptoException2 Thrown when an error occurs while ending
     * the current hash operation.
     */
    @Override
    protected byte[] doFinal() throws
        CryptoException2 {

        // Hash the rest of the buffered bytes.
        this.innerHash.transformFinalBlock(this.buffer, 0, this.bufferLength);
        this.bufferLength = 0;

        // Get the hash from the hash operation on the inner pad.
        byte[] innerHashValue = this.innerHash.getHash();

        // Reset this hash for the outer processing and pad it with the outer pad instead.
        this.outerHash.reset();
        // The outer digest hashes the outer pad and then the inner result.
        this.outerHash.transformBlock(this.outerPad, 0,
                             this.blockSize,
                             this.outerPad, 0);

        // Hash the inner hash value.
        this.outerHash.transformFinalBlock(innerHashValue, 0, innerHashValue.length);

        // Copies hashSizeValue/8 bytes into the shared hashValue array, which the next doFinal
        // overwrites.
        System.arraycopy(this.outerHash.getHash(),
                         0, this.hashValue, 0, this.hashSizeValue / 8);

        return(this.hashValue);
    }
}
