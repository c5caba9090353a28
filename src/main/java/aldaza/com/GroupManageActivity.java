/*
 * Edits contact groups passed in as numbered extras and returns the changes as one map from group
 * ID to either a new name or "delete". Each row carries its ID and original name as its tag.
 * Deletions of existing groups are recorded as they happen, while renames and new groups are found
 * only when Done compares each row's text with its original name. New groups come back from
 * NewGroupActivity with a name and get a time-based ID here.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import aldaza.osp.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 分组管理：列出传入的分组(name1,id1,name2,id2,...)，每行可改名、删除；新建分组由 NewGroupActivity 取名。
 * 完成时以结果码 30 返回 "list"：只含一个 HashMap，分组ID -> 新名称 或 "delete"；返回键不带结果。
 */
public class GroupManageActivity extends Activity implements View.OnClickListener {
	private LinearLayout m_listGroup = null;
	// 已删除的分组 ID -> "delete"
	private HashMap<String, String> m_mapDelete = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_manage);
		m_listGroup = findViewById(R.id.group_list);
		Bundle extras = getIntent().getExtras();
		// Reads id1/name1, id2/name2 and so on, and stops at the first missing id, so a gap ends
		// the list.
		for (int i = 1; extras != null && extras.containsKey("id" + i); i++) {
			// Existing groups start with their current name as the original name, so rows left
			// unchanged are left out of the result.
			addGroup(extras.getString("id" + i), extras.getString("name" + i), extras.getString("name" + i));
		}
		findViewById(R.id.left_button).setOnClickListener(this);
		findViewById(R.id.btn_done).setOnClickListener(this);
		findViewById(R.id.btn_new_group).setOnClickListener(this);
	}

	// 一行的 tag 为 [分组ID, 原名称]；新建的分组原名称为 null
	private void addGroup(String id, String name, String oldName) {
		View row = getLayoutInflater().inflate(R.layout.group_manage_item, m_listGroup, false);
		row.setTag(new String[] { id, oldName });
		((EditText) row.findViewById(R.id.group_name)).setText(name);
		View del = row.findViewById(R.id.group_delete);
		// The delete button carries its row so that onClick can find the row and remove it.
		del.setTag(row);
		del.setOnClickListener(this);
		m_listGroup.addView(row);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.btn_new_group:
			startActivityForResult(new Intent(this, NewGroupActivity.class), 20);
			break;
		case R.id.group_delete: {
			View row = (View) v.getTag();
			String[] group = (String[]) row.getTag();
			// 还没交回的新建分组直接去掉
			if (group[1] != null) {
				m_mapDelete.put(group[0], "delete");
			}
			m_listGroup.removeView(row);
		}
			break;
		case R.id.btn_done: {
			// Starts from the recorded deletions; deleted rows are no longer in the layout, so the
			// loop below cannot overwrite them.
			HashMap<String, String> map = new HashMap<String, String>(m_mapDelete);
			for (int i = 0; i < m_listGroup.getChildCount(); i++) {
				View row = m_listGroup.getChildAt(i);
				String[] group = (String[]) row.getTag();
				String name = ((EditText) row.findViewById(R.id.group_name)).getText().toString();
				// New rows have a null original name, so they are always included. For example,
				// row ["7", "Work"] edited to "Home" adds 7 -> Home, while leaving it as Work adds
				// nothing.
				if (!name.equals(group[1])) {
					map.put(group[0], name);
				}
			}
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			list.add(map);
			Intent it = new Intent();
			it.putExtra("list", list);
			setResult(30, it);
			finish();
		}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 新建的分组得到一个新 ID
		if (20 == resultCode) {
			// Only result code 20 adds a row, so a cancelled or other result adds nothing.
			addGroup(String.valueOf(System.currentTimeMillis()), data.getStringExtra("groupName"), null);
		}
	}
}
