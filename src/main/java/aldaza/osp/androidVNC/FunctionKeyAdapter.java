/*
 * Shows the names it is given as key cells whose height depends on type, and on a click sends that
 * name's keysym as one press and release. Its static getKeysym and pressKeys are also the keysym
 * lookup and key sender for CustomKeyAdapter and MyRecyclerViewAdapter, so changes to them affect
 * all three panels.
 */
package aldaza.osp.androidVNC;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import aldaza.osp.android.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 功能键面板：F1-F12、PrtSc、ScrLk、Pause、Ins、Home、PgUp、Del、End、PgDn、Esc、Tab、上下左右，
 * 点一下发送按下再松开。type 1 竖屏左边（4 行），2 竖屏右边（5 行，两边一样高），3 横屏（3 行）。
 */
public class FunctionKeyAdapter extends RecyclerView.Adapter<FunctionViewHolder> {
    // 键名与 X11 keysym（快捷键也用）；F1-F12 为 0xffbe 起
    private static final List<String> NAMES = Arrays.asList("PrtSc", "ScrLk", "Pause", "Ins", "Home", "PgUp", "Del",
            "End", "PgDn", "Esc", "Tab", "上", "下", "左", "右", "Ctrl", "Shift", "Alt");
    /**
     * Matched to NAMES by index, so the two lists must keep the same length and order.
     */
    private static final int[] KEYSYMS = {0xff61, 0xff14, 0xff13, 0xff63, 0xff50, 0xff55, 0xffff,
            0xff57, 0xff56, 0xff1b, 0xff09, 0xff52, 0xff54, 0xff51, 0xff53, 0xffe3, 0xffe1, 0xffe9};
    /**
     * Indexed by type, so only 1 to 3 are valid; at density 3, type 2 gives 96 px rows.
     */
    private static final int[] HEIGHT_DP = {0, 40, 32, 36};
    private List<String> mList;
    private LayoutInflater mInflater;
    private int mType;
    private VncCanvas mCanvas;

    public FunctionKeyAdapter(List<String> list, LayoutInflater inflater, int type, VncCanvas canvas) {
        mList = list;
        mInflater = inflater;
        mType = type;
        mCanvas = canvas;
    }

    /**
     * 键名的 keysym；不在表中的单个字符取其小写字符码（快捷键的字母）。
     */
    static int getKeysym(String name) {
        int i = NAMES.indexOf(name);
        if (i >= 0) {
            return KEYSYMS[i];
        } else if (name.length() > 1 && name.charAt(0) == 'F') {
            // "F5" gives 0xffbe + 5 - 1 = 0xffc2; a lone "F" has length 1 and falls through to
            // 'f'.
            return 0xffbe + Integer.parseInt(name.substring(1)) - 1;
        }
        // A shortcut letter such as "C" gives 'c', 0x63.
        return Character.toLowerCase(name.charAt(0));
    }

    /**
     * 依次按下各键，再倒序松开；单个键就是按下再松开。
     */
    static void pressKeys(VncCanvas canvas, int... keysyms) {
        try {
            // Ctrl, Alt, Del goes out as Ctrl down, Alt down, Del down, then Del up, Alt up, Ctrl
            // up.
            for (int keysym : keysyms) {
                canvas.rfb.writeKeyEvent(keysym, 0, true);
            }
            for (int i = keysyms.length - 1; i >= 0; i--) {
                canvas.rfb.writeKeyEvent(keysyms[i], 0, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.key_item, parent, false);
        view.getLayoutParams().height = (int) (HEIGHT_DP[mType] * parent.getResources().getDisplayMetrics().density);
        return new FunctionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FunctionViewHolder holder, int position) {
        final String name = mList.get(position);
        holder.textView.setText(name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKeys(mCanvas, getKeysym(name));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
