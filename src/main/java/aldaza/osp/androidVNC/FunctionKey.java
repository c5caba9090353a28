/*
 * A keyboard overlay for the remote-desktop screen. It sends modifier, letter, function and
 * shortcut keys to the server through the canvas's connection, and keeps local flags that mirror
 * which of Ctrl, Shift and Alt are currently held down. Clicks on the panel's buttons go to
 * onClick, which toggles the flags, sends matching key-down or key-up events, and opens or closes
 * sub-panels. After a panel is shown or hidden, its height is reported to the OclickVnc callback
 * through a message handler. setOclickVnc must be called before any click that sends keys or
 * reaches the callback, because both fields start out null.
 */
package aldaza.osp.androidVNC;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import aldaza.com.util.OclickVnc;
import aldaza.osp.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inflates its own layout into itself, so it works as a drop-in view, and it is also the click
 * listener for every button in that layout.
 */
public class FunctionKey extends RelativeLayout implements View.OnClickListener {
    private View mFunctionView;
    private View anquanjianpan, kuaijiejian, default_butt, keyliebiao, guanbi, guanbi1, customlay;
    private VncCanvas vncCanvas;
    /**
     * pressCrtl, pressShift and pressAlt follow the down or up state last sent to the server for
     * each modifier; pressFun only tracks whether the function-key grid is showing.
     */
    private boolean pressCrtl, pressAlt, pressShift, pressFun;
    private RecyclerView recyclerView, funationkey1, customKey, recyclerleft, recyclerright;
    private TextView ctrlText, shiftText, altText;
    /**
     * Shortcut entries for the shortcut panel, one single-entry map of label to key combination
     * per entry, filled once in initView.
     */
    List<Map<String, String>> list = new ArrayList<>();
    /**
     * Letter and digit labels shared with the CustomKeyAdapter instance; it is cleared before each
     * refill so repeated openings don't append duplicates.
     */
    List<String> keylist = new ArrayList<>();
    private Activity mActivity;
    private MyRecyclerViewAdapter myAdapte1r;
    private OclickVnc oclickVnc;
    private CustomKeyAdapter customKeyAdapter;
    private View alt, ctrl, shift, crtlButton, shiftButton, altButton, poi, kuaijiejian1, guanbi2, funationkey, threePoi;
    /**
     * Message codes: 1 reports the expanded keyboard's height, 2 reports zero when panels close,
     * and 3 reports the shortcut panel's height.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                oclickVnc.setHeight(customlay.getHeight());
            } else if (msg.what == 2) {
                oclickVnc.setHeight(0);
            } else if (msg.what == 3) {
                oclickVnc.setHeight(anquanjianpan.getHeight());
            }
            // Returning false leaves the message unconsumed, so the Handler's own handleMessage
            // still runs after this callback.
            return false;
        }
    });

    public FunctionKey(@NonNull Context context) {
        super(context);
        // The context must be an Activity; any other context throws ClassCastException here,
        // before the view is built.
        mActivity = (Activity) context;
        initView();
    }

    public FunctionKey(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mActivity = (Activity) context;
        initView();

    }

    public FunctionKey(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mActivity = (Activity) context;
        initView();
    }

    private void initView() {
        try {
            // Each array element is an object with exactly one label-to-combination pair, which
            // gives one map per shortcut, nine in all.
            JSONArray array = new JSONArray("[{\"复制\": \"Ctrl+C\"}, {\"粘贴\": \"Ctrl+V\"}, {\"剪切\": \"Ctrl+X\"}, {\"全选\": \"Ctrl+A\"}, {\"撤销\": \"Ctrl+Z\"}, {\"保存\": \"Ctrl+S\"}, {\"关闭窗口\": \"Alt+F4\"}, {\"任务管理器\": \"Ctrl+Shift+Esc\"}, {\"\": \"Ctrl+Alt+Del\"}]");
            for (int i = 0; i < array.length(); i++) {
                Object obj = array.get(i);
                // Re-parses the element from its string form to get a JSONObject whose keys can be
                // iterated.
                JSONObject jsonObject = new JSONObject(obj.toString());
                Iterator<String> iterator = jsonObject.keys();
                Map<String, String> map = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonObject.getString(key);
                    map.put(key, value);
                }
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Passing this as the root attaches the inflated layout to this view, so the findViewById
        // calls below search that layout.
        mFunctionView = LayoutInflater.from(mActivity).inflate(R.layout.functionkey, this);
        keyliebiao = mFunctionView.findViewById(R.id.keyliebiao);
        anquanjianpan = mFunctionView.findViewById(R.id.anquanjianpan);
        kuaijiejian = mFunctionView.findViewById(R.id.kuaijiejian);
        default_butt = mFunctionView.findViewById(R.id.default_butt);
        guanbi1 = mFunctionView.findViewById(R.id.guanbi1);
        guanbi = mFunctionView.findViewById(R.id.guanbi);
        customKey = mFunctionView.findViewById(R.id.customKey);
        crtlButton = mFunctionView.findViewById(R.id.crtlButton);
        shiftButton = mFunctionView.findViewById(R.id.shiftButton);
        altButton = mFunctionView.findViewById(R.id.altButton);
        customlay = mFunctionView.findViewById(R.id.customlay);
        ctrlText = mFunctionView.findViewById(R.id.ctrltext);
        shiftText = mFunctionView.findViewById(R.id.shifttext);
        altText = mFunctionView.findViewById(R.id.alttext);
        kuaijiejian1 = mFunctionView.findViewById(R.id.kuaijiejian1);
        ctrl = mFunctionView.findViewById(R.id.ctrl);
        shift = mFunctionView.findViewById(R.id.shift);
        alt = mFunctionView.findViewById(R.id.alt);
        poi = mFunctionView.findViewById(R.id.poi);
        guanbi2 = mFunctionView.findViewById(R.id.guanbi2);
        recyclerleft = mFunctionView.findViewById(R.id.recyclerleft);
        recyclerright = mFunctionView.findViewById(R.id.recyclerright);
        funationkey = mFunctionView.findViewById(R.id.funationkey);
        funationkey1 = mFunctionView.findViewById(R.id.funationkey1);
        threePoi = mFunctionView.findViewById(R.id.threePoi);
        threePoi.setOnClickListener(this);
        kuaijiejian1.setOnClickListener(this);
        ctrl.setOnClickListener(this);
        shift.setOnClickListener(this);
        alt.setOnClickListener(this);
        poi.setOnClickListener(this);
        guanbi2.setOnClickListener(this);
        shiftButton.setOnClickListener(this);
        altButton.setOnClickListener(this);
        crtlButton.setOnClickListener(this);
        guanbi.setOnClickListener(this);
        guanbi1.setOnClickListener(this);
        default_butt.setOnClickListener(this);
        kuaijiejian.setOnClickListener(this);
    }

    /**
     * Shows the key list with its bottom margin set to space pixels, or hides it.
     */
    public int setkey(boolean show, int space) {
        if (show) {
            keyliebiao.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams keyliebiaolay = (RelativeLayout.LayoutParams) keyliebiao.getLayoutParams();
            keyliebiaolay.bottomMargin = space;
            keyliebiao.setLayoutParams(keyliebiaolay);
        } else {
            keyliebiao.setVisibility(View.GONE);
        }
        // The height returned is the last measured one, so it does not yet reflect this visibility
        // change until the next layout pass has run.
        return keyliebiao.getHeight();
    }

