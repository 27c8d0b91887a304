package TelmeTec;

import java.security.SecureRandom;
import java.util.Random;

/** This class is responsible for generating random numbers. */
public class RandomGenerator extends CipherSettings
{

	// //////////////////////////////////////////////////////////////////////////
	// ALGORITHMS
	// //////////////////////////////////////////////////////////////////////////

	/** The generator algorithm. */
	private int algorithm;

	/** Max number to return. */
	private int maxValue;

	/** Minimum number to return. */
	private int minValue;

	/** Number of bytes in the output. */
	private int byteLength;

	/** Holds the seed. */
	private TextBuffer2 seedBuffer = new TextBuffer2();

	/** Contains the output of generateBytes(). */
	private TextBuffer2 outputBuffer = new TextBuffer2();

	/** Contains the output of generateInt() within a specific range. */
	private int lastInt;

	/** Indicator that the generator needs to be initialized. */
	private int initState;

	/** RC4 pseudo-random generator. */
	private Rc4Cipher rc4;

	/** Mersenne Twister pseudo-random generator. */
	private MersenneTwister mtGenerator;

	/** System random byte generator. */
	private SecureRandomSource rngProvider;

	/** Java random generator. */
	Random javaRandom;

	/** Secure random generator. */
	SecureRandom secureRandom;

	/** The seed object. */
	private Seed seedSource = null;


	/**
	 * Constructor for a random generator.
	 */
	public RandomGenerator( Object seed, Object cfg )
	{
		super( cfg );
		if( seed instanceof Seed )
		{
			seedSource = (Seed) seed;
		}
		// Defaults are applied on construction; reset reapplies them and forces reseeding.
		initialize2();
	}


	/**
	 * Set the algorithm.
	 * 
	 * @param alg
	 *        One of the valid algorithm constants.
	 */
	public void setAlgorithm( int alg )
	{
		// Changing the algorithm forces the generator to be rebuilt on next use.
		if( this.algorithm != alg )
			markDirty();
		this.algorithm = alg;
	}


	/**
	 * Get the algorithm.
	 * 
	 * @return One of the valid algorithm constants.
	 */
	public int getAlgorithm()
	{
		return algorithm;
	}


	/**
	 * Set the maximum random number that can be generated.
	 * 
	 * @param max
	 *        The number.
	 */
	public void setMax( int max )
	{
		this.maxValue = max;
	}


	/**
	 * Get the maximum random number value.
	 * 
	 * @return The number.
	 */
	public int getMax()
	{
		return maxValue;
	}


	/**
	 * Set the minimum random number that can be generated.
	 * 
	 * @param min
	 *        The number.
	 */
	public void setMin( int min )
	{
		this.minValue = min;
	}


	/**
	 * Get the minimum random number value.
	 * 
	 * @return The number.
	 */
	public int getMin()
	{
		return minValue;
	}


	/**
	 * Set the number of random bytes to generate.
	 * 
	 * @param len
	 *        The number.
	 */
	public void setLength( int len )
	{
		this.byteLength = len;
	}


	/**
	 * Get the number of random bytes to generate.
	 * 
	 * @return The number.
	 */
	public int getLength()
	{
		return byteLength;
	}


	/**
	 * Set the seed bytes.
	 * 
	 * @param data
	 *        The byte array.
	 */
	public void addSeed( byte[] data )
	{
		// A new seed takes effect at the next generate call, not immediately.
		markDirty();
		seedBuffer.setBytes( data );
	}


	/**
	 * Return the seed.
	 * 
	 * @return seed The seed.
	 */
	public byte[] getSeed()
	{
		return seedBuffer.getBytes();
	}


	/**
	 * Get the most recent random number that was generated.
	 * 
	 * @return Integer number.
	 */
	public int getLastInt()
	{
		return lastInt;
	}


	/**
	 * Get the most recent random byte array that was generated.
	 * 
	 * @return Byte array.
	 */
	public byte[] getOutput()
	{
		return outputBuffer.getBytes();
	}


	/**
	 * Generates random bytes of the configured length into the output.
	 */
	public void generateBytes()
	{
		// A zero length is allowed and yields an empty output.
		if( byteLength < 0 )
			throw new CertException( 105,
					"RandBytesLength must not be negative." );

		// INITIALIZE PRNG
		if( initState == 0 )
		{
			// The generator is built lazily and rebuilt after any change that marks it dirty.
			setupGenerator();
			initState = 1;
		}

		// RESIZE OUTPUT IF NEEDED
		if( outputBuffer.length() != byteLength )
		{
			outputBuffer.setLength( byteLength );
		}

		// GENERATE X BYTES OF PSEUDO-RANDOM DATA
		byte[] b = outputBuffer.getBytes();

		switch( algorithm )
		{
			case 0: // RC4 PSEUDORANDOM GENERATOR

				rc4.nextBytes( b );
				outputBuffer.setBytes( b );
				break;

			case 2: // BUILT-IN JAVA PRNG

				javaRandom.nextBytes( b );
				outputBuffer.setBytes( b );
				break;

			case 3: // BUILT-IN SECURE JAVA PRNG

				secureRandom.nextBytes( b );
				outputBuffer.setBytes( b );
				break;

			case 4: // MERSENNE TWISTER PSEUDORANDOM GENERATOR

				mtGenerator.nextBytes( b );
				outputBuffer.setBytes( b );
				break;

			// Algorithm 1 obtains a provider in setup but generating from it always fails here.
			case 1: // SYSTEM PROVIDER

				throw new CertException( 101,
						"Unsupported algorithm." );

			default:
				throw new CertException( 101,
						"Unsupported algorithm." );
		}
	}


