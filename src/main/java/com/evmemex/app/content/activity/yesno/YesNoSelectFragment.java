/*
 * Hosts a two-page, non-swipeable pager: page 0 is the YesNoFragment list and page 1 is the
 * matched-chat list. Two header buttons sit above it. The matched button opens
 * ChatMatchedMemberListActivity when the shared YesNoHelper reports the right, and otherwise runs
 * a check or dialog flow. The search button opens YesNoSearchActivity for a result and refreshes
 * the yes/no list on OK. Show, hide and refresh calls are forwarded to the page fragments.
 * onResume reads the static MainContentActivity.yesno_fragment_pos to switch back to page 0.
 */
package com.evmemex.app.content.activity.yesno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.base.NonSwipeableViewPager;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.chat.ChatMatchedMemberListActivity;
import com.evmemex.app.content.activity.chat.ChatMatchedMemberListFragment;
import com.evmemex.app.content.activity.yesno.search.YesNoSearchActivity;
import com.evmemex.app.content.helper.ActivityResultHelper;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.request.YesNoHelper;

import java.util.ArrayList;

public class YesNoSelectFragment extends BaseFragment {

    /**
     * This request code is matched in onActivityResult to recognise the search screen's result.
     */
    private final static int RequestCode_YesNoSearch = 1;
    private View view;
    public YesNoFragment yesNoFragment;
    private ChatMatchedMemberListFragment chatMatchedFragment;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    private NonSwipeableViewPager mViewPager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the index in the arguments under "index".
     */
    public static YesNoSelectFragment newInstance(int index) {
        YesNoSelectFragment f = new YesNoSelectFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_yesno_list, container, false);
        initList(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from search refreshes the yes/no page; yesNoFragment is set once the
        // pager adapter has been built in onCreateView.
        if(requestCode == YesNoSelectFragment.RequestCode_YesNoSearch){
            if(resultCode == Activity.RESULT_OK){
                yesNoFragment.refresh();
            }
        }
    }


