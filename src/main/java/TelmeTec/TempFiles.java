package TelmeTec;

import java.io.File;
import java.io.IOException;

/** Temporary files. */
public class TempFiles
{
	/** A new temporary file in the directory path, or in the system's temporary directory when path is empty. */
	public static File create(String path) throws IOException
	{
		return File.createTempFile("mime", ".tmp", path == null || path.length() == 0 ? null : new File(path));
	}
}