    @Override
    public void onClick(View v) {
        // Two sets of modifier buttons exist: crtlButton, shiftButton and altButton act from the
        // collapsed state and open the letter keyboard, while ctrl, shift and alt act inside the
        // opened panel.
        if (v.getId() == R.id.kuaijiejian) {
            oclickVnc.offKey(true);
            openKuajie();
        } else if (v.getId() == R.id.default_butt) {
	    setVisit();
            oclickVnc.offKey(false);
        } else if (v.getId() == R.id.guanbi1) {
            anquanjianpan.setVisibility(View.GONE);
            handler.sendEmptyMessage(2);
        } else if (v.getId() == R.id.guanbi) {
            oclickVnc.offKey(true);
        } else if (v.getId() == R.id.crtlButton) {
//从初始状态点击ctrl键盘
            pressCrtl = !pressCrtl;
            // Shows the panel before sending, so the new pressed state is painted on the in-panel
            // Ctrl button; the same order holds for Shift and Alt below.
            openCustomKey();
            // X11 keysym Control_L
            sendKey(65507, pressCrtl);
        } else if (v.getId() == R.id.shiftButton) {
//从初始状态点击shift键盘
            pressShift = !pressShift;
            openCustomKey();
            // X11 keysym Shift_L
            sendKey(65505, pressShift);
        } else if (v.getId() == R.id.altButton) {
//从初始状态点击alt键盘
            pressAlt = !pressAlt;
            openCustomKey();
            // X11 keysym Alt_L
            sendKey(65513, pressAlt);
        } else if (v.getId() == R.id.threePoi) {
//从初始状态点击三个点键盘
            pressFun = !pressFun;
            // pressFun was flipped first, so openFunction paints the Fn button as selected when
            // opened from the collapsed state.
            openFunction();
        } else if (v.getId() == R.id.kuaijiejian1) {
//从初始状态点击快捷键盘
            closCustom();
            // Releases every modifier and closes the letter panel before the shortcut panel opens.
            openKuajie();
        } else if (v.getId() == R.id.ctrl) {
//展开ctrl键盘
            pressCrtl = !pressCrtl;
            // Example: with Ctrl held, a tap flips pressCrtl to false and sends key-up; if Shift,
            // Alt and Fn are also off, the whole panel then closes and sends key-up for all three
            // modifiers again.
            sendKey(65507, pressCrtl);
            setback(ctrl, pressCrtl, ctrlText);
            setddd(pressCrtl);
            // The panel stays open while any modifier is held or the function grid is showing; it
            // collapses once all four flags are false.
            if (!pressCrtl && !pressShift && !pressAlt && !pressFun) {
                closCustom();
                oclickVnc.offKey(false);
            }
        } else if (v.getId() == R.id.shift) {
//展开shift键盘
            pressShift = !pressShift;
            // customKeyAdapter exists only after openFunction or openCustomKey has run, and the
            // shift button is reached only inside the panel those methods show.
            customKeyAdapter.setBool(pressShift);
            sendKey(65505, pressShift);
            setback(shift, pressShift, shiftText);
            setddd(pressShift);
            if (!pressCrtl && !pressShift && !pressAlt && !pressFun) {
                closCustom();
                oclickVnc.offKey(false);
            }
        } else if (v.getId() == R.id.alt) {
//展开alt键盘
            pressAlt = !pressAlt;
            sendKey(65513, pressAlt);
            setback(alt, pressAlt, altText);
            setddd(pressAlt);
            if (!pressCrtl && !pressShift && !pressAlt && !pressFun) {
                closCustom();
                oclickVnc.offKey(false);

            }
        } else if (v.getId() == R.id.poi) {
//展开Fn键盘
            System.out.println("状态=" + pressFun);
            pressFun = !pressFun;
            // With a null TextView, only the Fn button's background changes.
            setback(poi, pressFun, null);
            if (pressFun) {
                expandFunction();
            } else {
                // Turning Fn off switches the panel back to the letter keys.
                setddd(true);
            }
            if (!pressCrtl && !pressShift && !pressAlt && !pressFun) {
                closCustom();
                oclickVnc.offKey(false);
            }
        } else if (v.getId() == R.id.guanbi2) {
//关闭展开的键盘
            closCustom();
        }
    }

