/*
 * Shows one text row per entry, each with a delete button, and reports taps on a row or on its
 * delete button to one callback by list position. The caller owns the list and must call
 * NotifyDataChanged after changing it so the rows are redrawn. The XML constructor sets nothing
 * up, so InitView has to run before the view is shown.
 */
package aldaza.com;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import aldaza.osp.android.R;

import java.util.List;

/**
 * 下拉列表：每行一条信息和一个删除按钮
 */
public class GNDropdownListView extends ListView {

    /**
     * Only mMsg is shown by this view.
     */
    public static class GNDropdownListInfo {
        public int mIndex;
        public String mMsg;
    }

    public interface GNDropdownListCallback {
        void OnItemClick(int position);

        void OnItemDelete(int position);
    }

    private List<GNDropdownListInfo> mList;
    private GNDropdownListCallback mCallback;
    /**
     * This is read at each bind, so a change made through SetDelete appears only after the rows
     * are redrawn.
     */
    private boolean mbDelete = true;
    private BaseAdapter mAdapter;

    public GNDropdownListView(Context context, List<GNDropdownListInfo> list, GNDropdownListCallback callback) {
        super(context);
        InitView(list, callback);
    }

    public GNDropdownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * It can be called again to swap the list and callback; a new adapter is created and set each
     * time.
     */
    public void InitView(List<GNDropdownListInfo> list, GNDropdownListCallback callback) {
        mList = list;
        mCallback = callback;
        mAdapter = new GNDropdownAdapter();
        setAdapter(mAdapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCallback.OnItemClick(position);
            }
        });
    }

    //是否显示删除按钮
    public void SetDelete(boolean bDelete) {
        mbDelete = bDelete;
    }

    public void NotifyDataChanged() {
        // Guards against calls made before InitView has created the adapter.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    class GNDropdownAdapter extends BaseAdapter {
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the text, button visibility and listener are all reset
            // below, so nothing from the previous position remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.dropdown_text)).setText(mList.get(position).mMsg);
            ImageButton delete = convertView.findViewById(R.id.dropdown_delete);
            delete.setVisibility(mbDelete ? View.VISIBLE : View.GONE);
            // A new listener on each bind captures this row's position; a recycled button would
            // otherwise report its old position.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.OnItemDelete(position);
                }
            });
            return convertView;
        }
    }
}
