package aldaza.com.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

// SKELETON: replaced by the contacts work (issue 7)
public class EListAdapter extends BaseExpandableListAdapter {
    public ArrayList<Vector<String>> m_group = new ArrayList<Vector<String>>();
    public HashMap<Integer, ArrayList<Vector<String>>> m_child = new HashMap<Integer, ArrayList<Vector<String>>>();

    public EListAdapter(Context context) { }
    @Override public int getGroupCount() { return 0; }
    @Override public int getChildrenCount(int groupPosition) { return 0; }
    @Override public Object getGroup(int groupPosition) { return null; }
    @Override public Object getChild(int groupPosition, int childPosition) { return null; }
    @Override public long getGroupId(int groupPosition) { return groupPosition; }
    @Override public long getChildId(int groupPosition, int childPosition) { return childPosition; }
    @Override public boolean hasStableIds() { return false; }
    @Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) { return null; }
    @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) { return null; }
    @Override public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
}
