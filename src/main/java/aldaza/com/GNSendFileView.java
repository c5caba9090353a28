/*
 * Shows one outgoing file transfer. The constructor lets the parent set up, then InitView binds
 * the send-side widgets, wires cancel to the monitor, and writes the name and formatted size once.
 * Refresh redraws the progress percentage and sets the state label from the chat info's transfer
 * state. Unlike the receive view, cancel is the only button here.
 */
package aldaza.com;

import android.content.Context;
import android.view.View;

import aldaza.com.util.GNChatInfo;
import aldaza.com.util.GNTransFileMonitor;
import aldaza.osp.android.R;

import java.util.Locale;

//************************************************************************************************
//
//
//发送文件视图
//************************************************************************************************
public class GNSendFileView extends GNTransFileView
{
    //****************************************************************************************************
    //
    //
    //构造函数
    //****************************************************************************************************
    public GNSendFileView(Context c, GNTransFileMonitor monitor, GNChatInfo info, int layout)
    {
        // InitView uses mRootView and mChatInfo, so it runs only after the parent constructor.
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
        // These are the send-side ids. A layout without them makes the calls below fail on null.
        mTitle = mRootView.findViewById(R.id.chat_send_label);
        mFileName = mRootView.findViewById(R.id.chat_send_file_name);
        mFileSize = mRootView.findViewById(R.id.chat_send_file_size);
        mState = mRootView.findViewById(R.id.chat_send_file_state);
        mCancel_bt = mRootView.findViewById(R.id.chat_send_file_cancle);
        mProgress = mRootView.findViewById(R.id.chat_send_file_progress);

        //设置进度条
        mProgress.setMax(100);
        mProgress.setProgress(0);

        //取消按钮
        mCancel_bt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no monitor set, a tap on cancel has no effect.
                if (null != mMonitor)
                    mMonitor.OnCancelTrans(mChatInfo);
            }
        });

        //文件名
        mFileName.setText(mChatInfo.getMsg());

        //文件长度
        String file_size = "";
        long len = mChatInfo.getFileSize();
        // Same thresholds as the receive view: 3145728 bytes shows "3.00 M", 1536 shows "1.50 K",
        // and 1024 or less shows raw bytes.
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
        //文件长度为0时,防止除0异常.进度设置为100%
        long pro = (0 != mChatInfo.getFileSize()) ? 100 * mChatInfo.getTransLen() / mChatInfo.getFileSize() : 100;
        // For example, 300 of 1200 bytes sent gives 25. A zero-length file shows 100 so that
        // nothing is divided by zero.
        mProgress.setProgress((int) pro);

        //状态
        int s = R.string.chat_file_state_fail;
        // Any state not matched below, including the receive states, keeps the fail label.
        GNChatInfo.GNTransState state = mChatInfo.getState();

        if (GNChatInfo.GNTransState.Send_Wait_Accept == state)
        {
            s = R.string.chat_file_state_wait_accept;
        }
        else if (GNChatInfo.GNTransState.Send_Running == state)
        {
            // Waiting and running both leave cancel visible, so the user can still stop the
            // transfer.
            s = R.string.chat_file_state_running;
        }
        else if (GNChatInfo.GNTransState.Send_User_Cancel == state)
        {
            // Every ending state hides cancel. No branch shows it again.
            mCancel_bt.setVisibility(View.GONE);
            s = R.string.chat_file_state_user_cancle;
        }
        else if (GNChatInfo.GNTransState.Send_Remote_Cancel == state)
        {
            mCancel_bt.setVisibility(View.GONE);
            s = R.string.chat_file_state_remote_cancel;
        }
        else if (GNChatInfo.GNTransState.Send_Finish == state)
        {
            mCancel_bt.setVisibility(View.GONE);
            s = R.string.chat_file_state_finish;
        }
        else
        {
            // Unmatched states also hide cancel, so a failed transfer cannot be cancelled.
            mCancel_bt.setVisibility(View.GONE);
        }

        mState.setText(s);
    }
}
