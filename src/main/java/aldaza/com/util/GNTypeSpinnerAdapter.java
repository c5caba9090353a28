/*
 * Adapts a list of problem types to a spinner, with one text row showing each type's detail text.
 */
package aldaza.com.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题类型下拉框，每行显示类型说明；列表为null时为空
 */
public class GNTypeSpinnerAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<GNClient.GNProblemTypeInfo> mList;

    public GNTypeSpinnerAdapter(Context context, List<GNClient.GNProblemTypeInfo> list) {
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        mList = (list == null) ? new ArrayList<GNClient.GNProblemTypeInfo>() : list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item ID is just the position, because the entries carry no stable ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and a new row is inflated only when none is offered.
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) convertView).setText(mList.get(position).mTypeDetail);
        return convertView;
    }
}
