/*
 * Ties the session together: onCreate wires the views and starts the chat's connection, and the
 * chat's GNVNCSocketListener callbacks then start, stop or end RFB on the canvas. FunctionKey
 * reports through OclickVnc so the canvas gives up its bottom to the open panel, and a global
 * layout listener watches the visible window frame to tell the chat when the soft keyboard appears
 * or goes. Teardown happens in onDestroy.
 */
package aldaza.osp.androidVNC;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import org.greenrobot.eventbus.EventBus;

import aldaza.com.GNChatView;
import aldaza.com.util.GNVNCSocketListener;
import aldaza.com.util.OclickVnc;
import aldaza.com.util.Return_notification;
import aldaza.osp.android.R;
import aldaza.remote.ReDbManager;
import aldaza.remote.RemoteGlobal;

/**
 * 远程会话界面：电脑的画面(VncCanvas)、按键面板(FunctionKey)、聊天(GNChatView)。
 * 由 MainConnectView 带 ClientID、SocketIndex、UserName 启动；聊天打开 VNC 通道后在其上开始 RFB。
 * 结束时释放聊天、关闭 VNC 通道，并发出 Return_notification（MainConnectView 关闭 web 会话）。
 */
public class VncCanvasActivity extends Activity implements OclickVnc, GNVNCSocketListener, View.OnClickListener {
    private VncCanvas mCanvas;
    private FunctionKey mFunctionKey;
    private GNChatView mChatView;
    private String mClientID;
    /**
     * Starts true, so the first tap on vnc_keys opens the key bar.
     */
    private boolean mKeyOff = true;
    /**
     * Last reported keyboard state, so the chat is told only on a change.
     */
    private boolean mKeyboardShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vnc_canvas);
        mClientID = getIntent().getStringExtra("ClientID");
        mCanvas = findViewById(R.id.vnc_canvas);
        mFunctionKey = findViewById(R.id.function_key);
        // FunctionKey gets the canvas to send keys to and this activity for the OclickVnc
        // callbacks.
        mFunctionKey.setOclickVnc(this, mCanvas);
        mChatView = findViewById(R.id.chat_view);
        findViewById(R.id.vnc_keys).setOnClickListener(this);
        findViewById(R.id.vnc_chat).setOnClickListener(this);
        findViewById(R.id.vnc_leave).setOnClickListener(this);
        mChatView.InitChat(this, getIntent().getStringExtra("UserName"), mClientID, getIntent().getIntExtra("SocketIndex", 0));
        mChatView.ConnectToRemote();
        // 记入最近远程列表
        ReDbManager.getInstance(this).saveRemoteUserToDb(RemoteGlobal.loginUserJid, mClientID, RemoteGlobal.remoteName, RemoteGlobal.remarks);
        // 软键盘弹出或收起时告诉聊天
        final View root = getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                // With a 2000 px root and a visible bottom of 1200, the difference is 800, over a
                // quarter (500), so the keyboard counts as shown.
                int heightDiff = root.getHeight() - r.bottom;
                boolean show = heightDiff > root.getHeight() / 4;
                if (show != mKeyboardShow) {
                    mKeyboardShow = show;
                    if (show) {
                        mChatView.onKeyboardShow(heightDiff);
                    } else {
                        mChatView.onKeyboardDismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vnc_keys) {
            offKey(!mKeyOff);
        } else if (v.getId() == R.id.vnc_chat) {
            // Only shows the chat; hiding it again is left to the chat view.
            mChatView.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.vnc_leave) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the chat can handle requests it started.
        mChatView.onActivityResult_2(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // RFB is stopped on every destroy, even when the activity is not finishing.
        mCanvas.stop();
        // The chat is released and MainConnectView told only when the activity is really
        // finishing.
        if (isFinishing()) {
            mChatView.ReleaseChat();
            EventBus.getDefault().post(new Return_notification());
        }
        super.onDestroy();
    }

    // 打开的按键面板的高度，画面让出底部
    @Override
    public void setHeight(int height) {
        // VncCanvas.fit subtracts this padding, and invalidate redraws the frame at its new size.
        mCanvas.setPadding(0, 0, 0, height);
        mCanvas.invalidate();
    }

    // true 收起按键栏，false 显示
    @Override
    public void offKey(boolean off) {
        mKeyOff = off;
        // FunctionKey takes the opposite flag, true meaning shown.
        mFunctionKey.setkey(!off, 0);
    }

    @Override
    public void OnVNCConnect(int servicePort) {
        // Each new port replaces any earlier RFB client on the canvas.
        mCanvas.start(mClientID, servicePort);
    }

    @Override
    public void OnVNCDisconnect() {
        mCanvas.stop();
    }

    @Override
    public void OnVNCClose() {
        // finish leads to onDestroy, which releases the chat and posts Return_notification.
        finish();
    }
}
