/*
 * Lets the user type a group name and returns it to the caller as the extra "groupName" with
 * result code 20.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import aldaza.com.util.GNUtilFunction;
import aldaza.osp.android.R;

/* 新建分组 */
public class NewGroupActivity extends Activity implements View.OnClickListener{
	private Button m_btnOk = null;
	private Button m_btnCancel = null;
	private EditText m_editName =null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is not rebuilt: ReLogin is called and setup stops.
		if(savedInstanceState !=null){
			GNUtilFunction.ReLogin(this);
			return;
		}
		setContentView(R.layout.new_group);
		
		m_editName= this.findViewById(R.id.edit_new_group_name);
		m_btnOk = this.findViewById(R.id.btn_ok);
		m_btnCancel = this.findViewById(R.id.btn_cancel);
		m_btnOk.setOnClickListener(this);
		m_btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_ok:
			{
				String strName = m_editName.getText().toString();
				Intent it = new Intent();
				it.putExtra("groupName", strName);
				// The text is returned as typed, even if empty. MainUserView.onActivityResult
				// returns on code 20 without reading it.
				this.setResult(20, it);
				this.finish();
			}
			break;
		case R.id.btn_cancel:
			{
				// Finishes without setResult, so the caller gets the default canceled result.
				this.finish();
			}
			break;
		}
	}

}
