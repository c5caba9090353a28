/*
 * Runs the viewer side on its own "rfb" thread: start wraps the input and launches run, which does
 * the handshake and then reads server messages until stopped or an IOException occurs. The UI
 * thread meanwhile writes key and pointer events through send, which refuses them until mReady is
 * set after the handshake and again once stop or the end of run clears it. Each FramebufferUpdate
 * is decoded into bitmap, the canvas is asked to redraw and the next incremental update is
 * requested, so requests go out one at a time.
 */
package aldaza.osp.androidVNC;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * RFB(VNC)客户端，只用 Raw 编码：协议 3.3 至 3.8，安全类型 None，共享的 ClientInit，读 ServerInit，
 * 设 32 位真彩色像素格式，请求画面更新（先全屏，再增量），把 Raw 矩形写进 bitmap；颜色表、响铃、剪贴板读后丢弃。
 * 按键和指针事件由界面线程写出。
 */
public class RfbClient implements Runnable {
    // SetPixelFormat：32 位，深度 24，小端，真彩色，各色最大 255，红绿蓝移位 16 8 0（小端字节即 B G R X）
    private static final byte[] SET_PIXEL_FORMAT = {0, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0};
    // SetEncodings：一种编码，Raw(0)
    private static final byte[] SET_ENCODINGS = {2, 0, 0, 1, 0, 0, 0, 0};

    /**
     * Receives postInvalidate after each update and onRfbError when the session fails.
     */
    private final VncCanvas mCanvas;
    /**
     * The raw stream is kept so stop can close it and unblock the reading thread.
     */
    private final InputStream mStream;
    private final OutputStream mOut;
    private DataInputStream mIn;
    /**
     * Lets run tell a requested stop from a real failure.
     */
    private volatile boolean mRunning;
    // 初始化完成后才能发按键和指针事件
    private volatile boolean mReady;
    // 帧缓冲，ServerInit 之后才有
    public volatile Bitmap bitmap;
    /**
     * Set from ServerInit and used for update requests, drawing and touch mapping.
     */
    public int fbWidth, fbHeight;

    /**
     * in 为 null 时是还没连接的客户端：按键写出时抛 IOException。
     */
    public RfbClient(VncCanvas canvas, InputStream in, OutputStream out) {
        mCanvas = canvas;
        mStream = in;
        mOut = out;
    }

    public void start() {
        mRunning = true;
        // mIn exists only from here on, so handshake and readMessage depend on start having run
        // first.
        mIn = new DataInputStream(new BufferedInputStream(mStream));
        new Thread(this, "rfb").start();
    }

