/*
 * Runs one 8-byte block in place through a three-key transform built from RoundFunctions calls.
 * encryptBlock applies encipher with key1, decipher with key2, then encipher with key3, and
 * decryptBlock undoes this by running the inverse calls in reverse key order. Both methods unpack
 * the block into two words, transform them, and write them back into the same array, so the
 * caller's buffer is overwritten.
 */
package TelmeTec;

public class BlockCipherCore extends ByteCipherBase {
    static void encryptBlock(byte[] block, int[] key1, int[] key2, int[] key3) {
        int[] words = new int[2];
        int pos = 0;

        // Read the block as two little-endian words
        for (int w = 0; w < 2; w++) {
            // Each byte is masked after shifting because a Java byte sign-extends; bytes 01 02 03
            // 04 give the word 0x04030201.
            words[w] = ((int) block[pos++]) & 0xff | ((int) block[pos++] << 8) & 0xff00 | ((int) block[pos++] << 16) & 0xff0000 | ((int) block[pos++] << 24) & 0xff000000;
        }

        RoundFunctions.encipher(words, key1);
        RoundFunctions.decipher(words, key2);
        RoundFunctions.encipher(words, key3);
        pos = 0;

        for (int w = 0; w < 2; w++) {
            block[pos++] = (byte) (words[w]);
            block[pos++] = (byte) (words[w] >>> 8);
            block[pos++] = (byte) (words[w] >>> 16);
            block[pos++] = (byte) (words[w] >>> 24);
        }
    }

    static void decryptBlock(byte[] block, int[] key1, int[] key2, int[] key3) {
        int[] words = new int[2];
        int pos = 0;

        for (int w = 0; w < 2; w++) {
            words[w] = ((int) block[pos++]) & 0xff | ((int) block[pos++] << 8) & 0xff00 | ((int) block[pos++] << 16) & 0xff0000 | ((int) block[pos++] << 24) & 0xff000000;
        }

        // The keys and calls are the mirror of encryptBlock (key3 first, key1 last), so a block
        // passed through both with the same keys comes back unchanged.
        RoundFunctions.decipher(words, key3);
        RoundFunctions.encipher(words, key2);
        RoundFunctions.decipher(words, key1);
        pos = 0;

        for (int w = 0; w < 2; w++) {
            block[pos++] = (byte) (words[w]);
            block[pos++] = (byte) (words[w] >>> 8);
            block[pos++] = (byte) (words[w] >>> 16);
            block[pos++] = (byte) (words[w] >>> 24);
        }
    }
}
