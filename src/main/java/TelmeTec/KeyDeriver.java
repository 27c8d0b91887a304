package TelmeTec;

/**
 * Derives key and IV bytes from a password and salt by repeated hashing. It defaults to MD5 and an
 * empty salt.
 */
public class KeyDeriver {
		  //Constants 
		private static byte[] EMPTY = new byte[0];
		  
		  
		  //Private fields
		  private String digestAlgorithm = "MD5";
		  private String salt = "";
		  private byte[] password = new byte[0];
		  
		  
		  
		  //Public methods
		  public void setAlgorithm(String digestAlgorithm) {
		    this.digestAlgorithm  = digestAlgorithm;
		  }
		  
		  
		  public void setSalt(String salt) {
		    this.salt = salt;
		  }
		  
		  
		  public void setPassword(byte[] password) {
		    this.password = password;
		  }
		  
		  
		  /**
		   * Fills key first, then iv from the bytes that follow, in place. A null array is
		   * skipped. E.g. a 16-byte key and an 8-byte iv derive 24 bytes: key gets 0–15 and iv
		   * gets 16–23.
		   */
		  public void deriveKey(int iterations, byte[] key, byte[] iv, boolean oldSchoolPBES) throws CryptoException2 {
		    //work out the key length we need
		    int size = 0;
		    if (key != null) 
		      size += key.length;
		    
		    if (iv != null) 
		      size += iv.length;
		    
		    //now derive that many bytes
		    byte[] derived = deriveKeyBytes(iterations, digestAlgorithm, salt, password, size, oldSchoolPBES);
		    
		    //now assign the bytes to the components
		    int index = 0;
		    
		    //setup key
		    if (key !=  null) {
		      System.arraycopy(derived, index, key, 0, key.length);
		      index += key.length;
		    }
		    
		    //if iv non null
		    if (iv != null) {
		      System.arraycopy(derived, index, iv, 0, iv.length);
		      index += iv.length;
		    }
		  }
		  
		  
		  /**
		   * A digest name containing "hmac" in any case goes to HMac, and oldSchoolPBES is then
		   * ignored.
		   */
		  public static byte[] deriveKeyBytes(int iterationCount, String digest, String byteSalt, byte[] password, int vectorSize, boolean oldSchoolPBES) throws CryptoException2 {
		    //check for hmac algs
		    if (digest.toLowerCase().indexOf("hmac") >= 0) {
		      //create new hmac
		      HMac hmac = new HMac();
		      hmac.setAlgorithm(digest);
		      // HMac takes the length in bits, e.g. 24 bytes gives 192.
		      hmac.setKeyLength(vectorSize * 8); //in bits
		      hmac.setSalt(ByteArrayUtils.toBytes(byteSalt));
		      hmac.setIterations(iterationCount);
		      hmac.setPassword(password);
		      
		      //returns bytes requested
		      return hmac.derive();
		    }
		    
		    //get the digest
		    Digest md = CryptoUtil.createDigest(digest);
		    
		    //convert the necessary bits
		    byte[] salt = EMPTY;
		    // A null or empty salt means no salt bytes are hashed.
		    if (byteSalt != null && byteSalt.length() > 0) {
		      salt = ByteArrayUtils.toBytes(byteSalt);
		    }
		    
		    //password can be null
		    if (password == null)
		      password = EMPTY;
		    
		    //Allocate the vector required
		    byte[] extracted = new byte[vectorSize];
		    int extractIndex = 0;
		           
		    //Run through the chain
		    byte[] state = EMPTY;
		    int block = 0;
		    
		    //Work through the vectorSize (until the vector is full)
		    int bufferIndex = 0;
		    // Each block hashes the previous block, the salt and the password, then rehashes
		    // iterationCount-1 more times. An iterationCount of 1 or less means one hash. A
		    // vectorSize of 0 returns an empty array.
		    while (extractIndex < vectorSize) {
		      //Reset, because we defo need a clean slate before we start
		      md.reset();
		      
		      //if not old school, the previous block goes in first
		      if (oldSchoolPBES == false) {
		        // The two modes differ only in whether the previous block goes before or after the
		        // salt. The first block's state is empty, so both modes give the same first block.
		        md.process(state, 0, state.length, state, 0);
		      }
		      
		      //Now run the salt into the chain
		      md.process(salt, 0, salt.length,salt, 0);
		      
		      //old school, the previous block goes in after the salt
		      if (oldSchoolPBES == true) {
		        md.process(state, 0, state.length, state, 0);
		      }
		      
		      //Finally we add the password
		      md.update(password, 0, password.length);
		      
		      //Now grab it for feeding back in
		      state = CryptoUtil.digestBytes(md);
		      
		      //Now run in the iterations per block
		      for (int j = 1; j < iterationCount; j++) {
		        //reset the chain
		        md.reset();
		        
		        //Feed the hash back in
		        state = md.digest(state);
		      }                   
		      
		      //Now take what we want here and copy to the vector
		      while (extractIndex < vectorSize && bufferIndex < state.length) {
		        // Blocks are appended in turn and the last one is cut short. E.g. MD5 gives
		        // 16-byte blocks, so 24 bytes take two blocks and 8 bytes of the second.
		        extracted[extractIndex++] = state[bufferIndex++];
		      }
		      
		      //Move onto the next block
		      block++;
		      
		      //Reset the buffer index
		      bufferIndex=0;
		    }
		    
		    //We've written stuff, so return the results
		    return extracted;
		  }
		}
