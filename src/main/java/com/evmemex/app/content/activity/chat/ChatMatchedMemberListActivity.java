/*
 * Hosts ChatMatchedMemberListFragment in R.id.container and ties it to the activity lifecycle.
 * onCreate reuses a fragment the fragment manager already holds, or adds a new one with index 0.
 * onResume calls willBeDisplayed and registers the fragment's GCM listener, and onPause removes
 * that listener, so pushes reach the list only while this screen is in front.
 */
package com.evmemex.app.content.activity.chat;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.framework.Pixel.AppPixel;

/**
 * Full-screen host of the matched (mutual like) member list.
 */
public class ChatMatchedMemberListActivity extends AppCompatActivity {

    /**
     * True from onCreate to onDestroy; YesNoHelper holds back its match popups meanwhile.
     */
    public static boolean isActivityShown = false;

    /**
     * Assigned in onCreate on both branches, so onResume and onPause can use it without a null
     * check.
     */
    private ChatMatchedMemberListFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActivityShown = true;
        setContentView(R.layout.activity_chat_matched_member_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.matched_list_title);

        // After recreation the fragment manager has already restored the fragment; looking it up
        // first keeps a second copy from being added.
        mFragment = (ChatMatchedMemberListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (mFragment == null) {
            // The fragment loads its list when shown (onResume), once its view is built.
            mFragment = ChatMatchedMemberListFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ChatMatchedMemberListActivity");
        mFragment.willBeDisplayed();
        mFragment.registerGCMListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each resume registers the listener once.
        mFragment.removeGCMListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityShown = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes without setting a result.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
