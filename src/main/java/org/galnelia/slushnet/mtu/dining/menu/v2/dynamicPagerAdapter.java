package org.galnelia.slushnet.mtu.dining.menu.v2;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A PagerAdapter over a list of page views, one a day. Pages may be added at either end; each
 * page reports its index in the list as its position, so the ViewPager keeps showing the same
 * page when one is added in front of it.
 */
public class dynamicPagerAdapter extends PagerAdapter {

    private final ArrayList<View> views = new ArrayList<>();

    public void addView(View v) {
        views.add(v);
        notifyDataSetChanged();
    }

    public void addViewToFront(View v) {
        views.add(0, v);
        notifyDataSetChanged();
    }

    public void addViewToBack(View v) {
        addView(v);
    }

    /** Detaches the adapter while the list empties, so the pager drops every page it holds. */
    public void removeAllViews(ViewPager pager) {
        pager.setAdapter(null);
        views.clear();
        pager.setAdapter(this);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
