package aldaza.com.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

// SKELETON: replaced by the chat work (issue 6)
public class GNChatInfoAdapter extends BaseAdapter {
    public GNChatInfoAdapter(Activity activity, List<GNChatInfo> list, String clientID, String userName, GNTransFile transFile) { }
    @Override public int getCount() { return 0; }
    @Override public Object getItem(int position) { return null; }
    @Override public long getItemId(int position) { return position; }
    @Override public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
