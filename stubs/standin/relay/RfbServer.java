// Stand-in for a remote PC's VNC server (模拟电脑屏幕的替身).
package standin.relay;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 替身（stand-in）：模拟电脑的屏幕，代替电脑上真正的 VNC 服务。RFB 3.8 服务端：安全类型 None，32 位真彩色，
 * 只发 Raw 矩形。帧缓冲是一张 480x320 的 BufferedImage：按下的键写在 "Keys:" 一行（可打印字符照写，其它键写
 * <十六进制 keysym>），鼠标按下处画一个点（左键红，右键蓝），手机发来的就出现在它自己的画面上。
 * SimulatedPC 把字节流通道交给 serve(in, out)。收到的事件也按顺序记在 events 里
 * （"key <keysym> down|up"、"pointer <x> <y> <mask>"），最近开始的服务端是 last，供测试查看。
 */
public class RfbServer {
    public static final int WIDTH = 480, HEIGHT = 320;
    public static volatile RfbServer last;
    public final List<String> events = new CopyOnWriteArrayList<String>();
    public final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private final Graphics2D mGraphics = image.createGraphics();
    private final String mName;
    private final StringBuilder mKeys = new StringBuilder();
    private DataOutputStream mOut;
    // 客户端的像素格式：字节序与红绿蓝移位（最大值都按 255）
    private boolean mBigEndian;
    private int mRedShift = 16, mGreenShift = 8, mBlueShift = 0;
    // 变了而还没发出的区域；有一个增量请求在等变化
    private Rectangle mDirty;
    private boolean mPending;
    private int mButtons;

    public RfbServer(String name) {
        mName = name;
        mGraphics.setColor(new Color(0x2E5E8C));
        mGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        mGraphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        mGraphics.setColor(Color.WHITE);
        mGraphics.drawString("PC " + name, 10, 24);
        drawKeys();
        last = this;
    }

    /**
     * 在一条字节流上做 RFB 服务端，直到对方关闭。
     */
    public void serve(InputStream input, OutputStream output) throws IOException {
        DataInputStream in = new DataInputStream(input);
        mOut = new DataOutputStream(new BufferedOutputStream(output, 1 << 16));
        mOut.writeBytes("RFB 003.008\n");
        mOut.flush();
        in.readFully(new byte[12]);
        mOut.write(new byte[]{1, 1});
        mOut.flush();
        in.readUnsignedByte();
        mOut.writeInt(0);
        mOut.flush();
        in.readUnsignedByte();
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        mOut.writeShort(WIDTH);
        mOut.writeShort(HEIGHT);
        mOut.write(new byte[]{32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
        mOut.writeInt(name.length);
        mOut.write(name);
        mOut.flush();
        int type;
        while ((type = in.read()) >= 0) {
            if (type == 0) {
                byte[] format = new byte[19];
                in.readFully(format);
                // Only the byte order and the three colour shifts are taken from SetPixelFormat.
                // The bits-per-pixel, true-colour flag and colour maxima are ignored, so pixels
                // always go out as 32 bits with 8-bit channels. RFB instead requires the server to
                // send pixels in whatever format the client set.
                mBigEndian = format[5] != 0;
                mRedShift = format[13];
                mGreenShift = format[14];
                mBlueShift = format[15];
            } else if (type == 2) {
                in.readByte();
                in.readFully(new byte[in.readUnsignedShort() * 4]);
            } else if (type == 3) {
                boolean incremental = in.readUnsignedByte() != 0;
                // The requested x, y, width and height are read and thrown away. Each update
                // covers either the whole screen or whatever area changed, whereas an RFB server
                // updates only the region the client asked for.
                in.readFully(new byte[8]);
                if (!incremental) {
                    mDirty = new Rectangle(0, 0, WIDTH, HEIGHT);
                }
                mPending = true;
            } else if (type == 4) {
                boolean down = in.readUnsignedByte() != 0;
                in.readShort();
                int keysym = in.readInt();
                events.add("key " + keysym + (down ? " down" : " up"));
                if (down) {
                    mKeys.append(keysym >= 0x20 && keysym < 0x7f ? String.valueOf((char) keysym) : "<" + Integer.toHexString(keysym) + ">");
                    drawKeys();
                }
            } else if (type == 5) {
                int mask = in.readUnsignedByte();
                int x = in.readUnsignedShort();
                int y = in.readUnsignedShort();
                events.add("pointer " + x + " " + y + " " + mask);
                int pressed = mask & ~mButtons;
                mButtons = mask;
                if ((pressed & 5) != 0) {
                    mGraphics.setColor((pressed & 1) != 0 ? Color.RED : Color.BLUE);
                    mGraphics.fillOval(x - 5, y - 5, 11, 11);
                    changed(new Rectangle(x - 5, y - 5, 11, 11));
                }
            } else if (type == 6) {
                in.readFully(new byte[3]);
                in.readFully(new byte[in.readInt()]);
            } else {
                throw new IOException("未知的 RFB 消息 " + type);
            }
            if (mPending && mDirty != null) {
                sendUpdate(mDirty.intersection(new Rectangle(0, 0, WIDTH, HEIGHT)));
                mDirty = null;
                mPending = false;
            }
        }
    }

    // 按下过的键写在一行，太长时只留末尾
    private void drawKeys() {
        String text = "Keys: " + mKeys;
        int max = (WIDTH - 20) / 9;
        if (text.length() > max) {
            text = text.substring(text.length() - max);
        }
        mGraphics.setColor(Color.BLACK);
        mGraphics.fillRect(0, 280, WIDTH, 30);
        mGraphics.setColor(Color.GREEN);
        mGraphics.drawString(text, 10, 300);
        changed(new Rectangle(0, 280, WIDTH, 30));
    }

    private void changed(Rectangle r) {
        mDirty = mDirty == null ? r : mDirty.union(r);
    }

    // 一个 Raw 矩形的 FramebufferUpdate
    private void sendUpdate(Rectangle r) throws IOException {
        mOut.write(new byte[]{0, 0, 0, 1});
        mOut.writeShort(r.x);
        mOut.writeShort(r.y);
        mOut.writeShort(r.width);
        mOut.writeShort(r.height);
        mOut.writeInt(0);
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                int rgb = image.getRGB(x, y);
                int pixel = (rgb >> 16 & 0xff) << mRedShift | (rgb >> 8 & 0xff) << mGreenShift | (rgb & 0xff) << mBlueShift;
                mOut.writeInt(mBigEndian ? pixel : Integer.reverseBytes(pixel));
            }
        }
        mOut.flush();
    }
}
