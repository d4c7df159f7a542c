import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
  * Reads an inner resource out of the installer's own class file:
  * exactly length bytes of the file from offset. The installer
  * class loads it by name and unwraps the zip it yields.
  */
public class ResourceInputStream extends InputStream {

    private RandomAccessFile file;

    /** Bytes not yet read */
    private long left;

    public ResourceInputStream(RandomAccessFile file, Long offset, Long length) throws IOException {
        this.file = file;
        // Reads stop after length bytes, though the class file runs on.
        this.left = length.longValue();
        file.seek(offset.longValue());
    }

    public int read() throws IOException {
        if (left <= 0) { return -1; }
        left--;
        return file.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) { return 0; }
        if (left <= 0) { return -1; }
        // The cast cannot overflow, since the minimum is at most len.
        int n = file.read(b, off, (int) Math.min(len, left));
        if (n > 0) { left -= n; }
        return n;
    }

    /**
     * The stream owns the file and closes it.
     */
    public void close() throws IOException { file.close(); }
}
