/*
 * Supplies four fixed fragments to a ViewPager and tracks which one is on screen. The constructor
 * creates them once, in order for indices 0 to 3, and getItem returns those same instances.
 * setPrimaryItem records the page the pager reports as current, cast to BaseFragment, before
 * passing it to the superclass. getCurrentFragment returns that record and stays null until the
 * pager first calls setPrimaryItem.
 */
package com.evmemex.app.content.activity.bottomview.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.blog.list.BlogListContainerFragment;
import com.evmemex.app.content.activity.browserecord.BrowseRecordFragment;
import com.evmemex.app.content.activity.chat.ChatMemberListFragment;
import com.evmemex.app.content.activity.yesno.YesNoSelectFragment;

import java.util.ArrayList;

public class MainContentAdapter extends FragmentPagerAdapter
{
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private BaseFragment currentFragment;

    public MainContentAdapter(@NonNull FragmentManager fm) 
    {
        super(fm);

        fragments.clear();
        fragments.add(YesNoSelectFragment.newInstance(0));
        fragments.add(ChatMemberListFragment.newInstance(1));
        fragments.add(BrowseRecordFragment.newInstance(2));
        fragments.add(BlogListContainerFragment.newInstance(3));
    }

    @NonNull
    @Override
    public Fragment getItem(int i) 
    {
        // Returns the stored instance, so an index outside 0 to 3 throws.
        return fragments.get(i);
    }

    @Override
    public int getCount() 
    {
        return fragments.size();
    }

	@Override
	public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object)
	{
		// The pager calls this repeatedly, so the field is only reassigned when the page changes;
		// the cast requires every page to be a BaseFragment.
		if(getCurrentFragment() != object)
		{
			currentFragment = ((BaseFragment) object);
		}
		super.setPrimaryItem(container, position, object);
	}

	public BaseFragment getCurrentFragment() 
	{
		return currentFragment;
	}
}
