/*
 * Expandable-list adapter whose data lives in two public fields that callers fill directly: a list
 * of group records, and a map from group position to that group's user records. Group rows show
 * the group name and a user count taken from the map, and user rows show the name and computer.
 * Because the map is keyed by position, removing or reordering groups requires shifting its keys
 * to match. Callers must call notifyDataSetChanged after changing either field.
 */
package aldaza.com.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import aldaza.osp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/* 联系人页的分组列表：分组行显示组名和人数，人员行显示名称和计算机 */
public class EListAdapter extends BaseExpandableListAdapter {
	// 分组项 [ID, 名称, 第三字段]
	public ArrayList<Vector<String>> m_group = new ArrayList<Vector<String>>();
	// 分组位置 -> 该组的人员项 [名称, 计算机, ...]；新建的分组可能还没有
	public HashMap<Integer, ArrayList<Vector<String>>> m_child = new HashMap<Integer, ArrayList<Vector<String>>>();
	private Context mContext;

	public EListAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getGroupCount() {
		return m_group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group with no map entry counts as empty, so it can be shown before its users are
		// loaded.
		ArrayList<Vector<String>> users = m_child.get(groupPosition);
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return m_group.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The list asks only for children below getChildrenCount, which is 0 for a group without
		// an entry, so the entry exists whenever this runs.
		return m_child.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// IDs are just positions, so they change when groups are added or removed.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.elist_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.group_name)).setText(m_group.get(groupPosition).elementAt(1));
		((TextView) convertView.findViewById(R.id.group_count)).setText(
				mContext.getString(R.string.group_user_count, getChildrenCount(groupPosition)));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.elist_user, parent, false);
		}
		Vector<String> user = m_child.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.user_name)).setText(user.elementAt(0));
		((TextView) convertView.findViewById(R.id.user_computer)).setText(user.elementAt(1));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
