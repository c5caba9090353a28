/*
 * A three-page swipeable guide. onCreate inflates three page layouts into pageItem and hands them
 * to a ViewPager. The field count tracks the current page index. The text button moves forward one
 * page per tap and closes the screen on the last page, and the close icon closes it at once.
 */
package aldaza.com;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import aldaza.com.util.PageBaseAdapter;
import aldaza.com.util.StatusBarUtil;
import aldaza.osp.android.R;

import java.util.ArrayList;
import java.util.List;

public class Gesture_Instruction extends AppCompatActivity {


    private ViewPager viewPager;
    private List<View> pageItem = new ArrayList<>();
    private  TextView textview;
    private ImageView close;
    private LayoutInflater m_inflater;
    /**
     * This is the current page index, from 0 to 2. It starts at 0, the first page.
     */
    int count;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //手势引导界面沉浸式
        StatusBarUtil.transparencyBar(this);
        m_inflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_gesture__instruction);
        viewPager = findViewById(R.id.gesture_viewpager);
        textview = findViewById(R.id.textview);
        close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gesture_Instruction.this.finish();

            }
        });
        textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On the last page a tap finishes. From page 0, two taps reach page 2 and switch
                // the label to "完成", and a third tap closes the guide.
                if (count==2){
                    Gesture_Instruction.this.finish();
                }else {
                    count++;
                    // Passing false jumps to the page without the scroll animation.
                    viewPager.setCurrentItem(count,false);
                    if (count==2){
                        textview.setText("完成");
                    }
                }
            }
        });
        // The loop index picks the layout, so page indices 0, 1 and 2 match gesture_page1, 2 and
        // 3, which are the values count compares against.
        for (int i = 0; i <3; i++) {
            if (i==0){
                pageItem.add(m_inflater.inflate(R.layout.gesture_page1, null));
            }else if (i==1){
                pageItem.add(m_inflater.inflate(R.layout.gesture_page2, null));
            }else if (i==2){
                pageItem.add(m_inflater.inflate(R.layout.gesture_page3, null));
            }

        }

        viewPager.setAdapter(new PageBaseAdapter(pageItem));
        // A page reached by swiping is the current page for the text button too.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                count = position;
                // Reaching the last page by swiping changes the label just as tapping does.
                if (count==2){
                    textview.setText("完成");
                }
            }
        });
    }
}
