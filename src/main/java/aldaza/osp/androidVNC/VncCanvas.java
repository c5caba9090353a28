/*
 * Holds the current RfbClient, replaced on each start, and links it to the screen: the client
 * thread fills the bitmap and calls postInvalidate or onRfbError, onDraw scales the bitmap into
 * mDst, and touches go through the GestureDetector and are mapped back through the same mDst into
 * frame buffer coordinates. Bottom padding set by the activity shrinks the area used.
 */
package aldaza.osp.androidVNC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import aldaza.com.util.GNInputStream;
import aldaza.com.util.GNSocket;
import aldaza.com.util.GNSocketClosedException;
import aldaza.osp.android.R;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 远程画面：把帧缓冲按比例缩放居中画出。单击 = 左键单击，长按 = 右键单击，单指拖动 = 移动鼠标指针
 * （gesture_page1..3 的说明）。
 */
public class VncCanvas extends View {
    // 未连接时按键写出抛 IOException，FunctionKey 捕获
    public RfbClient rfb = new RfbClient(this, null, null);
    private final GestureDetector mGesture;
    /**
     * Bitmap filtering smooths the scaled frame.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared by onDraw and pointer; fit recomputes it each time so both always agree with the
     * current size and padding.
     */
    private final Rect mDst = new Rect();

    public VncCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here makes onTouchEvent claim the down event, so the rest of the
                // gesture reaches the detector.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Mask 1 is the left button.
                click(e, 1);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Mask 4 is the right button.
                click(e, 4);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Moves the pointer with no button held; drags with two or more fingers are
                // ignored.
                if (e2.getPointerCount() == 1) {
                    pointer(e2, 0);
                }
                return true;
            }
        });
    }

    /**
     * 在中转的字节流通道上开始 RFB：读 GNInputStream，写 GNSocket.WriteByStun。
     */
    public void start(final String clientID, final int port) {
        // The old client is stopped first so its thread stops reading before a new stream takes
        // over.
        rfb.stop();
        rfb = new RfbClient(this, new GNInputStream(clientID, port), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Single-byte writes from the handshake go through the same relay path.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // A negative result is turned into an exception, which ends the RFB session
                // through run's catch.
                if (GNSocket.WriteByStun(clientID, port, b, off, len) < 0) {
                    throw new GNSocketClosedException("VNC通道已关闭");
                }
            }
        });
        rfb.start();
    }

    public void stop() {
        rfb.stop();
    }

    void onRfbError(final String msg) {
        // Runs on the UI thread, since this is called from the rfb thread and a Toast has to be
        // shown from the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), getContext().getString(R.string.vnc_error, msg), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Areas outside the scaled frame stay black.
        canvas.drawColor(Color.BLACK);
        Bitmap bitmap = rfb.bitmap;
        if (bitmap != null) {
            fit();
            canvas.drawBitmap(bitmap, null, mDst, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGesture.onTouchEvent(event);
    }

    // 画面区域：按比例缩放放进视图（底部留出打开的按键面板），居中
    private void fit() {
        // A 1080 x 1920 view with bottom padding 400 and a 1920 x 1080 frame give scale
        // min(0.5625, 1.407) = 0.5625, a 1080 x 607 frame and mDst (0, 456, 1080, 1063).
        int w = getWidth(), h = getHeight() - getPaddingBottom();
        float scale = Math.min((float) w / rfb.fbWidth, (float) h / rfb.fbHeight);
        int dw = (int) (rfb.fbWidth * scale), dh = (int) (rfb.fbHeight * scale);
        mDst.set((w - dw) / 2, (h - dh) / 2, (w - dw) / 2 + dw, (h - dh) / 2 + dh);
    }

    // 按下再松开 mask 的键
    private void click(MotionEvent e, int mask) {
        pointer(e, mask);
        pointer(e, 0);
    }

    // 触点换成帧缓冲坐标后发 PointerEvent
    private void pointer(MotionEvent e, int mask) {
        // Before ServerInit there is no frame to map touches onto.
        if (rfb.bitmap == null) {
            return;
        }
        fit();
        // With the mDst above, a touch at x 540 gives 540 * 1920 / 1080 = 960.
        int x = (int) ((e.getX() - mDst.left) * rfb.fbWidth / mDst.width());
        int y = (int) ((e.getY() - mDst.top) * rfb.fbHeight / mDst.height());
        try {
            // Touches in the black bars are clamped onto the nearest edge of the frame.
            rfb.writePointerEvent(Math.max(0, Math.min(x, rfb.fbWidth - 1)), Math.max(0, Math.min(y, rfb.fbHeight - 1)), mask);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
