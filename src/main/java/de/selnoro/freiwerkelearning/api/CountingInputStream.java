/*
 * Wraps a stream and keeps a running count of the bytes its reads return, for download progress.
 * The count only grows.
 */
package de.selnoro.freiwerkelearning.api;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Zaehlt alle gelesenen Bytes (fuer den Download-Fortschritt)
 */
public class CountingInputStream extends FilterInputStream {

    private long totalBytesRead = 0;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // The end-of-stream value -1 is not counted.
        if (b >= 0)
            totalBytesRead++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Calls to read(byte[]) also arrive here, because FilterInputStream routes them to this
        // method. The -1 returned at end of stream is excluded.
        if (n > 0)
            totalBytesRead += n;
        return n;
    }

    public long getTotalBytesRead() {
        return totalBytesRead;
    }
}
