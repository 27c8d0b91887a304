/*
 * Sets up a cipher factory that accepts 128- or 192-bit keys and defaults to 128. It hands out
 * separate engine objects for encryption and decryption, each built from the key, the IV and the
 * inherited mode and padding. After the base class stores a key, it post-processes that key in
 * 8-byte steps.
 */
package TelmeTec;

public class AesCipherFactory extends AbstractCipherFactory
    {
        /** Creates a new instance of the AesCipherFactory class 
         */

        public AesCipherFactory()
            {
            super();

            // Read as minimum, maximum and step in bits, so only 128 and 192 are accepted.
            keySizes = new KeySizeSpec[] {
                new KeySizeSpec(128, 192, 64)
            };

            keySize = 128;
            }

        /**
         * Creates a new Cipher engine for encryption. 
         */

        @Override
        public CipherInstance createEncryptor(byte[] iKey, byte[] iv) throws CipherException
            {
            return new BlockCipherEngine(iKey, iv, mode, padding);
            }

        /**
         * Creates a new Cipher engine for decryption.
         */

        @Override
        public CipherInstance createDecryptor(byte[] iKey, byte[] iv) throws CipherException
            {
            return new CbcDecryptor(iKey, iv, mode, padding);
            }


        @Override
        public void initKey(byte[] key) throws CipherException
            {
            // super.initKey must run first because it fills keyBytes. A 16-byte key is then
            // adjusted at offsets 0 and 8.
            super.initKey(key);

            adjustKeyBits(keyBytes, 0);
            adjustKeyBits(keyBytes, 8);

            // 24 bytes is a 192-bit key, which needs the third 8-byte group at offset 16.
            if (keyBytes.length == 24)
                {
                adjustKeyBits(keyBytes, 16);
                }
            }
    }
