/*
 * Binds one cell per map, reads that map's single name and combination, and on each click parses
 * the combination into keysyms with FunctionKeyAdapter.getKeysym and sends them as one chord
 * through FunctionKeyAdapter.pressKeys.
 */
package aldaza.osp.androidVNC;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import aldaza.osp.android.R;

import java.util.List;
import java.util.Map;

/**
 * 快捷键面板：每格显示名称和组合键（如 复制 / Ctrl+C），点一下依次按下组合中的键，再倒序松开。
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<FunctionViewHolder> {
    private List<Map<String, String>> mList;
    private LayoutInflater mInflater;
    private VncCanvas mCanvas;

    public MyRecyclerViewAdapter(List<Map<String, String>> list, LayoutInflater inflater, VncCanvas canvas) {
        mList = list;
        mInflater = inflater;
        mCanvas = canvas;
    }

    @Override
    public FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cells keep the layout's own size, unlike the other two key adapters, which resize them.
        return new FunctionViewHolder(mInflater.inflate(R.layout.key_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FunctionViewHolder holder, int position) {
        // 每项只有一对 名称:组合键
        Map.Entry<String, String> entry = mList.get(position).entrySet().iterator().next();
        final String keys = entry.getValue();
        // With an empty name only the combination is shown on the cell.
        holder.textView.setText(entry.getKey().isEmpty() ? keys : entry.getKey() + "\n" + keys);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus is escaped because split takes a regex; "Ctrl+C" gives "Ctrl" and "C",
                // which map to 0xffe3 and 'c'.
                String[] names = keys.split("\\+");
                int[] keysyms = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    keysyms[i] = FunctionKeyAdapter.getKeysym(names[i]);
                }
                FunctionKeyAdapter.pressKeys(mCanvas, keysyms);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
