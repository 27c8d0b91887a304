package TelmeTec;

/**
 * Readers that parse from a byte buffer and report their size.
 */
interface ByteReader {
    /**
     * Leest de gegevens uit de gegeven buffer vanaf de opgegeven offset.
     * @param buffer De invoerbuffer.
     * @param offset Het lees-offset.
     * @return Het resultaat van het lezen.
     * @throws CertException Als er een fout optreedt bij het lezen van de buffer.
     */
    int readFrom(byte[] buffer, int offset) throws CertException;

    /**
     * Geeft de grootte terug.
     * @return De grootte.
     * @throws CertException Bij fouten.
     */
    int getSize() throws CertException;

}
