/*
 * Checks that RemoteActivity's list shows only the logged-in user's saved remotes from
 * ReDbManager, newest first and capped at ten, using a freshly built database singleton under
 * Robolectric.
 */
package aldaza.remote;

import android.view.View;
import android.widget.TextView;

import aldaza.osp.android.R;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
    @Test
    public void listsSavedRemotesNewestFirstAtMostTen() throws Exception {
        // 单例在测试之间留着上一个测试已关闭的数据库
        ReflectionHelpers.setStaticField(ReDbManager.class, "dbManager", null);
        ReDbManager db = ReDbManager.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 12; i++) {
            // With i from 1 to 12 the ids run from 100000011 to 100000022 and the names from PC1
            // to PC12.
            db.saveRemoteUserToDb("wang", "1000000" + (10 + i), "PC" + i, "备注" + i);
            // Keeps the saves at least 2 ms apart, so the newest-first order does not depend on
            // two saves sharing a clock reading.
            Thread.sleep(2);
        }
        // This is saved last, so if another user's remote were not filtered out it would be row 0
        // instead of PC12.
        db.saveRemoteUserToDb("li", "200000000", "other", "");
        RemoteGlobal.loginUserJid = "wang";

        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.remote_recycler);
        // Measures and lays out by hand so the RecyclerView binds child views; the 4000 px height
        // leaves room for getChildAt(9) to exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        // 12个远程只列最近的10个，最新的在前
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("PC12(100000022)", ((TextView) list.getChildAt(0).findViewById(R.id.user_name_id)).getText().toString());
        assertEquals("备注12", ((TextView) list.getChildAt(0).findViewById(R.id.textremarks)).getText().toString());
        // Row 9 is the tenth newest, so PC12 down to PC3 are shown and PC1 and PC2 are dropped;
        // its id is 1000000 + (10 + 3).
        assertEquals("PC3(100000013)", ((TextView) list.getChildAt(9).findViewById(R.id.user_name_id)).getText().toString());
    }
}
