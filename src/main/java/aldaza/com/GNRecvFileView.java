/*
 * Shows one incoming file transfer in a chat. The constructor lets the parent set up, then
 * InitView binds the receive-side widgets, wires the cancel, accept and open clicks, and writes
 * the file name and a formatted size once. Refresh redraws the progress bar, and it picks the
 * state label and which buttons stay visible from the chat info's transfer state. The open button
 * starts a VIEW intent whose MIME type getMIMEType picks from the file extension alone.
 */
package aldaza.com;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import aldaza.com.util.GNChatInfo;
import aldaza.com.util.GNTransFileMonitor;
import aldaza.osp.android.R;

import java.io.File;
import java.util.Locale;

//************************************************************************************************
//
//
//接收文件视图
//************************************************************************************************
public class GNRecvFileView extends GNTransFileView
{
    //****************************************************************************************************
    //
    //
    //构造函数
    //****************************************************************************************************
    public GNRecvFileView(Context c, GNTransFileMonitor monitor, GNChatInfo info, int layout)
    {
        // InitView reads mRootView, mMonitor and mChatInfo, so it can only run after the parent
        // constructor has returned.
        super(c, monitor, info, layout);

        //初始化界面
        InitView();
    }

    //****************************************************************************************************
    //
    //
    //初始化界面
    //****************************************************************************************************
    private void InitView()
    {
        // These are the receive-side ids. If the layout passed in lacks any of them, findViewById
        // returns null and the setMax or setOnClickListener calls below fail.
        mTitle = mRootView.findViewById(R.id.chat_from_label);
        mFileName = mRootView.findViewById(R.id.chat_from_file_name);
        mFileSize = mRootView.findViewById(R.id.chat_from_file_size);
        mState = mRootView.findViewById(R.id.chat_from_file_state);
        mCancel_bt = mRootView.findViewById(R.id.chat_from_file_cancle);
        mAccept_bt = mRootView.findViewById(R.id.chat_from_file_accept);
        mOpen_bt = mRootView.findViewById(R.id.chat_from_file_open);
        mProgress = mRootView.findViewById(R.id.chat_from_file_progress);

        //设置进度条
        mProgress.setMax(100);
        // The bar works in percent, 0 to 100, which matches the value Refresh computes.
        mProgress.setProgress(0);

        //初始化时不显示
        mOpen_bt.setVisibility(View.GONE);

        //取消按钮
        mCancel_bt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no monitor set, a tap on cancel does nothing.
                if (null != mMonitor)
                    mMonitor.OnCancelTrans(mChatInfo);
            }
        });

        //接收
        mAccept_bt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Accepting is left to the monitor. This view only changes its buttons later, when
                // Refresh sees the new state.
                if (null != mMonitor)
                    mMonitor.OnAcceptTrans(mChatInfo);
            }
        });

        //打开
        mOpen_bt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The file is opened only when a monitor is set, although the monitor itself is
                // not called in this branch.
                if (null != mMonitor)
                {
                    //打开文件
                    Intent intent = new Intent("android.intent.action.VIEW");
                    String file_path = mChatInfo.getFilePath();
                    String type = getMIMEType(file_path);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
                    // Activity. Uri.fromFile turns the stored path into a file URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(new File(file_path)), type);
                    mContext.startActivity(intent);
                }
            }
        });

        //文件名
        mFileName.setText(mChatInfo.getMsg());

        //文件长度
        String file_size = "";
        // For 1572864 bytes this gives "1.50 M", and for 2048 it gives "2.00 K". Both tests are
        // strict, so exactly 1024 bytes shows as "1024". The decimal separator follows the default
        // locale.
        long len = mChatInfo.getFileSize();
        if (len > 1024 * 1024)
        {
            //显示m
            file_size = String.format(Locale.getDefault(), "%.2f", len * 1.0 / (1024 * 1024)) + " M";
        }
        else if (len > 1024)
        {
            //显示K
            file_size = String.format(Locale.getDefault(), "%.2f", len * 1.0 / 1024) + " K";
        }
        else
        {
            // Adding the long to the empty string gives the plain byte count with no unit.
            file_size += len;
        }

        mFileSize.setText(file_size);
    }

    //****************************************************************************************************
    //
    //
    //刷新
    //****************************************************************************************************
    @Override
    public void Refresh()
    {
        //进度
        //接收文件时,文件长度为0,防止除0异常.进度设置为100%
        long pro = (0 != mChatInfo.getFileSize()) ? 100 * mChatInfo.getTransLen() / mChatInfo.getFileSize() : 100;
        // Multiplying before dividing keeps the integer division from giving 0. For example, 512
        // of 2048 bytes gives 100*512/2048 = 25, and any fraction is truncated.
        mProgress.setProgress((int) pro);

        //状态
        int s = R.string.chat_file_state_fail;
        // The fail label is the default, so any state not matched below keeps it, including every
        // send state.
        GNChatInfo.GNTransState state = mChatInfo.getState();

        // While waiting, no visibility changes, so accept and cancel stay as InitView left them
        // and open stays hidden.
        if (GNChatInfo.GNTransState.Recv_Wait_Accept == state)
        {
            s = R.string.chat_file_state_wait_accept;
        }
        else if (GNChatInfo.GNTransState.Recv_Running == state)
        {
            // Once data is flowing, accept is hidden and cancel stays, so the transfer can still
            // be stopped.
            mAccept_bt.setVisibility(View.GONE);
            mOpen_bt.setVisibility(View.GONE);
            s = R.string.chat_file_state_running;
        }
        else if (GNChatInfo.GNTransState.Recv_User_Cancel == state)
        {
            // No branch shows cancel or accept again, so once they are hidden they stay hidden for
            // this view.
            mCancel_bt.setVisibility(View.GONE);
            mAccept_bt.setVisibility(View.GONE);
            mOpen_bt.setVisibility(View.GONE);
            s = R.string.chat_file_state_user_cancle;
        }
        else if (GNChatInfo.GNTransState.Recv_Remote_Cancel == state)
        {
            mCancel_bt.setVisibility(View.GONE);
            mAccept_bt.setVisibility(View.GONE);
            mOpen_bt.setVisibility(View.GONE);
            s = R.string.chat_file_state_remote_cancel;
        }
        else if (GNChatInfo.GNTransState.Recv_Finish == state)
        {
            mCancel_bt.setVisibility(View.GONE);
            mAccept_bt.setVisibility(View.GONE);
            // Finish is the only state that shows open, so only a completed file can be launched.
            mOpen_bt.setVisibility(View.VISIBLE);
            s = R.string.chat_file_state_finish;
        }
        else
        {
            // Unmatched states hide all three buttons and keep the fail label.
            mCancel_bt.setVisibility(View.GONE);
            mAccept_bt.setVisibility(View.GONE);
            mOpen_bt.setVisibility(View.GONE);
        }

        mState.setText(s);
    }

    //****************************************************************************************************
    //
    //
    //根据文件路径返回文件的MIME类型
    //****************************************************************************************************
    public String getMIMEType(String filePath)
    {
        String type;

        int lp = filePath.lastIndexOf('.');
        if (lp > 0)
        {
            String end = filePath.substring(lp + 1).toLowerCase(Locale.getDefault());
            if (end.equals("mp3") || end.equals("m4a") || end.equals("ogg") || end.equals("wav") || end.equals("aac") || end.equals("amr") || end.equals("mid") || end.equals("xmf"))
                type = "audio/*";
            else if (end.equals("mp4") || end.equals("3gp") || end.equals("mpeg") || end.equals("rm"))
                type = "video/*";
            else if (end.equals("jpg") || end.equals("png") || end.equals("jpeg") || end.equals("gif") || end.equals("bmp"))
                type = "image/*";
            else if (end.equals("txt"))
                type = "text/*";
            else if (end.equals("apk"))
                type = "application/vnd.android.package-archive";
            else
                type = "*/*";
        }
        else
            type = "*/*";

        return type;
    }

    //****************************************************************************************************
    //
    //
    //控件
    //****************************************************************************************************
    private Button mAccept_bt;      //接收按钮
    /**
     * The open button is hidden until Refresh sees Recv_Finish. The other widgets, such as mTitle
     * and mProgress, are assigned in InitView but declared outside this class.
     */
    private Button mOpen_bt;        //打开按钮
}
