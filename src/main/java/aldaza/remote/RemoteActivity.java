/*
 * Shows the current login user's recent remote entries in a vertical list under a text field. It
 * draws behind a transparent status bar and sizes a placeholder view to the bar's height so
 * content is not hidden beneath it, then loads the entries from the shared database manager and
 * hands them to the adapter.
 */
package aldaza.remote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import aldaza.com.util.StatusBarUtil;
import aldaza.osp.android.R;

import java.util.ArrayList;

public class RemoteActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StatusBarUtil.transparencyBar(this);
        StatusBarUtil.StatusBarLightMode(this);
        setContentView(R.layout.activity_remote_recent);
        // Must run after setContentView, since the placeholder view only exists once the layout is
        // inflated.
        addFitWindowStatus(this, findViewById(R.id.remote_status_bar_view));

        EditText editText = findViewById(R.id.remote_edit);
        RecyclerView recyclerView = findViewById(R.id.remote_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        ReDbManager dbManager = ReDbManager.getInstance(this);
        ArrayList<RemoteItem> items = dbManager.getRemoteListFromDb(RemoteGlobal.loginUserJid);
        RemoteAdapter adapter = new RemoteAdapter(this, items);
        recyclerView.setAdapter(adapter);

        editText.requestFocus();
    }

    public void addFitWindowStatus(Activity activity, View barView)
    {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimension; the placeholder then
        // keeps its layout height.
        if (resourceId > 0) {
            int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            ViewGroup.LayoutParams layoutParams = barView.getLayoutParams();
            layoutParams.height = statusBarHeight;
            barView.setLayoutParams(layoutParams);
        }
    }
}