    /**
     * Any modifier press while the function grid is showing swaps back to the letter keys and
     * clears the Fn flag; a false argument changes nothing.
     */
    private void setddd(boolean b) {
//设置快捷键的展开效果
        if (b) {
            customKey.setVisibility(View.VISIBLE);
            funationkey.setVisibility(View.GONE);
            funationkey1.setVisibility(View.GONE);
            pressFun = false;
            setback(poi, pressFun, null);
        }
    }

    /**
     * Landscape uses one grid in funationkey1, nine columns wide, with 27 labels, which gives
     * three rows. Portrait keeps funationkey visible and fills two three-column grids, with 12
     * labels (four rows) and 15 labels (five rows).
     */
    public void expandFunction() {
        customKey.setVisibility(View.GONE);
        funationkey.setVisibility(View.VISIBLE);
        String s = getOrientation(mActivity);
        if (s.equals("landscape")) {
            // funationkey is shown and then hidden again here, so in landscape only funationkey1
            // ends up visible.
            funationkey.setVisibility(View.GONE);
            funationkey1.setVisibility(View.VISIBLE);
            List<String> list1 = new ArrayList<>();
            try {
                JSONArray array1 = new JSONArray("[ \"F1\", \"F2\", \"F3\", \"F4\",\"PrtSc\",\"ScrLk\",\"Del\",\"End\",\"PgDn\", \"F5\", \"F6\", \"F7\", \"F8\", \"Ins\",\"Home\",\"Esc\",\"上\",\"Tab\", \"F9\", \"F10\", \"F11\", \"F12\",\"Pause\",\"PgUp\",\"左\",\"下\",\"右\"]");
                for (int j = 0; j < array1.length(); j++) {
                    String jsonObject = array1.getString(j);
                    list1.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FunctionKeyAdapter adapter1 = new FunctionKeyAdapter(list1, mActivity.getLayoutInflater(), 3, vncCanvas);
            // Nine columns over 27 keys gives three full rows.
            GridLayoutManager manager1 = new GridLayoutManager(mActivity, 9);
            funationkey1.setLayoutManager(manager1);
            funationkey1.setAdapter(adapter1);
        } else {
            List<String> list1 = new ArrayList<>();
            try {
                JSONArray array1 = new JSONArray("[\"F1\", \"F2\", \"F3\", \"F4\", \"F5\", \"F6\", \"F7\", \"F8\", \"F9\", \"F10\", \"F11\", \"F12\"]");
                for (int j = 0; j < array1.length(); j++) {
                    String jsonObject = array1.getString(j);
                    list1.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FunctionKeyAdapter adapter1 = new FunctionKeyAdapter(list1, mActivity.getLayoutInflater(), 1, vncCanvas);
            // Three columns over F1 to F12 gives four rows.
            GridLayoutManager manager1 = new GridLayoutManager(mActivity, 3);
            recyclerleft.setLayoutManager(manager1);
            recyclerleft.setAdapter(adapter1);
            List<String> list2 = new ArrayList<>();
            try {
                JSONArray array1 = new JSONArray("[\"PrtSc\", \"ScrLk\", \"Pause\", \"Ins\", \"Home\", \"PgUp\", \"Del\", \"End\", \"PgDn\", \"Esc\", \"上\", \"Tab\", \"左\", \"下\", \"右\"]");
                for (int j = 0; j < array1.length(); j++) {
                    String jsonObject = array1.getString(j);
                    list2.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FunctionKeyAdapter adapter2 = new FunctionKeyAdapter(list2, mActivity.getLayoutInflater(), 2, vncCanvas);
            // Three columns over 15 navigation keys gives five rows.
            GridLayoutManager manager2 = new GridLayoutManager(mActivity, 3);
            recyclerright.setLayoutManager(manager2);
            recyclerright.setAdapter(adapter2);
        }
    }

    /**
     * Requires setOclickVnc to have supplied the canvas; the second argument to writeKeyEvent is
     * passed as zero, so no extra modifier state goes with the key. An IOException is only logged,
     * and the local flags stay changed even if the event was not sent.
     */
    public void sendKey(int Keycode, boolean down) {
//向展示界面传输键盘数据
        try {
            //向展示界面发送某个键的键盘编码和按住状态
            vncCanvas.rfb.writeKeyEvent(Keycode, 0, down);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the panel with the function grid showing and also rebuilds the letter keyboard, so a
     * later Fn-off can switch back to letters without reloading.
     */
    public void openFunction() {
        oclickVnc.offKey(true);
        customlay.setVisibility(View.VISIBLE);
        setback(ctrl, pressCrtl, ctrlText);
        setback(shift, pressShift, shiftText);
        setback(alt, pressAlt, altText);
        setback(poi, pressFun, null);
        funationkey.setVisibility(View.VISIBLE);
        String s = getOrientation(mActivity);
        if (s.equals("landscape")) {
            funationkey.setVisibility(View.GONE);
            funationkey1.setVisibility(View.VISIBLE);
            List<String> list1 = new ArrayList<>();
            try {
                JSONArray array1 = new JSONArray("[ \"F1\", \"F2\", \"F3\", \"F4\",\"PrtSc\",\"ScrLk\",\"Del\",\"End\",\"PgDn\", \"F5\", \"F6\", \"F7\", \"F8\", \"Ins\",\"Home\",\"Esc\",\"上\",\"Tab\", \"F9\", \"F10\", \"F11\", \"F12\",\"Pause\",\"PgUp\",\"左\",\"下\",\"右\"]");
                for (int j = 0; j < array1.length(); j++) {
                    String jsonObject = array1.getString(j);
                    list1.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FunctionKeyAdapter adapter1 = new FunctionKeyAdapter(list1, mActivity.getLayoutInflater(), 3, vncCanvas);
            GridLayoutManager manager1 = new GridLayoutManager(mActivity, 9);
            funationkey1.setLayoutManager(manager1);
            funationkey1.setAdapter(adapter1);
        } else {
            List<String> list1 = new ArrayList<>();
            try {
                JSONArray array1 = new JSONArray("[\"F1\", \"F2\", \"F3\", \"F4\", \"F5\", \"F6\", \"F7\", \"F8\", \"F9\", \"F10\", \"F11\", \"F12\"]");
                for (int j = 0; j < array1.length(); j++) {
                    String jsonObject = array1.getString(j);
                    list1.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FunctionKeyAdapter adapter1 = new FunctionKeyAdapter(list1, mActivity.getLayoutInflater(), 1, vncCanvas);
            GridLayoutManager manager1 = new GridLayoutManager(mActivity, 3);
            recyclerleft.setLayoutManager(manager1);
            recyclerleft.setAdapter(adapter1);
            List<String> list2 = new ArrayList<>();
            try {
                JSONArray array1 = new JSONArray("[\"PrtSc\", \"ScrLk\", \"Pause\", \"Ins\", \"Home\", \"PgUp\", \"Del\", \"End\", \"PgDn\", \"Esc\", \"上\", \"Tab\", \"左\", \"下\", \"右\"]");
                for (int j = 0; j < array1.length(); j++) {
                    String jsonObject = array1.getString(j);
                    list2.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FunctionKeyAdapter adapter2 = new FunctionKeyAdapter(list2, mActivity.getLayoutInflater(), 2, vncCanvas);
            GridLayoutManager manager2 = new GridLayoutManager(mActivity, 3);
            recyclerright.setLayoutManager(manager2);
            recyclerright.setAdapter(adapter2);
        }
        try {
            // Clearing first keeps the list at 38 entries however many times the panel is opened.
            keylist.clear();
            JSONArray array2 = new JSONArray("[\"Q\", \"W\", \"E\", \"R\", \"T\", \"Y\", \"U\", \"I\", \"O\", \"P\", \"A\",\"S\",\"D\", \"F\", \"G\", \"H\", \"J\", \"K\", \"L\",\"空格\", \"Z\", \"X\", \"C\", \"V\", \"B\", \"N\", \"M\", \"Del\", \"1\", \"2\", \"3\", \"4\", \"5\", \"6\", \"7\", \"8\", \"9\", \"0\"]");
            for (int i = 0; i < array2.length(); i++) {
                String jsonObject = array2.getString(i);
                keylist.add(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter receives the orientation and the current Shift state, so it starts out
        // matching a Shift that is already held.
        customKeyAdapter = new CustomKeyAdapter(keylist, mActivity.getLayoutInflater(), mActivity, s, vncCanvas, pressShift);
        // Keys wrap across centered rows, and vertical scrolling is turned off, so the key grid
        // does not scroll.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(mActivity, FlexDirection.ROW, FlexWrap.WRAP) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        customKey.setLayoutManager(flexboxLayoutManager);
        customKey.setAdapter(customKeyAdapter);
        // The 200 ms delay lets the newly visible panel be laid out before its height is read and
        // reported.
        handler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * Clicks from the collapsed modifier buttons come here; it rebuilds the letter keyboard
     * adapter each time and reports the panel height after a delay.
     */
    public void openCustomKey() {
//展开字母数字键盘
        oclickVnc.offKey(true);
        customlay.setVisibility(View.VISIBLE);
        setback(ctrl, pressCrtl, ctrlText);
        setback(shift, pressShift, shiftText);
        setback(alt, pressAlt, altText);
        setback(poi, pressFun, null);
        customKey.setVisibility(View.VISIBLE);
        try {
            keylist.clear();
            JSONArray array2 = new JSONArray("[\"Q\", \"W\", \"E\", \"R\", \"T\", \"Y\", \"U\", \"I\", \"O\", \"P\", \"A\",\"S\",\"D\", \"F\", \"G\", \"H\", \"J\", \"K\", \"L\",\"空格\", \"Z\", \"X\", \"C\", \"V\", \"B\", \"N\", \"M\", \"Del\", \"1\", \"2\", \"3\", \"4\", \"5\", \"6\", \"7\", \"8\", \"9\", \"0\"]");
            for (int i = 0; i < array2.length(); i++) {
                String jsonObject = array2.getString(i);
                keylist.add(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = getOrientation(mActivity);
        // A new adapter replaces the old one, so later setBool calls go to the adapter that is
        // showing now.
        customKeyAdapter = new CustomKeyAdapter(keylist, mActivity.getLayoutInflater(), mActivity, s, vncCanvas, pressShift);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(mActivity, FlexDirection.ROW, FlexWrap.WRAP) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        customKey.setLayoutManager(flexboxLayoutManager);
        customKey.setAdapter(customKeyAdapter);
        handler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * Selected and unselected drawables mark whether the modifier or Fn is active.
     */
    private void setback(View view, boolean key, TextView textView) {
//设置CTRL、SHIFT、ALT、Fn的点击效果
        if (key) {
            view.setBackgroundResource(R.drawable.selectedbuttonback);
        } else {
            view.setBackgroundResource(R.drawable.buttonback);
        }
    }

    /**
     * Nine columns in landscape put all nine shortcuts in one row; three columns in portrait give
     * three rows.
     */
    public void openKuajie() {
//展开快捷键
        anquanjianpan.setVisibility(View.VISIBLE);
        String s = getOrientation(mActivity);
        // The RecyclerView and adapter are looked up and rebuilt on every opening rather than
        // cached.
        recyclerView = mFunctionView.findViewById(R.id.recycler);
        myAdapte1r = new MyRecyclerViewAdapter(list, mActivity.getLayoutInflater(), vncCanvas);
        int i;
        if (s.equals("landscape")) {
            i = 9;
        } else {
            i = 3;
        }
        GridLayoutManager manager = new GridLayoutManager(mActivity, i);
        // A cache of 50 views is larger than the nine shortcuts, so the bound item views are kept
        // instead of being rebound when they scroll off screen.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(myAdapte1r);
        // Reports the shortcut panel's height once it has had 200 ms to lay out.
        handler.sendEmptyMessageDelayed(3, 200);
    }

    /**
     * Sends key-up for all three modifiers whether or not they were held, so the server never
     * keeps a modifier stuck after the panel closes. The shortcut panel and the OclickVnc key
     * state are left as they are.
     */
    public void closCustom() {
//关闭快捷键的展开
        pressCrtl = false;
        pressShift = false;
        pressAlt = false;
        pressFun =false;
        sendKey(65507, pressCrtl);
        sendKey(65505, pressShift);
        sendKey(65513, pressAlt);
        customlay.setVisibility(View.GONE);
        customKey.setVisibility(View.GONE);
        funationkey.setVisibility(View.GONE);
        funationkey1.setVisibility(View.GONE);
        handler.sendEmptyMessage(2);

    }

    /**
     * Any orientation other than ORIENTATION_PORTRAIT, including undefined, is reported as
     * "landscape", so callers choose between only two layouts. The value is read from the
     * activity, not from the argument.
     */
    public String getOrientation(Context context) {
//获取手机横竖状态
        Configuration configuration = mActivity.getResources()
                .getConfiguration();
        int ort = configuration.orientation;
        String orientation;
        if (ort == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "portrait";
        } else {
            orientation = "landscape";
        }
        return orientation;
    }

    /**
     * Must be called before any key is sent or any panel opens, because sendKey, onClick and the
     * height handler all use these two references.
     */
    public void setOclickVnc(OclickVnc oclickVnc, VncCanvas vncCanvas) {
//VncCanvas是展示画面
        this.oclickVnc = oclickVnc;
        this.vncCanvas = vncCanvas;
    }

    /**
     * Like closCustom, it releases all modifiers and reports zero height, but it also hides the
     * shortcut panel, so every panel ends up closed.
     */
    public void setVisit() {
//关闭所有按钮的展开
        pressCrtl = false;
        pressShift = false;
        pressAlt = false;
        pressFun = false;
        sendKey(65507, pressCrtl);
        sendKey(65505, pressShift);
        sendKey(65513, pressAlt);
        anquanjianpan.setVisibility(View.GONE);
        customlay.setVisibility(View.GONE);
        customKey.setVisibility(View.GONE);
        funationkey.setVisibility(View.GONE);
        funationkey1.setVisibility(View.GONE);
        handler.sendEmptyMessage(2);
    }


}
