/*
 * Runs the remote session flow end to end. Before each test, the relay server on 8801 and the web
 * server on 8800 start, and the main screen connects to 100000001. The test builds the
 * VncCanvasActivity that the main screen launched from its captured intent, then waits for the
 * first frame. server is the RfbServer behind that session, and events() reads its event list
 * while seen counts how many entries were already consumed. Tests drive the canvas with touches
 * and the key panels with clicks and taps, checking frame pixels and the keysyms the PC received;
 * close stops both servers and destroys the screens still alive.
 */
package aldaza.osp.androidVNC;

import static aldaza.com.util.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldaza.lianliankan.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import aldaza.osp.android.R;
import standin.relay.RelayServer;
import standin.relay.RfbServer;
import standin.web.SessionWeb;
import standin.web.WebServer;

// 远程会话界面，经中转替身的模拟电脑 100000001（接受连接）和它的 RFB 屏幕
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VncCanvasActivityTest {
    /**
     * An instance field, so each test gets a new relay.
     */
    private final RelayServer relay = new RelayServer();
    private ActivityController<MainActivity> mainController;
    private ActivityController<VncCanvasActivity> controller;
    private VncCanvasActivity activity;
    private VncCanvas canvas;
    private RfbServer server;
    /**
     * How many server events events() has already returned.
     */
    private int seen;

    // 主界面登录中转后连接 100000001，打开它启动的远程会话界面，等电脑的画面出现
    @Before
    public void open() throws Exception {
        relay.start(8801);
        WebServer.start(8800);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = mainController.get();
        // Gives the main screen 1.5 s of looper time to start up before the test looks for the
        // fragment's views.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The connect button lives in the fragment placed in the fl container.
        View connect = main.getFragmentManager().findFragmentById(com.aldaza.lianliankan.R.id.fl).getView().findViewById(R.id.button_connect);
        waitFor("the connect button to be enabled", connect::isEnabled);
        ((TextView) main.findViewById(R.id.edit_unique_id)).setText("100000001");
        connect.performClick();
        Intent[] session = new Intent[1];
        // 跳过启动时打开的 Flutter 界面
        waitFor("the session screen to be started", () -> {
            // Drains the started intents. A non-session intent sets session[0] back to null, so
            // the loop keeps going until it finds the session screen's intent or runs out.
            for (Intent next; session[0] == null && (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                session[0] = next.getComponent().getClassName().equals(VncCanvasActivity.class.getName()) ? next : null;
            }
            return session[0] != null;
        });
        // The session screen is built from the captured intent, since Robolectric does not start
        // it on its own.
        controller = Robolectric.buildActivity(VncCanvasActivity.class, session[0]).setup();
        activity = controller.get();
        canvas = activity.findViewById(R.id.vnc_canvas);
        // A known colour at (100, 100) marks the server's first frame.
        waitFor("the first frame of the remote screen", () -> canvas.rfb.bitmap != null && canvas.rfb.bitmap.getPixel(100, 100) == 0xff2e5e8c);
        // last is the RfbServer created for the connection just made.
        server = RfbServer.last;
    }

    @After
    public void close() {
        relay.stop();
        WebServer.stop();
        // The leaving test destroys the session screen itself, so it is torn down here only when
        // still alive.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        mainController.pause().stop().destroy();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    // 点面板中第 position 个键，返回键上的字
    private String tap(int recycler, int position) {
        // Idling first lets the panel lay out; otherwise findViewHolderForAdapterPosition can
        // return null.
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(recycler)).findViewHolderForAdapterPosition(position);
        holder.itemView.performClick();
        return ((FunctionViewHolder) holder).textView.getText().toString();
    }

    // 等电脑再收到 count 个事件，返回它们
    private String events(int count) throws Exception {
        waitFor(""+count+" more input events at the server", () -> server.events.size() >= seen + count);
        // seen advances by count, so the next call returns only later events; "key " is stripped
        // so each entry reads as keysym and direction.
        seen += count;
        return server.events.subList(seen - count, seen).toString().replace("key ", "");
    }

    private void touch(int action, float x, float y) {
        // Down time and meta state are 0, and the event time is the current uptime.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void screenShowsThePcAndGesturesClick() throws Exception {
        // 画面居中缩放：视图中心即帧缓冲中心
        float x = canvas.getWidth() / 2f, y = canvas.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        waitFor("the red square where the finger was", () -> canvas.rfb.bitmap.getPixel(240, 160) == 0xffff0000);
        // Either row is accepted, because after scaling the centre maps to y 159 or 160.
        assertTrue(events(2).matches("\\[pointer 240 1(59|60) 1, pointer 240 1(59|60) 0]"));
        touch(MotionEvent.ACTION_DOWN, x / 2, y);
        // One second of looper time between down and up turns the touch into a long press.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, x / 2, y);
        waitFor("the blue square after the long press", () -> canvas.rfb.bitmap.getPixel(120, 160) == 0xff0000ff);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x / 2, y);
        assertTrue(events(3).matches("\\[pointer 120 1\\d\\d 4, pointer 120 1\\d\\d 0, pointer 120 1\\d\\d 0]"));
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Saves a screenshot of the whole window under target for viewing; it asserts nothing.
        try (FileOutputStream out = new FileOutputStream("target/vnc_session.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void keyPanelsSendTheirKeysAndClosingReleasesModifiers() throws Exception {
        click(R.id.vnc_keys);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyliebiao).getVisibility());
        click(R.id.kuaijiejian);
        // Position 7 of the shortcut panel is the task manager combination.
        assertEquals("任务管理器\nCtrl+Shift+Esc", tap(R.id.recycler, 7));
        // Ctrl, Shift and Esc press in that order and release in reverse; 65507, 65505 and 65307
        // are 0xffe3, 0xffe1 and 0xff1b, the same keysyms FunctionKeyAdapterTest expects.
        assertEquals("[65507 down, 65505 down, 65307 down, 65307 up, 65505 up, 65507 up]", events(6));
        click(R.id.default_butt);
        click(R.id.crtlButton);
        assertEquals("z", tap(R.id.customKey, 20));
        // Switching panels first releases Ctrl, Shift and Alt; then Ctrl is held and z (122) is
        // pressed and released.
        assertEquals("[65507 up, 65505 up, 65513 up, 65507 down, 122 down, 122 up]", events(6));
        click(R.id.shift);
        assertEquals("Z", tap(R.id.customKey, 20));
        assertEquals("空格", tap(R.id.customKey, 19));
        assertEquals("Del", tap(R.id.customKey, 27));
        // Shift goes down before Z (90); space is 32 and this panel's Del is 65288, which is
        // 0xff08. Ctrl stays held throughout.
        assertEquals("[65505 down, 90 down, 90 up, 32 down, 32 up, 65288 down, 65288 up]", events(7));
        click(R.id.alt);
        click(R.id.poi);
        assertEquals("F5", tap(R.id.recyclerleft, 4));
        assertEquals("PgUp", tap(R.id.recyclerright, 5));
        click(R.id.guanbi2);
        // Alt goes down, then F5 (65474) and PgUp (65365) are sent; closing releases the held
        // Ctrl, Shift and Alt.
        assertEquals("[65513 down, 65474 down, 65474 up, 65365 down, 65365 up, 65507 up, 65505 up, 65513 up]", events(8));
        assertEquals(View.GONE, activity.findViewById(R.id.customlay).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeFunctionGrid() throws Exception {
        click(R.id.vnc_keys);
        click(R.id.threePoi);
        // In landscape all the function keys sit in one grid of 27.
        assertEquals(27, ((RecyclerView) activity.findViewById(R.id.funationkey1)).getAdapter().getItemCount());
        assertEquals("PgUp", tap(R.id.funationkey1, 23));
        assertEquals("上", tap(R.id.funationkey1, 16));
        // PgUp is 65365, and Up is 65362, which is 0xff52.
        assertEquals("[65365 down, 65365 up, 65362 down, 65362 up]", events(4));
    }

    @Test
    public void leavingClosesTheWebSessionAndListsThePc() throws Exception {
        click(R.id.vnc_leave);
        // Leaving finishes the screen, and the test then destroys it so its teardown runs.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The newest web session is the one opened before this test.
        SessionWeb.Session session = SessionWeb.SESSIONS.get(SessionWeb.SESSIONS.size() - 1);
        assertEquals("100000001", session.clientID);
        waitFor("the session to be closed at the web", () -> "closed".equals(session.state));
        // 下次启动时远程页的最近列表
        mainController.pause().stop().destroy();
        // Restarting the main screen reloads its recent list.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        RecyclerView recent = mainController.get().findViewById(R.id.state_list);
        ShadowLooper.idleMainLooper();
        // The first recent row shows the PC's ID in brackets.
        assertEquals("(100000001)", ((TextView) recent.getChildAt(0).findViewById(R.id.user_name_id)).getText());
    }
}
