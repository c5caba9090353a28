/*
 * Collects a user name and password, saves them to the private userInfo preferences, passes them
 * to the application's shared client, and returns to the main screen. The fields start filled with
 * the saved values.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import aldaza.osp.android.R;

import com.aldaza.lianliankan.MainActivity;

/**
 * 重新登录：保存用户名和密码，回到主界面重新初始化
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private EditText mUserName;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        mUserName = findViewById(R.id.login_user_name);
        mPassword = findViewById(R.id.login_password);
        Button login = findViewById(R.id.login_button);
        login.setOnClickListener(this);

        SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        mUserName.setText(sp.getString("userName", ""));
        mPassword.setText(sp.getString("password", ""));
    }

    @Override
    public void onClick(View v) {
        // The name is trimmed before the empty check and before saving; the password is kept
        // exactly as typed.
        String userName = mUserName.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (userName.isEmpty()) {
            Toast.makeText(this, R.string.login_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // commit writes synchronously, so the values are stored before the main screen
        // reinitialises.
        getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putString("userName", userName)
                .putString("password", password)
                .commit();
        GNApplication app = (GNApplication) getApplication();
        app.getClient().setUserName(userName);
        app.getClient().setPassword(password);

        //回到主界面，由onNewIntent重新初始化
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("Action", "Login");
        // CLEAR_TOP together with SINGLE_TOP closes the activities above an existing main screen
        // and delivers this intent to it instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
