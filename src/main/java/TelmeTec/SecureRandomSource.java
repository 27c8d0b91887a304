/*
 * Supplies random bytes from a single SecureRandom created in the constructor. fillRandom and
 * fillRange both go through fillBytes.
 */
package TelmeTec;

import java.security.SecureRandom;

public class SecureRandomSource extends RandomGeneratorBase
    {
        private SecureRandom random = null;

        public SecureRandomSource() {
            super();
            random =  new SecureRandom();
        }

        @Override
        public void fillBytes(byte[] bytes)
            {
            random.nextBytes(bytes);
            }

        @Override
        public void fillRandom(byte[] bytes)
            {
            fillBytes(bytes);
            }

        public void fillRange(byte[] bytes, int startIndex, int count) 
            {
            // Fills a temporary array of count bytes, then copies it to bytes from startIndex
            // onward. A negative count fails at allocation, and a range past the end fails in
            // arraycopy.
            byte[]  tmpBuf = new byte[count];
            fillBytes(tmpBuf);

            System.arraycopy(tmpBuf, 0, bytes, startIndex, count);
            }

    }
