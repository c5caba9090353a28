package aldaza.osp.androidVNC;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.Socket;

import aldaza.osp.android.R;
import standin.relay.RfbServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VncCanvasActivityTest {
    private VncCanvasActivity activity;
    private RfbServer server;

    // 打开远程会话界面，等电脑的画面出现
    private void open() throws Exception {
        Intent intent = new Intent().putExtra("ClientID", "100000001").putExtra("SocketIndex", 1).putExtra("UserName", "tester");
        activity = Robolectric.buildActivity(VncCanvasActivity.class, intent).setup().get();
        VncCanvas canvas = activity.findViewById(R.id.vnc_canvas);
        server = new RfbServer("100000001");
        final Socket peer = RfbClientTest.connect(canvas);
        new Thread(() -> {
            try {
                server.serve(peer.getInputStream(), peer.getOutputStream());
            } catch (IOException e) {
            }
        }).start();
        RfbClientTest.waitFor(() -> canvas.rfb.bitmap != null);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    // 点面板中第 position 个键
    private String tap(int recycler, int position) {
        ShadowLooper.idleMainLooper();
        View item = ((RecyclerView) activity.findViewById(recycler)).findViewHolderForAdapterPosition(position).itemView;
        item.performClick();
        return ((FunctionViewHolder) ((RecyclerView) activity.findViewById(recycler)).getChildViewHolder(item)).textView.getText().toString();
    }

    private int seen;

    // 等电脑再收到 count 个事件，返回它们
    private String events(int count) throws Exception {
        RfbClientTest.waitFor(() -> server.events.size() >= seen + count);
        seen += count;
        return server.events.subList(seen - count, seen).toString().replace("key ", "");
    }

    @Test
    public void keyPanelsSendTheirKeysAndClosingReleasesModifiers() throws Exception {
        open();
        click(R.id.vnc_keys);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyliebiao).getVisibility());
        click(R.id.kuaijiejian);
        assertEquals("任务管理器\nCtrl+Shift+Esc", tap(R.id.recycler, 7));
        assertEquals("[65507 down, 65505 down, 65307 down, 65307 up, 65505 up, 65507 up]", events(6));
        click(R.id.default_butt);
        click(R.id.crtlButton);
        assertEquals("z", tap(R.id.customKey, 20));
        assertEquals("[65507 up, 65505 up, 65513 up, 65507 down, 122 down, 122 up]", events(6));
        click(R.id.shift);
        assertEquals("Z", tap(R.id.customKey, 20));
        assertEquals("空格", tap(R.id.customKey, 19));
        assertEquals("Del", tap(R.id.customKey, 27));
        assertEquals("[65505 down, 90 down, 90 up, 32 down, 32 up, 65288 down, 65288 up]", events(7));
        click(R.id.alt);
        click(R.id.poi);
        assertEquals("F5", tap(R.id.recyclerleft, 4));
        assertEquals("PgUp", tap(R.id.recyclerright, 5));
        click(R.id.guanbi2);
        assertEquals("[65513 down, 65474 down, 65474 up, 65365 down, 65365 up, 65507 up, 65505 up, 65513 up]", events(8));
        assertEquals(View.GONE, activity.findViewById(R.id.customlay).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeFunctionGrid() throws Exception {
        open();
        click(R.id.vnc_keys);
        click(R.id.threePoi);
        assertEquals(27, ((RecyclerView) activity.findViewById(R.id.funationkey1)).getAdapter().getItemCount());
        assertEquals("PgUp", tap(R.id.funationkey1, 23));
        assertEquals("上", tap(R.id.funationkey1, 16));
        assertEquals("[65365 down, 65365 up, 65362 down, 65362 up]", events(4));
    }
}
