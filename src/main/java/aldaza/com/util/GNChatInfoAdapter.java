/*
 * Adapts a caller-owned list of chat records to views. The layout is picked by record type, and
 * each type's ordinal serves as the view type so recycled views match. File-transfer rows are
 * whole views per record that redraw their state on every bind, while other rows are inflated once
 * per type and then refilled. The count given to the list is read from the list only when
 * notifyDataSetChanged runs, so records added without a notification stay hidden until then.
 */
package aldaza.com.util;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import aldaza.com.GNRecvFileView;
import aldaza.com.GNSendFileView;
import aldaza.com.GNTransFileView;
import aldaza.osp.android.R;

import java.util.List;

/**
 * 聊天列表：按记录类型显示文字气泡（收、发）、抖动、图片、历史记录分隔行、文件发送和接收行。
 */
public class GNChatInfoAdapter extends BaseAdapter {
    private Activity mActivity;
    private List<GNChatInfo> mList;
    private String mClientID;
    private String mUserName;
    private GNTransFile mTransFile;
    // 列表长度只在 notifyDataSetChanged 时更新：聊天窗口可能先加上记录，稍后才通知
    private int mCount;

    public GNChatInfoAdapter(Activity activity, List<GNChatInfo> list, String clientID, String userName, GNTransFile transFile) {
        mActivity = activity;
        mList = list;
        mClientID = clientID;
        mUserName = userName;
        mTransFile = transFile;
        // Snapshot taken at construction; later growth shows only after notifyDataSetChanged.
        mCount = list.size();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public void notifyDataSetChanged() {
        // The count is refreshed before notifying so that getCount and the redraw agree.
        mCount = mList.size();
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per chat type, matching the ordinal returned by getItemViewType.
        return GNChatInfo.GNChatType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return mList.get(position).getType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GNChatInfo info = mList.get(position);
        GNChatInfo.GNChatType type = info.getType();

        //文件行：每条记录一个视图，绑定时刷新状态
        if (type == GNChatInfo.GNChatType.OutputFile || type == GNChatInfo.GNChatType.InputFile) {
            GNTransFileView fileView;
            // A recycled file view is reused only if its tag is this same record; otherwise a new
            // view is built, so one record's transfer is never drawn in another record's row.
            if (convertView != null && convertView.getTag() == info) {
                fileView = (GNTransFileView) convertView;
            } else if (type == GNChatInfo.GNChatType.OutputFile) {
                fileView = new GNSendFileView(mActivity, mTransFile, info, R.layout.chat_send_file);
            } else {
                fileView = new GNRecvFileView(mActivity, mTransFile, info, R.layout.chat_from_file);
            }
            // Tagging the view with the record is what the reuse check above compares against.
            fileView.setTag(info);
            fileView.Refresh();
            return fileView;
        }

        View view = convertView;
        // A view is inflated only when none is recycled; the recycler hands back a view of the
        // same type, so its layout already fits.
        if (view == null) {
            int layout;
            if (type == GNChatInfo.GNChatType.OutputMsg) {
                layout = R.layout.chat_msg_out;
            } else if (type == GNChatInfo.GNChatType.InputMsg) {
                layout = R.layout.chat_msg_in;
            } else if (type == GNChatInfo.GNChatType.OutputImg || type == GNChatInfo.GNChatType.InputImg) {
                layout = R.layout.chat_image;
            } else if (type == GNChatInfo.GNChatType.LocalRecord) {
                layout = R.layout.chat_history;
            } else {
                // Covers both shake types.
                layout = R.layout.chat_shake;
            }
            view = LayoutInflater.from(mActivity).inflate(layout, parent, false);
        }

        TextView name = view.findViewById(R.id.chat_name);
        TextView time = view.findViewById(R.id.chat_time);
        TextView text = view.findViewById(R.id.chat_text);
        // Outgoing types show the user name; every other type shows the client ID.
        boolean out = type == GNChatInfo.GNChatType.OutputMsg || type == GNChatInfo.GNChatType.OutputShake
                || type == GNChatInfo.GNChatType.OutputImg;
        // Layouts without a chat_name view skip the name and the time.
        if (name != null) {
            name.setText(out ? mUserName : mClientID);
            time.setText(info.getTime());
        }
        if (type == GNChatInfo.GNChatType.OutputMsg || type == GNChatInfo.GNChatType.InputMsg) {
            text.setText(info.getMsg());
        } else if (type == GNChatInfo.GNChatType.OutputShake || type == GNChatInfo.GNChatType.InputShake) {
            text.setText(out ? R.string.chat_shake_out : R.string.chat_shake_in);
        } else if (type == GNChatInfo.GNChatType.OutputImg || type == GNChatInfo.GNChatType.InputImg) {
            //缩略图
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of each side, so a 2000x1600 image becomes 500x400, one
            // sixteenth of the pixels.
            options.inSampleSize = 4;
            ImageView image = view.findViewById(R.id.chat_image);
            // A missing path clears any image left in a recycled view; decodeFile returns null for
            // an unreadable file.
            image.setImageBitmap(info.getFilePath() != null ? BitmapFactory.decodeFile(info.getFilePath(), options) : null);
            text.setText(info.getMsg());
        }
        return view;
    }
}
