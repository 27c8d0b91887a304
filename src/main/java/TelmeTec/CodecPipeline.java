package TelmeTec;

/** 
Codec made of header, hash and trailer stages, followed by an optional
compressed stage that is marked by type 160.
*/
class CodecPipeline extends BaseCodec {
  
  HeaderCodec header = new HeaderCodec();
  
  HashStateBase hash = new HashStateBase();
  
  TrailerCodec2 trailer = new TrailerCodec2();
  
  CompressionCodec compression = new CompressionCodec();

  private boolean probed = false;

  public CodecPipeline() {
    // Type 48 (a SEQUENCE) wraps the encoded stages: writeByte puts the tag and length before them.
    this.type = 48;
    compression.setEnabled(false);
    // The compression stage is off by default and is only enabled by seeing type 0xa0 after the
    // trailer while reading.
    compression.type = 0xa0;
  }
  
  @Override
  public void encode(ByteBuffer2 output) throws CryptoException {
    ByteBuffer2 output2 = new ByteBuffer2();
    header.encode(output2);
    hash.encode(output2);
    trailer.encode(output2);
    if (compression.isEnabled()) {
      // compress
      compression.prepare(0xa0);
      compression.encode(output2);
    }
    output2.writeByte(this.type);
    output.writeBytes(output2.toByteArray());
  }

  @Override
  protected int readContent(byte[] data, int startIndex) {
    int index;
    
    // The three stages must be read in order; an incomplete stage returns its position so reading
    // can resume from there.
    int end = startIndex + this.length;
    index = header.read(data, startIndex);
    if (!header.complete) {
      return index;
    }
    
    index = hash.read(data, index);
    if (!hash.complete) {
      return index;
    }
    
    index = trailer.read(data, index);
    if (!trailer.complete) {
      return index;
    }
    
    // Reaching exactly the declared length means there is no room for a compression stage.
    if (index == end) {
      return finish(data, index);
    }
    // The probe happens once; later calls reuse the earlier decision.
    if (!probed) {  // We've never looked
      // With no bytes left the probe is postponed, so a later call can still detect compression.
      if (index >= data.length) {
        // nothing more
        return index;
      }
      detectCompression(data, index);
    }

    if (compression.isEnabled()) {
      index = compression.read(data, index);
    }
    return finish(data, index);
  }

  private void detectCompression(byte[] data, int index) {
      if (peekType(data, index) == 0xa0) {
        compression.setEnabled(true);
      }
      probed = true;
  }
}
