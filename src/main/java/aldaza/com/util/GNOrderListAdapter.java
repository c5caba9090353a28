package aldaza.com.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

// SKELETON: replaced by the orders work (issue 8)
public class GNOrderListAdapter extends BaseAdapter {
    public GNOrderListAdapter(Context context, List<GNOrderInfo> list) { }
    @Override public int getCount() { return 0; }
    @Override public Object getItem(int position) { return null; }
    @Override public long getItemId(int position) { return position; }
    @Override public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
