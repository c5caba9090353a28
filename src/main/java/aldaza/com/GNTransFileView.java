/*
 * Base view for one file-transfer row in the chat list; it holds the transfer record and monitor
 * that subclasses use to draw the transfer state. The constructor inflates the given layout
 * straight into this LinearLayout and leaves the title, name, size, state, cancel and progress
 * fields for subclasses to fill. The chat adapter calls Refresh on every bind.
 */
package aldaza.com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import aldaza.com.util.GNChatInfo;
import aldaza.com.util.GNTransFileMonitor;

/**
 * 文件传输视图的基类（发送、接收）
 */
public abstract class GNTransFileView extends LinearLayout {
    protected Context mContext;
    protected GNTransFileMonitor mMonitor;
    protected GNChatInfo mChatInfo;
    protected View mRootView;
    protected TextView mTitle;
    protected TextView mFileName;
    protected TextView mFileSize;
    protected TextView mState;
    protected Button mCancel_bt;
    protected ProgressBar mProgress;

    public GNTransFileView(Context c, GNTransFileMonitor monitor, GNChatInfo info, int layout) {
        super(c);
        mContext = c;
        mMonitor = monitor;
        mChatInfo = info;
        // With a non-null root, the inflater attaches the layout and returns that root, so
        // mRootView is this view itself.
        mRootView = LayoutInflater.from(c).inflate(layout, this);
    }

    //按传输状态刷新界面
    public abstract void Refresh();
}
