/*
 * Acts as a switcher: callers add the children, then pass one of them to show it while every other
 * child becomes GONE.
 */
package aldaza.com.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

/**
 * 同一时刻只显示一个子视图的容器
 */
public class OnlyView extends FrameLayout {

    public OnlyView(Context context) {
        super(context);
    }

    public OnlyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //显示指定的子视图，隐藏其它子视图
    public void setChildView(View child) {
        // A view that is not among the children, or null, leaves all children GONE.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.setVisibility(view == child ? VISIBLE : GONE);
        }
    }

    //同上，带淡入动画
    public void setChildViewWithAnimal(View child) {
        setChildView(child);
        // The fade runs only on the chosen child, which must not be null here.
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(200);
        child.startAnimation(fade);
    }
}
