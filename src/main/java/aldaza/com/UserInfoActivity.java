/*
 * Displays one user's details, read from string extras, with a left button that closes the screen.
 */
package aldaza.com;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import aldaza.com.util.GNUtilFunction;
import aldaza.osp.android.R;

public class UserInfoActivity extends Activity implements View.OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance skips the layout and calls ReLogin instead.
		if(savedInstanceState !=null){
			GNUtilFunction.ReLogin(this);
			return;
		}
		setContentView(R.layout.user_info);
		
		//初始化用户详细信息
		initView();
		
		findViewById(R.id.left_button).setOnClickListener(this);
		findViewById(R.id.btn_remote).setOnClickListener(this);
	}
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.left_button:
			finish();
			break;
		case R.id.btn_remote:
		default:break;
		}
	}
	
	protected	void initView(){
    	// Reads the nine keys MainUserView puts. The tap path in MainUserView sends the four
    	// service values as empty strings, and the context-menu path sends the values from the
    	// user row.
    	Bundle extras=getIntent().getExtras();
    	String userID=(String)extras.get("ID");
    	String userName=(String)extras.get("computer");
    	String contacter=(String)extras.get("contacter");
    	String contacts=(String)extras.get("phone");
    	String company=(String)extras.get("company");
    	String start_service=(String)extras.get("service_start");
    	String end_service=(String)extras.get("service_end");
    	String service_fee=(String)extras.get("service_fee");
    	String service_number=(String)extras.get("service_times");
    	
        ((TextView)findViewById(R.id.user_id)).setText(userID);
        ((TextView)findViewById(R.id.host_note)).setText(userName);
    	((TextView)findViewById(R.id.contacter)).setText(contacter);
    	((TextView)findViewById(R.id.contact_way)).setText(contacts);
    	// company must be non-null; an empty value shows the empty_company string instead.
    	if(company.isEmpty())
        	((TextView)findViewById(R.id.company_name)).setText(this.getString(R.string.empty_company));
    	else
    		((TextView)findViewById(R.id.company_name)).setText(company);
    	((TextView)findViewById(R.id.start_service)).setText(start_service);
    	((TextView)findViewById(R.id.end_service)).setText(end_service);
    	((TextView)findViewById(R.id.service_fee)).setText(service_fee);
    	((TextView)findViewById(R.id.service_number)).setText(service_number);
	}
}
