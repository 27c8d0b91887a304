/*
 * Declares what a block cipher mode exposes: IV setup, choice of direction, byte and block
 * transforms that can throw CodecException, a failure handler, reset and close.
 */
package TelmeTec;

public interface BlockCipherMode 
    {
        public int processBytes(byte[] data, int start, int count) throws CodecException;

        public void transformBlock(byte[] data,
                                   int inStart,
                                   int inLen,
                                   int outStart,
                                   int outLen) 
                                   throws CodecException;

        public void init(byte[] iv);

        public void setFailureHandler(CodecException ex);

        public void reset();

        public void setEncrypting(boolean encrypting);

        public void close();
    }
