/*
 * Keeps a running Adler-32 checksum from two sums modulo 65521, readable as a long or as four
 * bytes.
 */
package TelmeTec;

public class Adler32 implements Checksum{
	int MODULUS=65521;  /*largest prime below 2^16*/
	int sumA=1;
	int sumB=0;

	public void update(byte[] buf, int off, int len) {
		for (int p=off; p<off+len;++p) {
			sumA=((buf[p] & 0xff)+sumA)%MODULUS;
			sumB=(sumB+sumA)%MODULUS;
		}
	}

	public long getValue() {
		return ((long)sumB << 16) + sumA; /*concatenate sum B, A*/
	} 
	
	public byte[] getBytes()
	{
		long n = getValue();
		byte[] b = new byte[4];
		for (int i=0;i<4;++i) {
			// Big-endian order: b[0] gets bits 24–31 and b[3] gets bits 0–7.
			b[i] = (byte)((n >> (24 - 8*i)) & 0xFF);
		}
		return b;
	}
}
