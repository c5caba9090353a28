/*
 * Lets the user filter a list of entries passed in by the caller and returns the chosen entry's
 * id. onCreate turns the "List" extra into dropdown items and puts each one in two lists.
 * mSearchList holds every item, and mSelectList holds the filtered subset the list view shows.
 * Each text change rebuilds mSelectList from mSearchList and notifies the view. A click ends the
 * activity with the item's index as the "ID" extra, or with RESULT_CANCELED.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import aldaza.com.util.GNSimpleInfo;
import aldaza.osp.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * As the list view's callback, this class receives clicks as positions into mSelectList, not into
 * mSearchList.
 */
public class GNSearchActivity extends Activity implements GNDropdownListView.GNDropdownListCallback
{

    //****************************************************************************************************
    //
    //
    //初始化
    //****************************************************************************************************
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_dialog);

        //控件
        mBack = findViewById(R.id.left_button);
        mInput = findViewById(R.id.input);
        mListView = findViewById(R.id.list);
        mListView.SetDelete(false);

        //关闭搜索窗口
        mBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back ends the activity with no data, just like an out-of-range click.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        mSearchList = new ArrayList<>();
        mSelectList = new ArrayList<>();

        //传入的列表数据
        Intent intent = this.getIntent();

        if (null != intent && intent.hasExtra("List"))
        {
            List<GNSimpleInfo> temp_list = intent.getParcelableArrayListExtra("List");

            if (null != temp_list)
            {
                GNDropdownListView.GNDropdownListInfo dropdown_info;

                for (GNSimpleInfo info : temp_list)
                {
                    // parseInt throws NumberFormatException on a non-numeric id. Ids of zero or
                    // below, such as "0" or "-1", are dropped.
                    int index = Integer.parseInt(info.mID);

                    if (index > 0)
                    {
                        dropdown_info = new GNDropdownListView.GNDropdownListInfo();
                        dropdown_info.mIndex = index;
                        dropdown_info.mMsg = info.mName;
                        mSearchList.add(dropdown_info);
                        // The same object goes into both lists, so filtering only changes which
                        // shared items are visible.
                        mSelectList.add(dropdown_info);
                    }
                }
            }
        }

        // The filter below clears and refills this same list object rather than replacing it, then
        // calls NotifyDataChanged.
        mListView.InitView(mSelectList, this);

        mInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                //搜索
                mSelectList.clear();

                for (GNDropdownListView.GNDropdownListInfo temp : mSearchList)
                {
                    // The match is a case-sensitive substring test that keeps the original order.
                    // "li" matches "Alice" but "LI" does not. Empty text matches every item and
                    // restores the full list.
                    if (temp.mMsg.contains(s))
                        mSelectList.add(temp);
                }

                mListView.NotifyDataChanged();
            }
        });
    }

    //****************************************************************************************************
    //
    //
    //删除一个项
    //****************************************************************************************************
    @Override
    public void OnItemDelete(int index)
    {
    }

    //****************************************************************************************************
    //
    //
    //点击一个项
    //****************************************************************************************************
    @Override
    public void OnItemClick(int index)
    {
        // The index is checked against the filtered list, since that is what the view displays.
        if (index >= 0 && index < mSelectList.size())
        {
            //获取
            String item_id = "" + mSelectList.get(index).mIndex;

            //返回
            Intent intent = new Intent();
            // The id goes back as a string, so mIndex 12 becomes "12".
            intent.putExtra("ID", item_id);
            setResult(Activity.RESULT_OK, intent);
        }
        else
            setResult(Activity.RESULT_CANCELED);

        // The activity ends after both a valid and an invalid click.
        finish();
    }

    private ImageButton mBack;

    //输入框
    private EditText mInput;

    //列表
    private GNDropdownListView mListView;

    //搜索列表
    private List<GNDropdownListView.GNDropdownListInfo> mSearchList;

    //搜索后列表
    private List<GNDropdownListView.GNDropdownListInfo> mSelectList;
}
