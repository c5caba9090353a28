/*
 * Presents a GNSocket connection, identified by host and port, as an InputStream by forwarding
 * reads and available to GNSocket's static calls. A negative result or a closed stream raises
 * GNSocketClosedException through streamClosed instead of returning -1, so callers see end of data
 * as an exception.
 */
package aldaza.com.util;

import java.io.IOException;
import java.io.InputStream;

public class GNInputStream extends InputStream {
    private String host;
    private int port;
    private boolean mClosed;

    public GNInputStream (String host, int port) {
        this.host = host;
        this.port = port;
        mClosed = false;
    }


    @Override
    public int read() throws IOException {
        System.out.println("--= read in GNInputStream");
        if (mClosed) {
           streamClosed();
        }

        int rev = GNSocket.ReadByStun(host, port);
        if (rev < 0) {
            streamClosed();
        }

        return rev;
    }

    @Override
    public int read(byte[] buff, int offset, int iCount) throws IOException {
        if (mClosed) {
            streamClosed();
        }

        int rev = GNSocket.ReadByStun(host, port, buff, offset, iCount);
        if (rev < 0) {
            streamClosed();
        }

        return rev;
    }

    @Override
    public void close() throws IOException {
        mClosed = true;
        GNSocket.CloseSocket(host, port);
    }

    @Override
    public int available() throws IOException {
        if (mClosed) {
            streamClosed();
        }

        int rev = GNSocket.ValidByStun(host, port);
        if (rev < 0) {
            streamClosed();
        }

        return rev;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        byte data[] = new byte[256];
        // Reads and discards up to byteCount bytes in 256-byte steps. Asking for 600 reads 256,
        // 256 and 88 and returns 600; if a read returns 0 or less with 300 still left, 300 is
        // returned.
        int iNum = (int)byteCount;

        while ((iNum > 0) && (!mClosed)) {
            int iRead;
            if (iNum > data.length) {
                iRead = GNSocket.ReadByStun(host, port, data, 0, data.length);
            } else {
                iRead = GNSocket.ReadByStun(host, port, data, 0, iNum);
            }

            if (iRead <= 0) {
                byteCount -= iNum;
                break;
            }

            iNum -= iRead;
        }

        return byteCount;
    }

    /**
     * Declared to return an IOException but it always throws, so callers use it as a statement.
     */
    private IOException streamClosed() throws IOException {
        throw new GNSocketClosedException("GNInputStream is closed");
    }
}
