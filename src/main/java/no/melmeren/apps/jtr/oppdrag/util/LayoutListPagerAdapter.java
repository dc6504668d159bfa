package no.melmeren.apps.jtr.oppdrag.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A pager with one page per layout, titled by the parallel titles array. All pages are inflated up
 * front, so their views can be looked up before the pager shows them.
 */
public class LayoutListPagerAdapter extends PagerAdapter {

    private final int[] layoutIds;
    private final String[] titles;
    private final View[] pages;

    public LayoutListPagerAdapter(ViewPager viewPager, int[] layoutIds, String[] titles) {
        this.layoutIds = layoutIds;
        this.titles = titles;
        this.pages = new View[layoutIds.length];
        LayoutInflater inflater = LayoutInflater.from(viewPager.getContext());
        for (int i = 0; i < layoutIds.length; i++) {
            pages[i] = inflater.inflate(layoutIds[i], viewPager, false);
        }
        // Keeps every page attached, so lists are not rebuilt when swiping between tabs
        viewPager.setOffscreenPageLimit(Math.max(1, layoutIds.length - 1));
    }

    /**
     * Finds a view in the page that was inflated from the given layout, or null.
     */
    public View findViewInPageById(int layoutId, int viewId) {
        for (int i = 0; i < layoutIds.length; i++) {
            if (layoutIds[i] == layoutId) {
                return pages[i].findViewById(viewId);
            }
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages[position]);
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
