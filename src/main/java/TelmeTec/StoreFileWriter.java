package TelmeTec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//
// A class to write stores to file.
//
class StoreFileWriter {
    // The file header byte.
    public final static byte HeaderByte1 = 7,
            HeaderByte2 = 2;

    //
    // Writes a store to the file.
    //
    public void writeToFile(PropertyList store, String filename) throws DatabaseException {
        // The stream is closed in finally whether or not writing succeeded; close errors are
        // ignored so they never hide the original failure.
        OutputStream file = null;

        try {
            // Open the file.
            file = new FileOutputStream(new File(filename));

            // Write the header.
            writeHeader(file);

            // Write the root of the tree.
            writeTable(file, store.root);
        }
        catch (Exception ex) {
            // Any failure, including a missing or unwritable file, is wrapped in
            // DatabaseException.
            throw new DatabaseException(ex);
        }
        finally {
            if (file != null) {
                try {
                    file.close();
                }
                catch (IOException eb) {
                }
            }
        }
    }

    //
    // Write the header of the file.
    //
    private void writeHeader(OutputStream output) throws IOException {
        // These two bytes must come first, ahead of the root node.
        byte[] header = new byte[]{HeaderByte1, HeaderByte2};
        output.write(header, 0, header.length);
    }

    //
    // Write the node of a store.
    //
    private void writeTable(OutputStream output, PathNode node) throws IOException {
        // Write some info about the node.
        writeString(output, node.getName());
        // Field order is name, value, text, attribute count, attributes, child count, children; a
        // reader must follow the same order.
        writeString(output, node.getValue());
        writeString(output, node.text.toString());

        // Write the number of columns.
        writeInt(output, node.attributes.size());

        // Write the columns.
        for (int i = 0; i < node.attributes.size(); i++) {
            writeColumn(output, (Attribute) node.attributes.get(i));
        }

        // The count written here must match the number of children the loop below writes.
        writeInt(output, node.size());

        PathNode c = node.getFirstChild();
        while (c != null) {
            // Write the child.
            writeTable(output, c);
            c = c.getNextSibling();
        }
    }

    //
    // Write an entry node of a store.
    //
    private void writeEntry(OutputStream output, StoreEntry entry) throws IOException {
        // Write some info about the entry.
        writeString(output, entry.getName());
        writeString(output, entry.getValue());
    }

    //
    // Write a column for an entry node of a store.
    //
    private void writeColumn(OutputStream output, Attribute column) throws IOException {
        // Write the column name.
        String prefix = column.getPrefix();
        // A prefix is joined with a colon, so "x" and "id" are written as "x:id".
        if (prefix != null && prefix.length() > 0)
            writeString(output, prefix + ':' + column.getName());
        else
            writeString(output, column.getName());

        // Write the other column info.
        writeString(output, column.getValue());
        writeString(output, column.getNamespace());
    }

    //
    // Write a string.
    //
    private void writeString(OutputStream output, String string) throws IOException {
        if (string != null && string.length() != 0) {
            // The length written is the char count, which matches the byte count only when
            // ByteUtils.toBytes yields one byte per char.
            writeInt(output, string.length());
            byte[] arr = ByteUtils.toBytes(string);
            output.write(arr, 0, arr.length);
        } else {
            // Null and empty strings are both written as length 0, so a reader cannot tell them
            // apart.
            writeInt(output, 0);
        }
    }

    //
    // Write an integer.
    //
    private void writeInt(OutputStream output, int value) throws IOException {
        byte[] arr = ByteUtils.intToBytes(value);
        output.write(arr, 0, arr.length);
    }
}
