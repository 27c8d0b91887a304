package TelmeTec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that starts a new file each time maxSize bytes have been written, when maxSize is
 * positive. With maxSize 0 or less, everything goes to one file.
 */
class RollingFileOutputStream extends OutputStream
{
	OutputStream out = null;
	private boolean overwrite = false;
	private String fileName = "";
	private long maxSize = 0;
	private long bytesWritten = 0;
	private int fileIndex = 0;
	public RollingFileOutputStream(String fileName, long maxSize, boolean overwrite) throws CertException 
	{
		this.maxSize = maxSize;
		this.fileName = fileName;
		this.overwrite = overwrite;
		open(fileName);
	}
	
	/**
	 * Closes any current file, resets the byte count and opens the next file. The parameter
	 * shadows the field, so the stored name keeps its "?" run for later rolls. A "?" as the very
	 * first character does not count as a run.
	 */
	private void open(String fileName) throws CertException 
	{
		boolean exists = false;
		try
		{
			if (out != null)
				out.close();
		}
		catch (IOException ex)
		{
			throw new CertException(304, "Error closing file \"" + fileName + "\".");
		}

		// Reset byte counter.
		bytesWritten = 0;
		
		// See if we are processing a size-rolling file.
		if (maxSize > 0 && fileName.indexOf("?") > 0)
		{
			// Expand the filename, replacing "?" with the proper file number.
			int start = fileName.indexOf("?");
			// The "?" run is replaced by fileIndex, zero-padded to the run length. For example,
			// "log??.txt" with index 3 gives "log03.txt". A longer index is not cut, so index 123
			// gives "log123.txt".
			int len = 0;
			int i = start;
			while (i < fileName.length() && fileName.charAt(i) == '?')
			{
				len++;
				i++;
			}
			String num = String.valueOf(fileIndex);
			while (len > num.length())
				num = "0" + num;

			fileName = fileName.substring(0, start) + num + fileName.substring(start + len);

			// Increment the file index for the next rolling file.
			fileIndex++;
		}

		// Create/Open the file stream.
		
		exists = new File(fileName).exists();

		// The check runs on the expanded name, so every rolled file is tested against overwrite.
		if (!overwrite && exists)
		{
			throw new CertException(8, "File \"" + fileName + "\" exists and Overwrite is set to false.");
		}
		try
		{
			out = new BufferedOutputStream(new FileOutputStream(fileName));
		}
		catch (IOException ex)
		{
			throw new CertException(3, "Cannot create file \"" + fileName + "\".");
		}
	}
	
	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
	    if (b == null) {
		throw new NullPointerException();
	    } else if ((off < 0) || (off > b.length) || (len < 0) ||
		       ((off + len) > b.length) || ((off + len) < 0)) {
		throw new IndexOutOfBoundsException();
	    } else if (len == 0) {
		return;
	    }

	    // We need to write bytes until we hit the file max size.
	    while (len > 0)
	    {
		    // maxSize - bytesWritten is the room left in the current file. When a write reaches
		    // maxSize, the next file is opened before any further bytes are written.
		    int maxBytesToWrite = len;
		    // Determine the maximum number of bytes we can write.
		    if (maxSize > 0)
			    maxBytesToWrite = (int)Math.min(len, maxSize - bytesWritten);

		    // Write the bytes.
		    out.write(b, off, maxBytesToWrite);

		    // Update counters.
		    off += maxBytesToWrite;
		    len -= maxBytesToWrite;
		    bytesWritten += maxBytesToWrite;

		    // Close and reopen the next file if we've hit max size.
		    if (maxSize > 0 && bytesWritten >= maxSize)
			    open(fileName);
	    }
	}
	
	@Override
	public void flush() throws IOException
	{
		out.flush();
	}
	
	@Override
	public void close() throws IOException
	{
		out.close();
	}
	
	/**
	 * This rolls before writing rather than after, so a new file is opened only once a byte is
	 * actually due for it.
	 */
	@Override
	public void write(int b) throws CertException {
		// See if we need to close the current file and create a new one.
		if (maxSize > 0 && bytesWritten >= maxSize)
			open(fileName);

		// Write the byte.
		try
		{
			out.write(b);
		}
		catch (IOException ex)
		{
			throw new CertException(3, "Cannot create file \"" + fileName + "\".");
		}
		bytesWritten++;
	}

	/**
	 * This is the index the next rolled file will use, so it is 1 after the first file opened with
	 * index 0.
	 */
	public int getFileIndex()
	{
		return fileIndex;
	}
}
