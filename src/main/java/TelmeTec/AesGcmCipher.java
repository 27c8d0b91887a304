/*
 * Implements AES-GCM authenticated encryption on top of GcmCore. The outer class holds the key,
 * nonce and tag sizes and generates random keys and 12-byte nonces, while two inner engines do the
 * work. Each engine expands the key into its own CipherState at construction and feeds GcmCore the
 * IV and associated data before the first data pass. The encryptor computes a tag after the data
 * and keeps it for getTag; the decryptor recomputes the tag at the configured MAC size and throws
 * unless it matches the supplied one.
 */
package TelmeTec;

import java.security.MessageDigest;

public class AesGcmCipher extends AbstractAeadCipher
    {
        public AesGcmCipher()
            {
            super();

            // Sizes are in bits: the block is fixed at 128, keys run from 128 to 256 in 8-bit
            // steps, and nonces run from 96 to 128.
            blockSizes = new KeySizeSpec[] 
                { 
                new KeySizeSpec(128, 128, 0) 
                };

            keySizes = new KeySizeSpec[] 
                {
                new KeySizeSpec(128, 256, 8)
                };

            nonceSizes = new KeySizeSpec[] 
                {
                new KeySizeSpec(96, 128, 8)     
                };

            keySize = 128;
            blockSize = 128;
            // macSize starts at 128 and is then lowered to 96 through setMacSize; if setMacSize
            // throws, the exception is dropped and 128 stays.
            macSize = 128;

            try
                {
                setMacSize(96);
                }
            catch (CipherException ex)
                {
                }
            }

        @Override
        public void generateKey() throws CipherException
            {
            // keySize is in bits, so the default of 128 gives 16 random bytes.
            byte[] keyData = CryptoUtil.randomBytes(keySize / 8);
            setKey(keyData);
            }


        @Override
        public void generateNonce() throws CipherException
            {
            // 12 bytes is 96 bits, the smallest size nonceSizes allows.
            byte[] nonceData = CryptoUtil.randomBytes(12);
            setNonce(nonceData);
            }

        /**
         * Creates a new Cipher engine for encryption. 
         */

        @Override
        public AeadEngine createEncryptor(byte[] iKey, byte[] iv, byte[] associatedData) throws CipherException
            {
            // getMacSize() is read here, in bits, so a later setMacSize does not change an
            // encryptor that already exists.
            return new GcmEncryptingCipher(iKey, iv, associatedData, getMacSize());
            }


        /**
         * Creates a new Cipher engine for decryption.
         */

        @Override
        public AeadEngine createDecryptor(byte[] iKey, byte[] iv, byte[] associatedData, byte[] tag) throws CipherException
            {
            return new GcmDecryptingCipher(iKey, iv, associatedData, tag);
            }

        class GcmEncryptingCipher extends BlockModeBase implements AeadEngine
            {
            private CipherState state = new CipherState();
            private byte[] iv = null;
            private byte[] associatedData = null;
            private int tagLength = 96;

            GcmEncryptingCipher(byte[] iKey, 
                                byte[] iv,
                                byte[] associatedData,
                                int tagLength) throws CipherException
                {
                super(iv, 16, 16, 1, 1);

                requiresIv = true;
                requiresMac = true;
                streamMode = true;

                // tempKey is scratch space for expandKey and is used only here; workKey stays in
                // state next to the round keys.
                int[]   tempKey = new int[64];

                state.workKey = new int[64];

                this.iv = iv;
                this.associatedData = associatedData;
                this.tagLength = tagLength;

                state.roundKeys = KeySchedule.expandKey(iKey, state.workKey, tempKey);
                }

            @Override
            protected void processBlock() throws Exception
                {
                buffer = transformData(buffer);
                }

            protected byte[] transformData(byte[] data) throws Exception
                {
                // GcmCore is restarted with the IV and associated data on any call made while
                // state.phase is not 2; calls made in phase 2 go straight to process and continue
                // from the existing state.
                if (state.phase != 2)
                    {
                    GcmCore.init(state);

                    GcmCore.setIv(state, iv);
                    GcmCore.absorbAad(state, associatedData);
                }

                byte[] output = new byte[data.length];

                // True selects encryption: data is read as plaintext, and output receives
                // ciphertext of the same length.
                GcmCore.process(state, data, output, true);

                return output;
                }

            protected byte[] encryptAndTag(byte[] input, int offset, int length) throws Exception
                {
                // Only the upper bound is checked; a negative length fails at the array
                // allocation, and a negative offset fails in arraycopy.
                if (offset + length > input.length)
                    throw new Exception ("Offset and length combination goes beyond bounds of array.");

                byte[] tempIn = new byte[length];
                byte[] output = new byte[length];

                System.arraycopy(input, offset, tempIn, 0, length);

                byte[] result = transformData(tempIn);

                // tagLength is in bits, so the default of 96 gives a 12-byte tag. computeTag runs
                // after transformData so the tag covers the data just processed.
                byte[] tag = new byte[tagLength / 8];

                GcmCore.computeTag(state, tag);

                // Kept in the shared state so getTag can return it after doFinal.
                state.tag = tag;

                return result;
                }

            public void setNonce(byte[] iv)
                {
                }

            @Override
            public byte[] doFinal(byte[] input, int offset, int length) throws Exception
                {
                return encryptAndTag(input, offset, length);
                }

            public byte[] getTag()
                {
                return state.tag;
                }

            }


        class GcmDecryptingCipher extends AeadBlockBase implements AeadEngine
            {
            private CipherState state = new CipherState();
            private byte[] iv = null;
            private byte[] associatedData = null;
            private byte[] tag = null;

            GcmDecryptingCipher(byte[] iKey, byte[] iv, byte[] associatedData, byte[] tag) throws CipherException
                {
                super(iv, 16, 16, 1, 1);

                requiresIv = true;
                requiresMac = true;
                streamMode = true;

                int[]   tempKey = new int[64];

                state.workKey = new int[64];

                this.iv = iv;
                this.associatedData = associatedData;
                this.tag = tag;

                state.roundKeys = KeySchedule.expandKey(iKey, state.workKey, tempKey);
                }

            @Override
            protected void finishBlock() throws Exception
                {
                // finishBlock only decrypts the buffered bytes; the tag is compared in
                // decryptAndVerify.
                buffer = transformData(buffer);
                }

            protected byte[] transformData(byte[] data) throws Exception
                {
                if (state.phase != 2)
                    {
                    GcmCore.init(state);

                    GcmCore.setIv(state, iv);
                    GcmCore.absorbAad(state, associatedData);
                    }

                byte[] output = new byte[data.length];

                // GcmCore.process takes the plaintext array before the ciphertext array, so with
                // false for decryption output comes first and data is read.
                GcmCore.process(state, output, data, false);

                return output;
                }

            protected byte[] decryptAndVerify(byte[] input, int offset, int length) throws Exception
                {
                if (offset + length > input.length)
                    throw new Exception ("Offset and length combination goes beyond bounds of array.");

                // An empty tag is rejected before any data is decrypted.
                if (tag.length <= 0)
                    {
                    throw new CertException("Tag must be specified.");
                    }

                byte[] tempIn = new byte[length];

                System.arraycopy(input, offset, tempIn, 0, length);

                byte[] result = transformData(tempIn);

                // The check tag is computed at the configured tag size, so a tag of any other
                // length does not match.
                byte[] tagCheck = new byte[AesGcmCipher.this.getMacSize() / 8];

                GcmCore.computeTag(state, tagCheck);

                // Compares all bytes without stopping early; the decrypted result is returned only
                // if all bytes match.
                if (!MessageDigest.isEqual(tagCheck, tag))
                    {
                    throw new CertException(2001, "Failed to decrypt: invalid cipher/tag.");
                    }

                return result;
                }

            @Override
            public byte[] processBytes(byte[] data, int inOffset, int length) throws Exception
                {
                // Each call decrypts and verifies the given range as one complete message and
                // throws CertException 2001 on a tag mismatch.
                return decryptAndVerify(data, inOffset, length);
                }

            public byte[] getTag()
                {
                return tag;
                }

            public void setTag(byte[] value)
                {
                // Replaces the expected tag, which takes effect on the next processBytes call.
                tag = value;
                }
            }
    }
