/*
 * Generates pseudo-random 32-bit ints from a 256-word internal state. The constructor scrambles
 * eight working words and uses them to fill memory, then runs generate to produce a batch of 256
 * outputs in results. next hands these out from the highest index down and calls generate again
 * when the batch is spent. seed folds key words into memory and regenerates. The fields aa, bb and
 * cc carry over between batches, so each generate call depends on every earlier one.
 */
package TelmeTec;

/**
 *			IsaacRandom PRNG
 */
public class IsaacRandom {

	private int    	results[];
	private int    	memory[] = new int[256];
	/**
	 * After next returns, this is the index in results of the value just returned.
	 */
	private int    	count;
	/**
	 * Accumulators carried from one generate call to the next; they start at zero.
	 */
	private int    	aa, bb, cc;

	public IsaacRandom() {
		results = new int[256];
		initState(false);
	}

	public int next() {

		// Post-decrement: after construction count is 256, so the first call reads results[255].
		// When count has reached 0, the next call sees 0, refills the batch and restarts at 255.
		if (count-- == 0) {
			generate();
			count = 255;
		}

		return results[count];
	}

	public void seed(int keys[])
	{
		// Keys wrap around the 256 memory words, so a key at index 300 is XORed into memory[44].
		// An empty array changes nothing but still triggers a refill.
		for (int i = 0; i < keys.length; i++)
			memory[i%256] ^= keys[i];

		// Regenerates so that next draws from the newly keyed memory rather than the old batch.
		generate();
		count = 255;
	}

	private void initState(boolean seed)
	{
		int a, b, c, d, e, f, g, h;
		a = b = c = d = e = f = g = h = 0x9e3779b9;

		// Four rounds of the same eight-word mix scramble the starting words before any memory is
		// written.
		for (int i = 0; i < 4; ++i) {
			a ^= b << 11; d += a; b += c;
			b ^= c >>> 2; e += b; c += d;
			c ^= d << 8;  f += c; d += e;
			d ^= e >>> 16;g += d; e += f;
			e ^= f << 10; h += e; f += g;
			f ^= g >>> 4; a += f; g += h;
			g ^= h << 8;  b += g; h += a;
			h ^= a >>> 9; c += h; a += b;
		}

		if (seed)
		{
			// Seeded path: the first pass folds the current results into the mix, eight words per
			// step, and writes each step's state into memory.
			for (int i = 0; i < 256; i += 8)
			{
				a += results[i];   b += results[i+1];
				c += results[i+2]; d += results[i+3];
				e += results[i+4]; f += results[i+5];
				g += results[i+6]; h += results[i+7];

				a ^= b << 11; d += a; b += c;
				b ^= c >>> 2; e += b; c += d;
				c ^= d << 8;  f += c; d += e;
				d ^= e >>> 16;g += d; e += f;
				e ^= f << 10; h += e; f += g;
				f ^= g >>> 4; a += f; g += h;
				g ^= h << 8;  b += g; h += a;
				h ^= a >>> 9; c += h; a += b;

				memory[i]   = a; memory[i+1] = b;
				memory[i+2] = c; memory[i+3] = d;
				memory[i+4] = e; memory[i+5] = f;
				memory[i+6] = g; memory[i+7] = h;
			}

			// The second pass repeats the mix over the memory just written, so earlier words feed
			// into all later ones through the carried a to h values.
			for (int i = 0; i < 256; i += 8)
			{
				a += memory[i];   b += memory[i+1];
				c += memory[i+2]; d += memory[i+3];
				e += memory[i+4]; f += memory[i+5];
				g += memory[i+6]; h += memory[i+7];

				a ^= b << 11; d += a; b += c;
				b ^= c >>> 2; e += b; c += d;
				c ^= d << 8;  f += c; d += e;
				d ^= e >>> 16;g += d; e += f;
				e ^= f << 10; h += e; f += g;
				f ^= g >>> 4; a += f; g += h;
				g ^= h << 8;  b += g; h += a;
				h ^= a >>> 9; c += h; a += b;

				memory[i]   = a; memory[i+1] = b;
				memory[i+2] = c; memory[i+3] = d;
				memory[i+4] = e; memory[i+5] = f;
				memory[i+6] = g; memory[i+7] = h;
			}
		}
		else
		{
			// Unseeded path: the mix runs with no input and its eight words are stored into each
			// block of memory.
			for (int i = 0; i < 256; i += 8)
			{
				a ^= b << 11; d += a; b += c;
				b ^= c >>> 2; e += b; c += d;
				c ^= d << 8;  f += c; d += e;
				d ^= e >>> 16;g += d; e += f;
				e ^= f << 10; h += e; f += g;
				f ^= g >>> 4; a += f; g += h;
				g ^= h << 8;  b += g; h += a;
				h ^= a >>> 9; c += h; a += b;

				memory[i]   = a; memory[i+1] = b;
				memory[i+2] = c; memory[i+3] = d;
				memory[i+4] = e; memory[i+5] = f;
				memory[i+6] = g; memory[i+7] = h;
			}
		}

		// Fills results once; a count of 256 makes the first next call read results[255] without
		// regenerating.
		generate();
		count = 256;
	}

