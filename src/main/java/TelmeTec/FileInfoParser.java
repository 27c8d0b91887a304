package TelmeTec;

import java.util.StringTokenizer;
import java.util.Vector;

//
// Parses lines of file information whose fields are named by a header line.
//
class FileInfoParser {
    private String[] tokens = null;
    private String line = null;

    private boolean flagged = false;

    private long fileSize = 0L;
    private String fileTime = "";
    private String fileName = "";

    //
    // Create a new parser.
    //
    FileInfoParser(String line) {
        setLine(line);
    }

    //
    // The line this parser represents.
    //
    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        Vector tokens = new Vector();

        // Spaces and semicolons both separate tokens, and runs of them count as one separator.
        StringTokenizer tokenizer = new StringTokenizer(line, " ;");
        while (tokenizer.hasMoreTokens())
            tokens.add(tokenizer.nextToken().trim());

        this.tokens = (String[]) tokens.toArray(new String[0]);
        this.line = line;
    }

    //
    // Whether the line has been flagged.
    //
    public boolean isFlagged() {
        return flagged;
    }

    //
    // The parsed file size.
    //
    public long getFileSize() {
        return fileSize;
    }

    //
    // The file time.
    //
    public String getFileTime() {
        return fileTime;
    }

    //
    // The file name.
    //
    public String getFileName() {
        return fileName;
    }

    //
    // Parse the values
    //
    public void parseValues(String values) {
        StringTokenizer tokenizer = new StringTokenizer(values, " ;");
        // Values are paired with header tokens by position; extra values or extra headers are
        // ignored.
        for (int z = 0; z < tokens.length && tokenizer.hasMoreTokens(); z++) {
            String value = tokenizer.nextToken();
            String header = tokens[z];

            if (header.equalsIgnoreCase("filename")) {
                this.fileName = value;
            } else if (header.equalsIgnoreCase("filetime")) {
                // Each "filetime" column adds its value with a space, so date and time headers
                // combine into "date time".
                if (fileTime.length() > 0) fileTime += " ";
                fileTime += value;
            } else if(header.equalsIgnoreCase("filesize")) {
                // A non-numeric size throws NumberFormatException to the caller.
                fileSize = Long.parseLong(value);
            }
        }
    }

}
