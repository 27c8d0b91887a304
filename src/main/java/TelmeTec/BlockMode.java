/*
 * Drives a subclass's processBlock over whole buffers in several chaining modes, and applies
 * padding or ciphertext stealing in doFinal. Every routine works through the shared workBuffer,
 * which processBlock transforms in place, and the chaining routines load chainValue at the start
 * and store the last register back at the end so a later call continues the same chain. doFinal
 * picks the path: stream mode, mode 5 (CTS), or padding followed by process.
 */
package TelmeTec;

abstract class BlockMode extends CipherCore {
    protected BlockMode(byte[] key, int first, int second, int third, int fourth) {
        super(key, first, second, third, fourth);
    }

    @Override
    protected void decryptEcb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        // Input is consumed one whole block per pass, and the loop stops once length reaches zero
        // or below.
        while (length > 0) {
            System.arraycopy(input, inOffset, workBuffer, 0, blockSize);
            inOffset += blockSize;
            processBlock();
            System.arraycopy(workBuffer, 0, output, outOffset, blockSize);
            outOffset += blockSize;
            length -= blockSize;
        }
    }

    @Override
    protected void decryptCbc(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        // The processed block stays in workBuffer and is XORed with the next input block, so each
        // output depends on all earlier ones.
        System.arraycopy(chainValue, 0, workBuffer, 0, blockSize);
        while (length > 0) {
            for (int i = 0; i < blockSize; i++) {
                workBuffer[i] ^= input[inOffset++];
            }

            processBlock();
            System.arraycopy(workBuffer, 0, output, outOffset, blockSize);
            outOffset += blockSize;
            length -= blockSize;
        }

        // Saving the register lets the next call pick up the chain where this one stopped.
        System.arraycopy(workBuffer, 0, chainValue, 0, blockSize);
    }

    @Override
    protected void encryptCfb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        System.arraycopy(chainValue, 0, workBuffer, 0, blockSize);

        // The register is processed again each round without taking in any input, so the keystream
        // depends only on chainValue; with blockSize 8 and length 10, round one uses 8 bytes and
        // round two uses 2.
        while (length > 0) {
            processBlock();

            for (int i = 0, count = Math.min(length, blockSize); i < count; i++) {
                output[outOffset++] = (byte) (workBuffer[i] ^ input[inOffset++]);
                length--;
            }
        }

        System.arraycopy(workBuffer, 0, chainValue, 0, blockSize);
    }

    @Override
    protected void decryptCfb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        System.arraycopy(chainValue, 0, workBuffer, 0, blockSize);
        byte[] saved = new byte[blockSize];

        // This routine works one byte per pass and calls processBlock for every byte, so its cost
        // is blockSize times that of a full-block pass.
        while (length > 0) {
            System.arraycopy(workBuffer, 0, saved, 0, blockSize);
            processBlock();
            output[outOffset++] = (byte) (workBuffer[0] ^ input[inOffset++]);
            length--;
            // Shift the saved register left by one byte, appending the first processed byte
            workBuffer[blockSize - 1] = workBuffer[0];
            System.arraycopy(saved, 1, workBuffer, 0, blockSize - 1);
        }

        System.arraycopy(workBuffer, 0, chainValue, 0, blockSize);
    }

    @Override
    protected void encryptOfb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        System.arraycopy(chainValue, 0, workBuffer, 0, blockSize);

        while (length > 0) {
            processBlock();

            for (int i = 0, count = Math.min(length, blockSize); i < count; i++) {
                // The output byte is written back into the register, so the next processBlock runs
                // on the output; on a short last round only the first count bytes are replaced.
                output[outOffset++] = workBuffer[i] = (byte) (workBuffer[i] ^ input[inOffset++]);
                length--;
            }
        }

        System.arraycopy(workBuffer, 0, chainValue, 0, blockSize);
    }

    @Override
    protected void processSingle(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        // The buffer is resized to exactly length so that processBlock handles the whole input as
        // one unit; it is reallocated only when the size changes.
        if (workBuffer == null || workBuffer.length != length) {
            workBuffer = new byte[length];
        }

        System.arraycopy(input, inOffset, workBuffer, 0, length);
        processBlock();
        System.arraycopy(workBuffer, 0, output, outOffset, length);
    }

    protected byte[] ctsEncrypt(byte[] input, int offset, int length) throws Exception {
        // The result buffer holds the ECB output plus tailLength extra bytes for the stolen tail.
        byte[] encrypted = new byte[length + tailLength];
        int written = encryptEcb(input, offset, length, encrypted, 0);

        // This check runs after encryptEcb and reads tailLength as it stands at that point.
        if (tailLength <= blockSize) {
            throw new Exception("CTS require the plaintext to be longer than one block.");
        }

        byte[] first = new byte[blockSize];
        // Both decryptCbc calls go through chainValue, so the second call chains from the first.
        decryptCbc(ctsBuffer, 0, blockSize, first, 0);

        // Bytes of ctsBuffer from tailLength onward are zeroed before the second block is
        // processed.
        for (int i = tailLength; i < ctsBuffer.length; i++) {
            ctsBuffer[i] = 0;
        }

        byte[] second = new byte[blockSize];
        decryptCbc(ctsBuffer, blockSize, blockSize, second, 0);
        // The two tail blocks are swapped in the output: for blockSize 8 and tailLength 13, the
        // full second block comes first (8 bytes), followed by the first 5 bytes of first.
        byte[] result = new byte[written + tailLength];
        System.arraycopy(encrypted, 0, result, 0, written);
        System.arraycopy(second, 0, result, written, second.length);
        System.arraycopy(first, 0, result, written + second.length, tailLength - blockSize);
        return result;
    }

    protected abstract void processBlock() throws Exception;

    public byte[] doFinal(byte[] input, int offset, int length) throws Exception {
        if (offset + length > input.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        }

        // Stream mode skips both padding and block alignment, and the output is exactly length
        // bytes.
        if (streamMode) {
            byte[] output = new byte[length];
            processSingle(input, offset, length, output, 0);
            return output;
        } else if (mode == 5) {
            return ctsEncrypt(input, offset, length);
        }

        int remainder = length % blockSize;
        int padLength = 0;

        // Modes 3 and 4 take input of any length and so skip padding.
        if (mode != 4 && mode != 3) {
            if (remainder > 0 && padding == 1) {
                throw new Exception("Length is not a multiple of InputBlockSize and Padding is set to None.");
            }

            if (padding != 1) {
                // A remainder of 0 gives padLength = blockSize, so input that is already aligned
                // still gets a full extra block; with blockSize 8 and length 13, padLength is 3.
                padLength = blockSize - remainder;

                if (padLength > 0) {
                    byte[] padded = new byte[length + padLength];
                    System.arraycopy(input, offset, padded, 0, length);
                    byte padByte = 0;

                    switch (padding) {
                        case 5:
                        case 4:
                        case 2:
                            padByte = (byte) padLength;
                            break;

                        case 3:
                            padByte = 0;
                            break;

                        default:
                    }

                    byte[] randomPad = CryptoUtil.randomBytes(blockSize);

                    // The final pad byte is always padByte. For padding 4 the earlier pad bytes
                    // are zero and for padding 5 they are random, while padding 2 repeats
                    // padLength throughout; for example, length 13 with padding 4 gives bytes 13
                    // and 14 equal to 0 and byte 15 equal to 3.
                    for (int i = length; i < length + padLength; i++) {
                        byte value = padByte;

                        if (i < length + padLength - 1) {
                            if (padding == 4) {
                                value = 0;
                            }

                            if (padding == 5) {
                                value = randomPad[i % blockSize];
                            }
                        }

                        padded[i] = value;
                    }

                    input = padded;
                    offset = 0;
                    length += padLength;
                }
            }
        }
        byte[] output = new byte[length];
        process(input, offset, length, output, 0);
        return output;
    }
}
