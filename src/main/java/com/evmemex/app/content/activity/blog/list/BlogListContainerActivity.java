/*
 * Hosts a BlogListContainerFragment under a toolbar with its own title view. Callers build the
 * launch Intent with newIntent, and onCreate reads the same extras back, with defaults for any
 * that are absent, passing all but the title to the fragment while the title goes to the toolbar
 * TextView. Leaving by back or by the up button always reports RESULT_OK to the caller.
 */
package com.evmemex.app.content.activity.blog.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;

public class BlogListContainerActivity extends AppCompatActivity {
    /**
     * Extra keys shared by newIntent and onCreate; a key changed on one side must change on the
     * other.
     */
    public static final String KEY_IS_SHOW_TAB_ALL = "isShowTabAll";
    public static final String KEY_IS_SHOW_TAB_MY = "isShowTabMy";
    public static final String KEY_IS_SHOW_TAB_NOTI = "isShowTabNoti";
    public static final String KEY_IS_SHOW_LAYOUT_TAB = "isShowLayoutTab";
    public static final String KEY_IS_AUTO_LOAD_DATA = "isAutoLoadData";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TARGET_MEMBER_KEY = "targetMemberKey";
    public static final String KEY_IS_SHOW_CREATE = "isShowCreate";
    public static final String KEY_IS_FROM_PROFILE = "isFromProfile";

    private boolean isShowTabAll, isShowTabMy, isShowTabNoti, isShowLayoutTab, isAutoLoadData, isShowCreate, isFromProfile;
    private String title;
    private String targetMemberKey;

    /**
     * Packs every option as an extra; a null title or targetMemberKey is stored as null and read
     * back as null.
     */
    public static Intent newIntent(Context context, boolean isShowLayoutTab, boolean isShowTabAll, boolean isShowTabMy,
                                   boolean isShowTabNoti, boolean isAutoLoadData, String title, String targetMemberKey, boolean isShowCreate, boolean isFromProfile) {
        Intent intent = new Intent(context, BlogListContainerActivity.class);
        intent.putExtra(KEY_IS_SHOW_TAB_ALL, isShowTabAll);
        intent.putExtra(KEY_IS_SHOW_TAB_MY, isShowTabMy);
        intent.putExtra(KEY_IS_SHOW_TAB_NOTI, isShowTabNoti);
        intent.putExtra(KEY_IS_SHOW_LAYOUT_TAB, isShowLayoutTab);
        intent.putExtra(KEY_IS_AUTO_LOAD_DATA, isAutoLoadData);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_TARGET_MEMBER_KEY, targetMemberKey);
        intent.putExtra(KEY_IS_SHOW_CREATE, isShowCreate);
        intent.putExtra(KEY_IS_FROM_PROFILE, isFromProfile);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_list_container);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The platform title is hidden because the title text is shown in my_toolbar_title
        // instead.
        actionBar.setDisplayShowTitleEnabled(false);

        title = "";
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults apply when an extra is missing: the tabs, the tab layout and the create
            // option default to shown, while auto-load and from-profile default to false.
            isShowTabAll = intent.getBooleanExtra(KEY_IS_SHOW_TAB_ALL, true);
            isShowTabMy = intent.getBooleanExtra(KEY_IS_SHOW_TAB_MY, true);
            isShowTabNoti = intent.getBooleanExtra(KEY_IS_SHOW_TAB_NOTI, true);
            isShowLayoutTab = intent.getBooleanExtra(KEY_IS_SHOW_LAYOUT_TAB, true);
            isAutoLoadData = intent.getBooleanExtra(KEY_IS_AUTO_LOAD_DATA, false);
            // getStringExtra returns null when the key is missing, replacing the empty string set
            // above.
            title = intent.getStringExtra(KEY_TITLE);
            targetMemberKey = intent.getStringExtra(KEY_TARGET_MEMBER_KEY);
            isShowCreate = intent.getBooleanExtra(KEY_IS_SHOW_CREATE, true);
            isFromProfile = intent.getBooleanExtra(KEY_IS_FROM_PROFILE, false);
        }

        TextView tvTitle = findViewById(R.id.my_toolbar_title);
        tvTitle.setText(title);

        BlogListContainerFragment fragment = BlogListContainerFragment.newInstance(isShowTabAll, isShowTabMy,
                isShowTabNoti, isShowLayoutTab, isAutoLoadData, targetMemberKey, isShowCreate, isFromProfile);
        // replace puts the fragment into R.id.container, discarding any fragment already there,
        // and commit schedules the transaction rather than running it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow takes the same exit as the back button.
            case android.R.id.home:
                myFinish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        myFinish();
    }

    /**
     * Both exits set RESULT_OK before finishing, so a caller waiting for a result always receives
     * RESULT_OK whatever happened in the list.
     */
    private void myFinish() {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