	/**
	 * Generates a random number between the minimum and maximum values.
	 */
	public void generateInt()
	{
		// INITIALIZE PRNG
		if( initState == 0 )
		{
			setupGenerator();
			initState = 1;
		}

		// GENERATE RANDOM INTEGER
		byte[] b = new byte[4];
		switch( algorithm )
		{
			case 0: // RC4 PSEUDORANDOM GENERATOR

				lastInt = rc4.nextInt();
				break;

			case 2: // BUILT-IN JAVA PRNG

				lastInt = javaRandom.nextInt();
				break;

			case 3: // BUILT-IN SECURE JAVA PRNG

				lastInt = secureRandom.nextInt();
				break;

			case 4: // MERSENNE TWISTER PSEUDORANDOM GENERATOR

				// The Mersenne Twister path builds its int from 4 generated bytes.
				mtGenerator.nextBytes( b );
				lastInt = BitUtil.toInt( b, 0, b.length );
				break;

			case 1: // SYSTEM PROVIDER

				throw new CertException( 101,
						"Unsupported algorithm." );

			default:
				throw new CertException( 101,
						"Unsupported algorithm." );
		}

		// STORE INT WITHIN PROPER RANGE
		lastInt = mapIntoRange( lastInt, minValue, maxValue );
	}


	/**
	 * Call this method to reset the PRNG back to it's initial state.
	 */
	public void reset()
	{
		initialize2();
	}


	@Override
	protected String handleProperty( ConfigOption set )
			throws CertException
	{

		// ADDITIONAL PROPERTIES
		if( set.hasName( "RC4SArray" ) )
		{
			if( set.isGet() )
			{
				TextBuffer2 b = new TextBuffer2();
				// Exposes up to 256 low bytes of the Mersenne Twister state; for other algorithms
				// the result is empty.
				fillFromMt( b );
				return b.getText() + "";
			}
			else
				return "";
		}

		// OTHERWISE
		return super.handleProperty( set );
	}


	// //////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Initialize the generator to default settings.
	 */
	protected void initialize2() throws CertException
	{
		// DEFAULT SETTINGS
		markDirty();
		// Defaults: range 0 to 99, 16 output bytes, no seed.
		maxValue = 100;
		minValue = 0;
		seedBuffer.clear();
		byteLength = 16;
		lastInt = 0;
		outputBuffer.clear();
	}


	/**
	 * Fill in a seed if none has been set.
	 */
	private void seedIfEmpty()
	{
		// A fresh seed is taken only when none was set, so a set seed repeats the same sequence.
		if( seedBuffer.length() <= 0 )
			seedBuffer.load( BitUtil.newSeed() );
	}


	/**
	 * Set up the generator based on the algorithm.
	 * 
	 * @throws CertException
	 */
	private void setupGenerator()
	{
		// Checked before seeding, so an invalid range fails before any generator is built.
		if( minValue >= maxValue )
			throw new CertException( 105,
					"Min must be less than max." );
		seedIfEmpty();

		// INITIALIZE THE GENERATOR
		if( algorithm == 0 )
		{
			if( rc4 == null )
				rc4 = new Rc4Cipher();
			rc4.setKey( seedBuffer.getBytes() );
		}
		else if( algorithm == 2 )
		{
			// java.util.Random SEED TAKES A LONG
			javaRandom =
					new Random(
							( ( seedBuffer.toInt() != 0 ) ? seedBuffer.toInt() : ByteConverter.toLong(
									seedBuffer.getBytes(), 0,
									seedBuffer.length() ) ) );
		}
		else if( algorithm == 3 )
		{
			secureRandom = new SecureRandom( seedBuffer.getBytes() );
		}
		else if( algorithm == 4 )
		{
			mtGenerator = new MersenneTwister();
			mtGenerator.seed( seedBuffer.getBytes() );
		}
		else if( algorithm == 1 )
		{
			rngProvider = CryptoUtil.createRandom( "RNG" );
		}
	}


	/**
	 * Convert the raw output of a random generator into the given range.
	 * 
	 * @param r
	 *        The raw output from a generator.
	 * @param min
	 *        The minimum allowed number.
	 * @param max
	 *        The maximum allowed number.
	 * @return The number within the range.
	 */
	private int mapIntoRange( int r, int min, int max )
	{
		// SET UP RANGE CHECK
		if( min >= max )
			throw new CertException( 105, "Min must be less than max." );

		// EXIT IF IN RANGE
		if( r < max && r >= min )
			return r;

		// 'SMASH' r INTO PROPER RANGE
		if( r < 0 )
			r = -r;
		// Example: r=-250, min=0, max=100 gives 250 % 100 = 50. Integer.MIN_VALUE stays negative
		// after negation, so the result can fall below min.
		r %= ( max - min );
		r += min;

		// RETURN TRANSLATED RANDOM NUMBER
		return r;
	}


	/**
	 * Call this to tell the generator to reinitialize itself.
	 */
	private void markDirty()
	{
		initState = 0;
	}


	/**
	 * Fill a buffer with the Mersenne Twister state.
	 * 
	 * @param b
	 */
	private void fillFromMt( TextBuffer2 b )
	{
		if( algorithm == 4 )
		{
			Object status = null;
			MersenneTwister m = new MersenneTwister();
			int[] vector = null;
			// Before first use, the state comes from a fresh generator seeded the same way rather
			// than from the live one.
			if( initState == 0 )
			{
				m.seed( seedBuffer.getBytes() );
				vector = m.getState();
			}
			else
			{
				vector = mtGenerator.getState();
			}
			if( vector != null )
			{
				byte[] temp = new byte[256];
				for( int i = 0; i < 256; i++ )
				{
					// Only the low byte of each of the first 256 state words is kept.
					temp[i] = (byte) ( vector[i] & 0xFF );
				}
				BitUtil.appendBytes( temp, 256, b );
			}
		}
	}

}
