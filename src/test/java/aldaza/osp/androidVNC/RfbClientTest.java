/*
 * Tests RfbClient over a real loopback socket pair. The server side is played either by RfbServer
 * on its own thread or by the test writing and reading protocol bytes by hand. connect builds the
 * client on the canvas and starts it, and the client's bitmap is the frame buffer the assertions
 * read. The first test also reads the input events RfbServer recorded, and waitFor keeps the main
 * looper running while the client works.
 */
package aldaza.osp.androidVNC;

import static aldaza.com.util.Waiting.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.stream.IntStream;

import standin.relay.RfbServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RfbClientTest {
    /**
     * The canvas is put into a real activity's content view by the instance initializer, so each
     * test gets a fresh pair.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final VncCanvas canvas = new VncCanvas(activity, null);

    {
        activity.setContentView(canvas);
    }

    private Socket connect() throws IOException {
        return connect(canvas);
    }

    // 画面的客户端经本机套接字接到对端；返回对端的套接字
    static Socket connect(VncCanvas canvas) throws IOException {
        // Port 0 picks a free port; the listener is closed once its one peer has been accepted.
        ServerSocket listen = new ServerSocket(0);
        Socket client = new Socket("localhost", listen.getLocalPort());
        Socket peer = listen.accept();
        listen.close();
        // A 5 s read timeout makes the hand-written tests fail rather than hang if the client
        // stops sending.
        peer.setSoTimeout(5000);
        // rfb is set on the canvas before start, so the canvas and the test share this client.
        canvas.rfb = new RfbClient(canvas, client.getInputStream(), client.getOutputStream());
        canvas.rfb.start();
        return peer;
    }

    private static boolean same(Bitmap bitmap, RfbServer server, int x, int y) {
        // RfbServer's RGB value is made opaque so it compares with the bitmap's ARGB pixel.
        return bitmap.getPixel(x, y) == (0xff000000 | server.image.getRGB(x, y));
    }

    @Test
    public void handshakeRawUpdatesAndEventsWithTheStandIn() throws Exception {
        final RfbServer server = new RfbServer("100000001");
        final Socket peer = connect();
        // RfbServer serves on its own thread, and an IOException when the socket closes ends it
        // quietly.
        new Thread(() -> {
            try {
                server.serve(peer.getInputStream(), peer.getOutputStream());
            } catch (IOException e) {
            }
        }).start();
        // Two sample pixels that match RfbServer's image show that the first full frame was
        // decoded.
        waitFor("the first full frame", () -> canvas.rfb.bitmap != null && same(canvas.rfb.bitmap, server, 100, 100) && same(canvas.rfb.bitmap, server, 20, 15));
        assertEquals(RfbServer.WIDTH, canvas.rfb.bitmap.getWidth());
        canvas.rfb.writeKeyEvent('q', 0, true);
        canvas.rfb.writeKeyEvent('q', 0, false);
        canvas.rfb.writePointerEvent(200, 100, 1);
        canvas.rfb.writePointerEvent(200, 100, 0);
        // 点击处的标记和按键那一行都到了
        waitFor("the red square and the updated bottom row", () -> canvas.rfb.bitmap.getPixel(200, 100) == 0xffff0000
                && IntStream.range(0, RfbServer.WIDTH).allMatch(x -> same(canvas.rfb.bitmap, server, x, 295)));
        // Key 'q' arrives as 113, and the events reach the server in the order they were sent.
        assertEquals("[key 113 down, key 113 up, pointer 200 100 1, pointer 200 100 0]", server.events.toString());
    }

    @Test
    public void version33WithNoneAndRawPixelBytes() throws Exception {
        Socket peer = connect();
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // The test answers as a version 3.3 server, and the client must echo that version.
        out.writeBytes("RFB 003.003\n");
        byte[] version = new byte[12];
        in.readFully(version);
        assertEquals("RFB 003.003\n", new String(version, "US-ASCII"));
        // In version 3.3 the server names the security type as a four-byte integer, with no list
        // to choose from.
        out.writeInt(1);
        assertEquals(1, in.read());
        // Hand-written server setup bytes; the client then sends the 38 bytes read next.
        out.write(new byte[]{0, 2, 0, 1, 32, 24, 0, 1, 0, -1, 0, -1, 0, -1, 16, 8, 0, 0, 0, 0, 0, 0, 0, 0});
        byte[] setup = new byte[38];
        in.readFully(setup);
        assertEquals(32, setup[4]);
        assertEquals(0, setup[27]);
        assertEquals(3, setup[28]);
        // A single pixel whose bytes are 11 22 33 00 must show up as ARGB 0xff332211, so the
        // client reads it in the pixel format the server announced.
        out.write(new byte[]{0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0x11, 0x22, 0x33, 0});
        waitFor("the pixel in the server's pixel format", () -> canvas.rfb.bitmap != null && canvas.rfb.bitmap.getPixel(1, 0) == 0xff332211);
        // After drawing the frame, the client's next message starts with bytes 3 and 1.
        assertEquals(3, in.read());
        assertEquals(1, in.read());
    }

    @Test
    public void otherSecurityTypesShowAnError() throws Exception {
        Socket peer = connect();
        // A 3.8 greeting followed by a list holding only security type 2.
        peer.getOutputStream().write("RFB 003.008\n\1\2".getBytes("US-ASCII"));
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("远程画面连接失败：不支持的安全类型 2", ShadowToast.getTextOfLatestToast());
    }
}
