/*
 * Settings screen that sends taps on its rows to other screens or closes itself. onCreate
 * registers the activity as the click listener for all five views, and onClick dispatches on the
 * view id.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import aldaza.com.util.GNUtilFunction;
import aldaza.osp.android.R;

//*********************************************************************************************************************************
//
//
//设置页面
//*********************************************************************************************************************************
public class GNSetActivity extends Activity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //系统杀掉应用时的处理
        if (null != savedInstanceState)
        {
            // When saved state exists, ReLogin is called and the early return skips
            // setContentView, so no layout or listeners are set up.
            GNUtilFunction.ReLogin(this);
            return;
        }

        //无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.setting);

        //返回
        findViewById(R.id.left_button).setOnClickListener(this);

        //预约提醒
        findViewById(R.id.order_alert).setOnClickListener(this);

        //消息提醒
        findViewById(R.id.message_alert).setOnClickListener(this);

        //关于
        findViewById(R.id.about).setOnClickListener(this);

        //退出
        findViewById(R.id.quit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (id == R.id.order_alert)
        {
            //预约提醒
            Intent intent = new Intent(this, GNAlertSetActivity.class);
            // Both alert rows open the same activity. The "Type" extra, "Order" or "Message",
            // tells it which one to edit.
            intent.putExtra("Type", "Order");
            startActivity(intent);
        }
        else if (id == R.id.message_alert)
        {
            //消息提醒
            Intent intent = new Intent(this, GNAlertSetActivity.class);
            intent.putExtra("Type", "Message");
            startActivity(intent);
        }
        else if (id == R.id.about)
        {
            //关于
            Intent intent = new Intent(this, GNAboutActivity.class);
            // About is opened with no extras.
            startActivity(intent);
        }
        else if (id == R.id.quit)
        {
            //退回并退出
            this.setResult(Activity.RESULT_OK);
            // Quit ends with RESULT_OK, while back ends without setting a result and so returns
            // RESULT_CANCELED. That lets the caller tell the two apart.
            finish();
        }
        else if (id == R.id.left_button)
        {
            //返回
            finish();
        }
    }

}
