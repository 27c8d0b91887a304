/*
 * Encodes a set of digest algorithm identifiers. Each element must be a HeadCodec and is encoded
 * into a temporary buffer in list order. The tag is then written, and the whole buffer is copied
 * to out in one write.
 */
package TelmeTec;

class DigestAlgorithmSet extends AbstractElementSet
    {

        /** 
         * Initializes a list
         */

        public DigestAlgorithmSet()
          {
          tagNumber = 49;
          }


        @Override
        public void encode(ByteBuffer2 out) throws CryptoException
            {
            ByteBuffer2  temp = new ByteBuffer2();

            for (int k = 0; k < elements.size(); k++)
                {
                // Any element of another type stops encoding with error 222 before anything
                // reaches out.
                if ((elements.get(k) instanceof HeadCodec) == false)
                    {
                    throw new CryptoException(222, "Type validation error in DigestAlgorithmIdentifiers.");
                    }

                ((HeadCodec) elements.get(k)).encode(temp);
                }

            temp.writeTag(tagNumber);

            out.write(temp.toByteArray());
            }

            @Override
            protected BaseCodec newElement() {
                // New elements are HeadCodec instances, so they pass the type check in encode.
                return new HeadCodec();
            }
    }
