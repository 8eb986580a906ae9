/*
 * Feeds a ViewPager with a caller-supplied list of fragments, titling each page from the
 * pager_titles string array at the same index, so that array needs at least as many entries as
 * there are fragments.
 */
package ru.brisavia.couirier.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.brisavia.couirier.R;

public class OrdersViewPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragmentList = new ArrayList<Fragment>();
    private Context mContext;

    public OrdersViewPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    /**
     * Replaces the list reference only; nothing here tells the pager that the content changed.
     */
    public void setFragmentList(List<Fragment>listFragment) {
        mFragmentList = listFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The array is reloaded from resources on each call; a position beyond its length throws
        // ArrayIndexOutOfBoundsException.
        String[] pageTitles =  mContext.getResources().getStringArray(R.array.pager_titles);
        return pageTitles[position];
    }

    @Override
    public Fragment getItem(int pos) {
        return mFragmentList.get(pos);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }
}
