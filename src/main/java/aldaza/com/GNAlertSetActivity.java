/*
 * Shows and stores on/off alert settings for one alert type named by the "Type" extra: "Order", or
 * any other value for messages. Each of four checkboxes carries in its tag a preference key built
 * from the type plus a suffix. A single listener saves the new state under that key through
 * GNConfigHelper, and for the notify switch it also enables or disables the detail switch.
 */
package aldaza.com;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import aldaza.com.util.GNConfigHelper;
import aldaza.com.util.GNUtilFunction;
import aldaza.osp.android.R;

public class GNAlertSetActivity extends Activity implements CheckBox.OnCheckedChangeListener{
    private String mAlertType;
    private GNConfigHelper mConfig;
    private CheckBox mDetail;
    private CheckBox mNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity goes to ReLogin and returns without building the screen.
        if (savedInstanceState != null) {
            GNUtilFunction.ReLogin(this);
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_set);

        // The extra must be non-null because initView calls equalsIgnoreCase on it; keys take
        // forms such as "Order_Detail" or "Order_Sound".
        mAlertType = getIntent().getStringExtra("Type");
        mConfig = GNConfigHelper.getInstance(this);

        initView();
    }

    private void initView() {
        ImageButton goBack = findViewById(R.id.left_button);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = findViewById(R.id.titleText);
        ImageView notify_icon = findViewById(R.id.alert_notify_icon);
        // Title and icon compare case-insensitively, but keys use the value as given, so "order"
        // and "Order" store under different keys.
        if (mAlertType.equalsIgnoreCase("Order")){
            title.setText(R.string.order_alert);
            notify_icon.setImageResource(R.drawable.order_warn);
        } else {
            title.setText(R.string.message_alert);
            notify_icon.setImageResource(R.drawable.message_warn);
        }

        mDetail = findViewById(R.id.alert_detail_switch);
        String tag = mAlertType+"_Detail";
        mDetail.setTag(tag);
        // Every switch defaults to on when nothing is stored yet.
        mDetail.setChecked(GNConfigHelper.loadBool(this, tag, true));
        mDetail.setOnCheckedChangeListener(this);

        mNotify = findViewById(R.id.alert_notify_switch);
        String tag_notify = mAlertType+"_Notify";
        mNotify.setTag(tag_notify);
        // Unlike the other switches, this listener is attached before setChecked, so loading a
        // changed value saves it back; the explicit call below sets the detail switch's enabled
        // state even when setChecked changed nothing.
        mNotify.setOnCheckedChangeListener(this);
        mNotify.setChecked(GNConfigHelper.loadBool(this, tag_notify, true));
        onCheckedChanged(mNotify, mNotify.isChecked());

        CheckBox mSound = findViewById(R.id.alert_sound_switch);
        String tag1 = mAlertType+"_Sound";
        mSound.setTag(tag1);
        mSound.setChecked(GNConfigHelper.loadBool(this, tag1, true));
        mSound.setOnCheckedChangeListener(this);

        CheckBox vibrate = findViewById(R.id.alert_vibrate_switch);
        String tag2 = mAlertType+"_Vibrate";
        vibrate.setTag(tag2);
        vibrate.setChecked(GNConfigHelper.loadBool(this, tag2, true));
        vibrate.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag set in initView is the preference key, which lets all four switches share this
        // handler.
        String tag = (String)buttonView.getTag();
        mConfig.saveBool(tag, isChecked);
        if (R.id.alert_notify_switch == buttonView.getId()){
            mDetail.setEnabled(isChecked);
        }
    }
}
