/*
 * An OutputStream that routes every byte through a CipherWriter into an OutputSink wrapped around
 * the target stream. Subclasses override writeHeader, called once before the first data or at
 * close if nothing was written. They also override writeFooter, called on close after
 * writer.finish so it follows all data, and can emit tags through the same writer with writeTag.
 */
package TelmeTec;

import java.io.IOException;
import java.io.OutputStream;

class FilteredOutputStream extends OutputStream
{
	protected CipherWriter writer = null;
	protected CipherSink sink = null;
	protected boolean headerWritten = false;
	boolean closed = true;
		
	public FilteredOutputStream()
	{
		super();
		sink = null;
		writer = null;
		closed = false;
	}
		
	public FilteredOutputStream(OutputStream stream)
	{
		super();
		sink = new OutputSink(stream, null);
		writer = new CipherWriter(sink);
		headerWritten = false;
		closed = false;
	}
	
	void setSyncEnabled(boolean enabled)
	{
		if (sink!=null)
			sink.setSyncEnabled(enabled);
	}
	
	void writeByte(int b)
	{
		writer.writeByte(b);
	}
	
	protected void writeHeader() throws IOException 
	{	
	}
	
	protected void writeFooter() throws IOException 
	{		
	}
	
	@Override
	public void write(int b) throws IOException 
	{
		byte[] buff = new byte[1];
		buff[0] = (byte)b;
		write(buff, 0, 1);
	}
	
	@Override
	public void write(byte[] b) throws IOException 
	{
		write(b, 0, b.length);
	}


	@Override
	public void write(byte[] b, int off, int len) throws IOException 
	{
		// Rejects a negative offset or a range past the end, e.g. off=2 with len=4 on a 5-byte
		// array.
		if (closed)
			throw new IOException("Output stream was already closed.");
		
		if ((off < 0) || (off + len > b.length)) 
	    	throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
	    
		if(!headerWritten) 
		{
	    	writeHeader();
	    	headerWritten = true;
	    }
		
	    writer.write(b, off, len);
	}
	
	@Override
	public void close() throws IOException 
	{		
		// A second close returns quietly; once closed, the sink is closed, and write or flush
		// throw IOException.
		if(closed)
			return;

	    if(!headerWritten) {
	    	writeHeader();
	    }

	    writer.finish();
	    writeFooter();
	    sink.flush();
	    sink.close();
	    closed = true;
	}
	
	@Override
	public void flush() throws IOException 
	{
		if (closed)
			throw new IOException("Output stream was already closed.");
		writer.flush();
		sink.flush();
	}
	
	protected void writeTag(int tag)
	throws IOException
	{
		writer.writeTag(tag);
	}
}
