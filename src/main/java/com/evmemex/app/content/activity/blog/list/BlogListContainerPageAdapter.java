package com.evmemex.app.content.activity.blog.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.blog.list.alllist.BlogListAllFragment;
import com.evmemex.app.content.activity.blog.list.mylist.BlogListMyFragment;
import com.evmemex.app.content.activity.blog.list.notificationlist.BlogNotificationListFragment;

import java.util.ArrayList;

/**
 * Pages over a list owned by the caller, so list index equals tab position; each page's title and
 * badge come from the fragment's type.
 */
public class BlogListContainerPageAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private BlogListAllFragment blogListAllFragment;
    private BlogListMyFragment blogListMyFragment;
    private BlogNotificationListFragment blogNotificationListFragment;

    private ArrayList<Fragment> fragments;

    public BlogListContainerPageAdapter(FragmentManager fragmentManager, Context context, ArrayList<Fragment> fragments) {
        super(fragmentManager);
        this.context = context;
        this.fragments = fragments;
    }

    /**
     * Returns null past the end instead of throwing.
     */
    @Override
    public Fragment getItem(int position) {
        if (position < fragments.size()) {
            return fragments.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = getItem(position);
        if (fragment instanceof BlogListAllFragment) {
            return context.getResources().getString(R.string.blog_list_all_title);
        } else if (fragment instanceof BlogListMyFragment) {
            return context.getResources().getString(R.string.blog_list_my_title);
        } else if (fragment instanceof BlogNotificationListFragment) {
            return context.getResources().getString(R.string.blog_list_notification_title);
        } else {
            // A fragment of any other type gets an empty title.
            return "";
        }
    }

    /**
     * The view is inflated with no parent, since the tab attaches it later; only the notification
     * tab can show the badge.
     */
    public View getCustomTabView(int pos, boolean isShowBadge) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        TextView tvTabBadge = view.findViewById(R.id.tvTabBadge);
        TextView tvTab = view.findViewById(R.id.tvTabText);
        if (getItem(pos) instanceof BlogNotificationListFragment && isShowBadge) {
            tvTabBadge.setVisibility(View.VISIBLE);
        } else {
            tvTabBadge.setVisibility(View.GONE);
        }
        tvTab.setText(getPageTitle(pos));
        return view;
    }
}