	private void generate()
	{
		int x, y, i, j;

		// cc advances once per batch and is added into bb before the loops.
		cc = cc + 1;
		bb = bb + cc;

		// First half of the state, mixed with the second half.
		for (i = 0, j = 128; i < 128;)
		{
			// i walks memory[0..127] while j reads memory[128..255], and each group of four uses
			// the aa shifts left 13, right 6, left 2, right 16. (x & 1020) >>> 2 keeps bits 2 to 9
			// of x as an index from 0 to 255; for example x = 0x1234 gives 0x234 >>> 2 = 141. The
			// second lookup does the same with y shifted right by 8.
			x = memory[i];  aa ^= aa << 13; aa += memory[j++]; y=memory[(x & 1020) >>> 2] + aa + bb; memory[i] = y;  bb = memory[(y >>> 8 & 1020) >>> 2] + x; results[i++] = bb;
			x = memory[i];  aa ^= aa >>> 6; aa += memory[j++]; y=memory[(x & 1020) >>> 2] + aa + bb; memory[i] = y;  bb = memory[(y >>> 8 & 1020) >>> 2] + x; results[i++] = bb;
			x = memory[i];  aa ^= aa << 2;  aa += memory[j++]; y=memory[(x & 1020) >>> 2] + aa + bb; memory[i] = y;  bb = memory[(y >>> 8 & 1020) >>> 2] + x; results[i++] = bb;
			x = memory[i];  aa ^= aa >>> 16;aa += memory[j++]; y=memory[(x & 1020) >>> 2] + aa + bb; memory[i] = y;  bb = memory[(y >>> 8 & 1020) >>> 2] + x; results[i++] = bb;
		}

		// Second half of the state, mixed with the first half.
		for (j = 0; j < 128;)
		{
			// i continues from 128 to 255 while j restarts at 0, so the second half is mixed with
			// the first half that was just updated.
			x = memory[i];  aa ^= aa << 13; aa += memory[j++]; y=memory[(x & 1020) >>> 2] + aa + bb; memory[i] = y;  bb = memory[(y >>> 8 & 1020) >>> 2] + x; results[i++] = bb;
			x = memory[i];  aa ^= aa >>> 6; aa += memory[j++]; y=memory[(x & 1020) >>> 2] + aa + bb; memory[i] = y;  bb = memory[(y >>> 8 & 1020) >>> 2] + x; results[i++] = bb;
			x = memory[i];  aa ^= aa << 2;  aa += memory[j++]; y=memory[(x & 1020) >>> 2] + aa + bb; memory[i] = y;  bb = memory[(y >>> 8 & 1020) >>> 2] + x; results[i++] = bb;
			x = memory[i];  aa ^= aa >>> 16;aa += memory[j++]; y=memory[(x & 1020) >>> 2] + aa + bb; memory[i] = y;  bb = memory[(y >>> 8 & 1020) >>> 2] + x; results[i++] = bb;
		}
	}
}
