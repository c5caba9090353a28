/*
 * Binds one key cell per string in the list; each cell's label follows the current Shift flag, and
 * that same label is turned into the keysym sent through FunctionKeyAdapter.pressKeys on the
 * canvas's RFB client. So Shift changes which keysym a letter sends rather than pressing a Shift
 * key, and setBool rebinds every cell so labels and click handlers pick up the new case.
 */
package aldaza.osp.androidVNC;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import aldaza.osp.android.R;

import java.util.List;

/**
 * 字母数字面板：字母随 Shift 大写或小写，"空格" 为空格，"Del" 为退格，点一下发送按下再松开。
 * 竖屏一行 10 个键，横屏一行 19 个（两行放下全部）。
 */
public class CustomKeyAdapter extends RecyclerView.Adapter<FunctionViewHolder> {
    private List<String> mList;
    private LayoutInflater mInflater;
    private Activity mActivity;
    private String mOrientation;
    private VncCanvas mCanvas;
    private boolean mShift;

    public CustomKeyAdapter(List<String> list, LayoutInflater inflater, Activity activity, String orientation, VncCanvas canvas, boolean shift) {
        mList = list;
        mInflater = inflater;
        mActivity = activity;
        mOrientation = orientation;
        mCanvas = canvas;
        mShift = shift;
    }

    public void setBool(boolean shift) {
        mShift = shift;
        notifyDataSetChanged();
    }

    // 键上显示的字：字母按 Shift 状态变大小写
    private String getLabel(int position) {
        String key = mList.get(position);
        // Only single-letter entries change case; "空格", "Del" and digits stay as given.
        if (key.length() == 1 && Character.isLetter(key.charAt(0))) {
            return mShift ? key.toUpperCase() : key.toLowerCase();
        }
        return key;
    }

    // 显示的字的 keysym：字母和数字即其字符码
    static int getKeysym(String label) {
        if (label.equals("空格")) {
            return 0x20;
        } else if (label.equals("Del")) {
            return 0xff08;
        }
        // Any other label sends its first character's code, e.g. "a" gives 0x61 and "A" gives
        // 0x41.
        return label.charAt(0);
    }

    @Override
    public FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.key_item, parent, false);
        int count = mOrientation.equals("portrait") ? 10 : 19;
        // Cells split the screen width evenly, e.g. 1080 px in portrait gives 108 px per key; any
        // orientation string other than "portrait" uses 19 per row.
        view.getLayoutParams().width = mActivity.getResources().getDisplayMetrics().widthPixels / count;
        return new FunctionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FunctionViewHolder holder, int position) {
        // The click listener keeps this label, so a Shift change reaches a cell only when it is
        // bound again.
        final String label = getLabel(position);
        holder.textView.setText(label);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FunctionKeyAdapter.pressKeys(mCanvas, getKeysym(label));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
