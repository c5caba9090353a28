/*
 * Serves a caller-supplied list of views to a ViewPager: each page view is added to the container
 * when instantiated, removed when destroyed, and is its own key object.
 */
package aldaza.com.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * ViewPager的页面适配器，页面由调用者给出
 */
public class PageBaseAdapter extends PagerAdapter {
    /**
     * Held by reference; after changing the list the caller must call notifyDataSetChanged.
     */
    private List<View> mPages;

    public PageBaseAdapter(List<View> pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity test is enough because instantiateItem returns the page view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = mPages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