    public void stop() {
        mReady = false;
        // A client that was never started has mRunning false, so its null stream is not touched.
        if (mRunning) {
            // Cleared before closing so the read that fails in run is not reported as an error.
            mRunning = false;
            try {
                mStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        try {
            handshake();
            while (mRunning) {
                readMessage();
            }
        } catch (IOException e) {
            // 主动 stop 时读会失败，不算出错
            if (mRunning) {
                mCanvas.onRfbError(e.getMessage());
            }
        }
        // Once the loop ends, later key and pointer writes fail in send instead of reaching a dead
        // stream.
        mReady = false;
    }

    private void handshake() throws IOException {
        byte[] version = new byte[12];
        mIn.readFully(version);
        String v = new String(version, StandardCharsets.US_ASCII);
        if (!v.startsWith("RFB 003.")) {
            throw new IOException("不是VNC服务器：" + v.trim());
        }
        // "RFB 003.008\n" gives 8, "RFB 003.005\n" gives 5 and then 3.
        int minor = Integer.parseInt(v.substring(8, 11));
        // 3.7 与 3.8 按原样，更高的按 3.8，其它（3.3、3.5 等）按 3.3
        minor = minor >= 8 ? 8 : (minor == 7 ? 7 : 3);
        // The client answers with the version it will speak, e.g. "RFB 003.008\n".
        mOut.write(String.format("RFB 003.%03d\n", minor).getBytes(StandardCharsets.US_ASCII));
        if (minor == 3) {
            // In 3.3 the server alone picks the type as a 4-byte int; 0 means a reason string
            // follows.
            int type = mIn.readInt();
            if (type == 0) {
                throw new IOException(readString());
            } else if (type != 1) {
                throw new IOException("不支持的安全类型 " + type);
            }
        } else {
            // A count byte precedes the list; a count of 0 means a reason string follows instead.
            byte[] types = new byte[mIn.readUnsignedByte()];
            if (types.length == 0) {
                throw new IOException(readString());
            }
            mIn.readFully(types);
            boolean none = false;
            String list = "";
            for (byte t : types) {
                none |= t == 1;
                // Collected only for the error text, e.g. types 2 and 16 give " 2 16".
                list += " " + (t & 0xff);
            }
            if (!none) {
                throw new IOException("不支持的安全类型" + list);
            }
            // Selects None, type 1.
            mOut.write(1);
            // 3.8 对 None 也回 SecurityResult，失败时带原因
            if (minor == 8 && mIn.readInt() != 0) {
                throw new IOException(readString());
            }
        }
        // ClientInit with the shared flag set.
        mOut.write(1);
        fbWidth = mIn.readUnsignedShort();
        fbHeight = mIn.readUnsignedShort();
        // The server's 16-byte pixel format is skipped because SET_PIXEL_FORMAT replaces it; the
        // desktop name after it is discarded.
        mIn.readFully(new byte[16]);
        readString();
        // Assigned after fbWidth and fbHeight, so a thread that sees this volatile field non-null
        // also sees both sizes.
        bitmap = Bitmap.createBitmap(fbWidth, fbHeight, Bitmap.Config.ARGB_8888);
        mOut.write(SET_PIXEL_FORMAT);
        mOut.write(SET_ENCODINGS);
        // Must come before requestUpdate, since send refuses to write while mReady is false.
        mReady = true;
        requestUpdate(false);
    }

    private void readMessage() throws IOException {
        int type = mIn.readUnsignedByte();
        if (type == 0) {
            // FramebufferUpdate
            mIn.readByte();
            int count = mIn.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int x = mIn.readUnsignedShort();
                int y = mIn.readUnsignedShort();
                int w = mIn.readUnsignedShort();
                int h = mIn.readUnsignedShort();
                int encoding = mIn.readInt();
                // The data length of any other encoding is unknown here, so the stream cannot be
                // resynchronised and the session ends.
                if (encoding != 0) {
                    throw new IOException("不支持的编码 " + encoding);
                }
                readRaw(x, y, w, h);
            }
            // One redraw per update after all rectangles; postInvalidate can be called from this
            // thread.
            mCanvas.postInvalidate();
            requestUpdate(true);
        } else if (type == 1) {
            // SetColourMapEntries：真彩色下不用
            mIn.readByte();
            mIn.readUnsignedShort();
            // Each colour entry is 6 bytes, so 3 entries skip 18 bytes.
            mIn.readFully(new byte[mIn.readUnsignedShort() * 6]);
        } else if (type == 3) {
            // ServerCutText
            mIn.readFully(new byte[3]);
            mIn.readFully(new byte[mIn.readInt()]);
        } else if (type != 2) {
            // 2 是响铃，不处理
            throw new IOException("未知的服务器消息 " + type);
        }
    }

    private void readRaw(int x, int y, int w, int h) throws IOException {
        // Buffers are reused for every row; each pixel is 4 bytes.
        byte[] row = new byte[w * 4];
        int[] pixels = new int[w];
        for (int j = 0; j < h; j++) {
            mIn.readFully(row);
            for (int i = 0; i < w; i++) {
                // Bytes 0x10, 0x20, 0x30, 0x00 become opaque 0xff302010.
                pixels[i] = 0xff000000 | (row[i * 4 + 2] & 0xff) << 16 | (row[i * 4 + 1] & 0xff) << 8 | (row[i * 4] & 0xff);
            }
            // A zero-width rectangle still consumes its empty rows but draws nothing.
            if (w > 0) {
                bitmap.setPixels(pixels, 0, w, x, y + j, w, 1);
            }
        }
    }

    private String readString() throws IOException {
        // A 4-byte big-endian length followed by that many bytes.
        byte[] text = new byte[mIn.readInt()];
        mIn.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    private void requestUpdate(boolean incremental) throws IOException {
        // Always the whole screen from 0,0; a width of 1920 is sent as 0x07, 0x80.
        send(new byte[]{3, (byte) (incremental ? 1 : 0), 0, 0, 0, 0,
                (byte) (fbWidth >> 8), (byte) fbWidth, (byte) (fbHeight >> 8), (byte) fbHeight});
    }

    /**
     * KeyEvent；keysym 为 X11 键码。metaState 不上传：修饰键由 FunctionKey 自己按下和松开。
     */
    public void writeKeyEvent(int keysym, int metaState, boolean down) throws IOException {
        // Type 4, down flag, two padding bytes, then the keysym big-endian, so 0xffe3 becomes 0,
        // 0, 0xff, 0xe3.
        send(new byte[]{4, (byte) (down ? 1 : 0), 0, 0,
                (byte) (keysym >> 24), (byte) (keysym >> 16), (byte) (keysym >> 8), (byte) keysym});
    }

    /**
     * PointerEvent；mask 第 0 位左键，第 2 位右键。
     */
    public void writePointerEvent(int x, int y, int mask) throws IOException {
        // Coordinates go out as 16-bit big-endian values, so they must lie within 0 to 65535.
        send(new byte[]{5, (byte) mask, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y});
    }

    /**
     * Synchronized because the UI thread and the rfb thread both write here, and whole messages
     * must not interleave.
     */
    private synchronized void send(byte[] msg) throws IOException {
        if (!mReady) {
            throw new IOException("远程画面未连接");
        }
        mOut.write(msg);
    }
}
