/*
 * Feeds the order list view: each row shows an order's ID, company, visit time and a localized
 * state, and tapping a row opens the detail screen for that order ID. The adapter reads the
 * caller's list directly, so changes to it appear once the view refreshes.
 */
package aldaza.com.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import aldaza.com.GNOrderDetailActivity;
import aldaza.osp.android.R;

import java.util.Arrays;
import java.util.List;

/**
 * 工单列表: 每行显示工单号、状态、公司和预约时间，点击打开工单详情(请求码 10000)
 */
public class GNOrderListAdapter extends BaseAdapter {
    //状态码，与 R.array.order_states 的文字一一对应
    private static final List<String> STATES = Arrays.asList("0", "01", "1", "2", "9");
    private Context mContext;
    private List<GNOrderInfo> mList;

    public GNOrderListAdapter(Context context, List<GNOrderInfo> list) {
        mContext = context;
        mList = list;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are reused, so every field and the click handler are rebound below for the
            // current order.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.order_list_item, parent, false);
        }
        final GNOrderInfo info = mList.get(position);
        ((TextView) convertView.findViewById(R.id.order_item_id)).setText(info.getOrderID());
        ((TextView) convertView.findViewById(R.id.order_item_company)).setText(info.getCompanyName());
        ((TextView) convertView.findViewById(R.id.order_item_time)).setText(info.getVisitTime());
        // Maps a state code to its slot in the string array: "01" gives index 1; an unknown code
        // gives -1 and is shown as the raw code. A cancel state of "1" overrides any state.
        int state = STATES.indexOf(info.getState());
        ((TextView) convertView.findViewById(R.id.order_item_state)).setText(info.getCancelState().equals("1")
            ? mContext.getString(R.string.order_cancelled)
            : state < 0 ? info.getState() : mContext.getResources().getStringArray(R.array.order_states)[state]);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GNOrderDetailActivity.class);
                intent.putExtra("OrderID", info.getOrderID());
                ((Activity) mContext).startActivityForResult(intent, 10000);
            }
        });
        return convertView;
    }
}