    private void initList(View view) {
        mViewPager = view.findViewById(R.id.pager);

        // The pager uses the child fragment manager. The page fragments are created in the adapter
        // constructor and kept as fields, which are updated to the instances the pager actually uses.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        // With two pages, a limit of 1 keeps the page next to the current one alive, so both
        // fragments are created and their fields updated.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(adapter);

        // Passing false shows page 0 at once, with no scroll animation.
        mViewPager.setCurrentItem(0, false);


        // matched list button
        view.findViewById(R.id.tvFunctionDesc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final YesNoHelper sharedHelper = YesNoHelper.getSharedHelper(getContext());
                // Opens the matched list directly only if no check is in progress and the right
                // has been granted.
                if (!sharedHelper.isMatchRightRequesting && sharedHelper.isMatchRightHasRight) {
                    Intent i = new Intent(v.getContext(), ChatMatchedMemberListActivity.class);
                    v.getContext().startActivity(i);
                } else {
                    // The button view is not used, so this may be called with null. It tags the
                    // dialog data with source "YesNoMatch" and shows it with dialogCallBack.
                    final View.OnClickListener listener = button -> {
                        if (sharedHelper.dialogDataMatchRight != null) {
                            sharedHelper.dialogDataMatchRight.source = "YesNoMatch";
                        }
                        DialogHelper.SharedHelper().showDialog(sharedHelper.dialogDataMatchRight, dialogCallBack);
                    };
                    // With no dialog data a check is started; with a non-empty message an alert
                    // comes first and its Confirm runs the listener; otherwise the dialog is shown
                    // at once.
                    if (sharedHelper.dialogDataMatchRight == null) {
                        sharedHelper.checkMatchRight();
                    } else if (sharedHelper.dialogDataMatchRight.message != null && !sharedHelper.dialogDataMatchRight.message.isEmpty()) {
                        SingolAlertView popup = new SingolAlertView(YesNoSelectFragment.this.getActivity());
                        popup.setTitle(YesNoSelectFragment.this.getResources().getString(R.string.Activity_Msg_Alert_Title));
                        popup.addMessage(sharedHelper.dialogDataMatchRight.message);
                        popup.addButton(R.string.Confirm, listener);
                        popup.setCancelable(false);
                        popup.show(YesNoSelectFragment.this.getActivity());
                    } else {
                        listener.onClick(null);
                    }
                }
            }
        });

        // search button
        view.findViewById(R.id.ivSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), YesNoSearchActivity.class);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(i, RequestCode_YesNoSearch);
            }
        });



    }


    private class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * The index into this list is the page position: 0 is yes/no, 1 is matched.
         */
        private final ArrayList<Fragment> fragments = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments.clear();
            // Building the adapter assigns the outer page fields, so they are non-null right after
            // initList.
            yesNoFragment = YesNoFragment.newInstance(0);
            fragments.add(yesNoFragment);

            chatMatchedFragment = ChatMatchedMemberListFragment.newInstance(1);
            fragments.add(chatMatchedFragment);

        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class reuses a fragment already held by the FragmentManager, for example
            // after recreation. Storing what it returns points the list and fields at the live
            // instance instead of the one made in the constructor.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, f);
            // Any position other than 0 is treated as the matched page; getCount is 2.
            if (position == 0) {
                yesNoFragment = (YesNoFragment) f;
            } else {
                chatMatchedFragment = (ChatMatchedMemberListFragment) f;
            }
            return f;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    private void changeList(int pos) {

        // Asking for 1 or -1 while on page 0 does nothing. Asking for 0 or -1 while on page 1
        // resets the static position, restores the matched icon, moves to page 0 and swaps
        // visibility. For example, -1 on page 1 switches back; 1 on page 1 matches neither branch.
        if ((pos == 1 && mViewPager.getCurrentItem() == 0) || (pos == -1 && mViewPager.getCurrentItem() == 0)) {
            //nothing

        } else if ((pos == 0 && mViewPager.getCurrentItem() == 1) || (pos == -1 && mViewPager.getCurrentItem() == 1)) {
            MainContentActivity.yesno_fragment_pos = 0;

            ImageView imageView = view.findViewById(R.id.ivFunctionType);
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.matched));

            mViewPager.setCurrentItem(0);

            chatMatchedFragment.willBeHidden();
            yesNoFragment.willBeDisplayed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the page requested through the static position, which is set outside this
        // class.
        changeList(MainContentActivity.yesno_fragment_pos);
    }

    @Override
    public void willBeDisplayed() {
        super.willBeDisplayed();
        // mViewPager is null until onCreateView, so calls made before that only reach the base
        // class.
        if (mViewPager != null) {
            if (mViewPager.getCurrentItem() == 1) {
                chatMatchedFragment.willBeDisplayed();
            } else {
                yesNoFragment.willBeDisplayed();
            }
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        if (mViewPager != null) {
            // Both pages are hidden, whichever one is current.
            yesNoFragment.willBeHidden();
            chatMatchedFragment.willBeHidden();
        }
    }

    @Override
    public void refresh() {
        // Reads mViewPager without a null check, so this needs the view to have been created.
        if (mViewPager.getCurrentItem() == 1) {
            chatMatchedFragment.refresh();
        } else {
            yesNoFragment.refresh();
        }
    }

    public void registerGCMListener() {
        // Forwarded to the matched page only; chatMatchedFragment is set once the pager adapter
        // exists.
        chatMatchedFragment.registerGCMListener();
    }

    public void removeGCMListener() {
        chatMatchedFragment.removeGCMListener();
    }

    /**
     * Once the dialog returns, whatever the codes, the shared dialog data's isPopupShow flag is
     * cleared.
     */
    ActivityResultHelper.Callback dialogCallBack = new ActivityResultHelper.Callback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            YesNoHelper sharedHelper = YesNoHelper.getSharedHelper(getContext());
            if (sharedHelper.dialogDataMatchRight != null) {
                sharedHelper.dialogDataMatchRight.isPopupShow = false;
            }
        }
    };

}
