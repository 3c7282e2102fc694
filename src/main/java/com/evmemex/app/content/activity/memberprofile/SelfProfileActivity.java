/*
 * Shows and edits the signed-in member's own profile, both as a step during sign-up and as a
 * normal settings screen. Opening paints the rows from a cached member and then asks a grouped
 * request for the full profile, latest blog and photos, which repaint the screen when they arrive.
 * Each edit is shown on its row at once and queued in pending maps, then sent in batches through
 * one member-update request; its success or error callback commits or rolls back the shown values
 * and flushes anything queued meanwhile. Photo uploads run one file at a time through a web-view
 * request, counting successes and failures for one summary alert. A static map keyed by member key
 * lets other screens hand over a partly known member before this one opens.
 */
package com.evmemex.app.content.activity.memberprofile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.blog.BlogCreateActivity;
import com.evmemex.app.content.activity.blog.list.BlogListContainerActivity;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.managephoto.MemberPhotoFragment;
import com.evmemex.app.content.activity.managephoto.UploadPhotoActivity;
import com.evmemex.app.content.activity.memberprofile.edit.CalendarActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.evmemex.app.content.activity.memberprofile.edit.LoverCriteriaActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ProfileTextEditActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.content.helper.ActivityResultHelper;
import com.evmemex.app.framework.ImagePicker.ImagePicker;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.BlogReply;
import com.evmemex.app.request.BlogRequest;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.GroupedApiRequest;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.MemberHelper;
import com.evmemex.app.request.MemberRequest;
import com.evmemex.app.request.Notice;
import com.evmemex.app.request.PhoneCountryCode;
import com.evmemex.app.request.Photo;
import com.evmemex.app.request.PhotoRequest;
import com.evmemex.app.request.webView.request.WebViewRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class SelfProfileActivity extends AppCompatActivity implements MemberRequest.MemberEditDelegate, MemberRequest.UpdateMemberDetailDelegate, BlogRequest.Delegate , GroupedApiRequest.Delegate, PhotoRequest.Delegate, WebViewRequest.WebViewRequestDelegate, ImagePicker.ImagePickerListener {
    private Menu mMenu;
    /**
     * Request codes for startActivityForResult; RowItemListener picks one per row and
     * onActivityResult branches on it. update_intro has no branch of its own and is handled by the
     * final else there, along with any other code that is not matched first.
     */
    int upload_photo = 1;
    int update_profile = 2;
    int update_birthday = 3;
    int update_name = 4;
    int update_intro = 5;
    int update_block = 6;
    int update_blog = 7;
    int update_lover_criteria = 8;
    int update_contacts = 9;
    int update_email = 10;
    /**
     * Request code for UploadPhotoActivity, started from a tap on the photo pager; its result is
     * checked before the result value, so any return reloads the photo list.
     */
    int requestCode_PhotoUploadActivity = 1001;

    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;
    private ScrollingPagerIndicator mIndicator;
    /**
     * Read by initMemberPhoto; while it is true a sign-up screen with only one photo keeps the
     * add-photo button instead of showing the pager.
     */
    private boolean mShowEmptyPhoto = true;
    private boolean mProfileIsLoaded = false;
    private boolean isSignup;
    /**
     * Placeholder text for empty rows during sign-up, loaded from resources in onCreate;
     * hasInvalidField treats this text as an empty value.
     */
    private String strPlsFillIn = "";
    private ImagePicker mPicker;

    private String updatingTypeName = "";
    private String updatingVal = "";
    private String updatingKey = "";
    private MemberRequest mUpdateMemberRequest;
    private Member mMember;
    /**
     * Own member key and random key, read from AppGlobal in onCreate; the key indexes the
     * temporary member cache and the photo list, and the random key is used for profile and blog
     * requests.
     */
    private String mMemberKey, mRandomKey;
    private Blog mBlog;
    private BlogRequest mBlogRequest;
    private DialogData mDialogData;
    private ArrayList<Photo> arPhotos;
    private GroupedApiRequest mGroupedApiRequest;
    private PhotoRequest mPhotoRequest;
    private WebViewRequest _webViewRequest;
    /**
     * Upload queue state: doUploadNextImage takes files from the front of mPickerFiles, and the
     * counters and reason lists are reset in uploadPhotos at the start of each batch and read once
     * the queue is empty.
     */
    private ArrayList<File> mPickerFiles;
    private View mProgressView;
    private boolean mUploadMultiplePhoto;
    private int mUploadSuccessCount;
    private int mUploadFailureCount;
    private ArrayList<String> mUploadFailureReason;
    private ArrayList<String> mUploadFailureExtension;
    private File mUploadingFile;
    /**
     * Text shown for a field with no value. It starts as the loading variant and becomes the
     * not-entered variant once the real profile arrives; hasInvalidField compares against the
     * loading variant to skip checks before that.
     */
    private String strNotDisclosed = "";

    private DatePickerDialog.OnDateSetListener datePickerDialog;
    /**
     * Set by the first back press during sign-up; the second press opens the home screen.
     */
    private boolean _canExitApp = false;
    /**
     * showAllData picks the full or compact row set in showData; it starts false and is set in
     * onCreate outside sign-up or by tapping the write-more row during sign-up.
     */
    private boolean showAllData = false, showLocation = true, showRace = false;

    /**
     * Most files one picker pass may return; uploadPhotos rejects a larger selection as a whole.
     */
    private int SELECT_FILE_LIMIT = 10;
    /**
     * Two-stage edit queue. The _pre maps hold edits not sent yet and the _Submit maps hold the
     * batch in flight. Profile maps hold the field name with the value sent to the server, a type
     * key or raw text; Value maps hold the text shown on the row, used to update mMember when the
     * request succeeds.
     */
    private Map<String, String> mUpdateProfile_pre = new HashMap<String, String>();
    private Map<String, String> mUpdateProfile_Submit = new HashMap<String, String>();
    private Map<String, String> mUpdateValue_pre = new HashMap<String, String>();
    private Map<String, String> mUpdateValue_Submit = new HashMap<String, String>();
    /**
     * True while an update request is in flight; updateMemberData returns early while it is set,
     * so edits pile up in the _pre maps until the callback clears it.
     */
    private boolean mIsUpdatingProfile = false;
    private View.OnClickListener mCheckRightListener;
    private boolean isHasRight = false;
    /**
     * Blog-right state kept between a check or error callback and doCheckBlogRightAction: 1 opens
     * the payment plan screen, any other value shows the dialog held in mDialogData.
     */
    private int redirectActionType = 0;
    private String apiMessage = "";

    /**
     * Cache of partly known members keyed by mPkey, static so callers can fill it before this
     * screen opens. LinkedHashMap keeps insertion order; a second put for the same key replaces
     * the entry.
     */
    private static Map<String,Member> tmpData = new LinkedHashMap<String,Member>();

    /**
     * Copies the key, random key, name, age, photo and gender of a notice into a new Member and
     * caches it under the notice's user key; the Blog overload below does the same from a blog.
     */
    public static void setTempMemberData(Notice data) {
        Member mData = new Member();
        mData.mPkey = data.mUserPKey;
        mData.mRandomKey = data.mRandomKey;
        mData.mName = data.mName;
        mData.mAge = data.mAge;
        mData.mPhoto = data.mPhoto;
        mData.mGender = data.mGender;
        setTempMemberData(mData);
    }

    public static void setTempMemberData(Blog data) {
        Member mData = new Member();
        mData.mPkey = data.mUserPKey;
        mData.mRandomKey = data.mRandomKey;
        mData.mName = data.mName;
        mData.mAge = data.mAge;
        mData.mPhoto = data.mPhoto;
        mData.mGender = data.mGender;
        setTempMemberData(mData);
    }

    /**
     * Stores under mData.mPkey, replacing any earlier entry for that key.
     */
    public static void setTempMemberData(Member mData) {
        tmpData.put(mData.mPkey, mData);
    }
    /**
     * Returns a fresh empty Member when the key is absent, so callers always get a Member back
     * from this method.
     */
    public static Member getTempMemberData(String mPkey) {
        if(tmpData.containsKey(mPkey)) return tmpData.get(mPkey);
        return new Member();
    }
    /**
     * Called from onDestroy with the own key, so the cached entry lasts only as long as this
     * screen.
     */
    public static void removeTempMemberData(String mPkey) {
        if(tmpData.containsKey(mPkey)) tmpData.remove(mPkey);
    }
    public static void clearTempMemberData() {
        tmpData.clear();
    }


    /**
     * Builds the screen: reads the sign-up flag, creates the request objects with this as
     * delegate, starts the profile fetch, paints a first pass from the cached member with one
     * placeholder photo, and marks the required labels. The detail member passed there is null, so
     * row click listeners are wired only once the fetched profile arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView)findViewById(R.id.my_toolbar_title);
        title.setText(getResources().getString(R.string.pref_personal_info));


        //display the toolbar
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        // Sign-up mode needs both the extra and a true value; a missing extra counts as a normal
        // profile edit.
        isSignup = (i.hasExtra("signup") && i.getBooleanExtra("signup", false));

        ActionBar actionBar =  getSupportActionBar();
        // In sign-up the up arrow is hidden so the member can leave only through the complete
        // action or the back key, and showAllData stays false so only the compact rows show.
        if (isSignup){
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        else{
            actionBar.setDisplayHomeAsUpEnabled(true);
            showAllData = true;
        }
        actionBar.setDisplayShowTitleEnabled(false);

        // Starts with the loading variant; didGroupedApiRequestGetMemberProfileFinished swaps it
        // for the not-entered text once real data is loaded.
        strNotDisclosed = getResources().getString(R.string.not_disclosed_loading);
        strPlsFillIn = getResources().getString(R.string.please_fill_in);
        AppGlobal.mMember();
        // One date listener, shared by every birthday picker opened from RowItemListener. It
        // formats the date, shows it, queues it under the birthday key and flushes the queue right
        // away.
        datePickerDialog = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, so the index is raised by one before
                // formatting; year Y, month index 4 and day 7 give Y-05-07, each part padded to
                // two digits.
                month++;
                TextView textViewBirthday = (TextView)findViewById(R.id.tvBirthday);
                //Change row value & reload again
                updatingVal = String.valueOf(year) + "-" + (month < 10 ? "0" : "") + String.valueOf(month) + "-" + (day < 10 ? "0" : "") + String.valueOf(day);
                textViewBirthday.setText(updatingVal);
                // The birthday text itself is both the value sent and the value shown, with no
                // separate type key.
                mUpdateProfile_pre.put("birthday", updatingVal);
                mUpdateValue_pre.put("birthday", updatingVal);
                updateMemberData();
            }
        };
        // Location and race rows depend on build and app settings; hasInvalidField requires
        // location only when the row is shown.
        showLocation = AppBuildInType.SharedBuildType().hasValue("location");
        showRace = AppGlobal.getShowRace(this);
        mMember = new Member();
        mMemberKey = AppGlobal.mMember().mPkey;
        mRandomKey = AppGlobal.mMember().mRandomKey;

        mUpdateMemberRequest = new MemberRequest(this);
        mUpdateMemberRequest.mUpdateDelegate = this;

        mGroupedApiRequest = new GroupedApiRequest(this);
        mGroupedApiRequest.mDelegate = this;
        // Asynchronous; the result arrives in didGroupedApiRequestGetMemberProfileFinished or
        // didGroupedApiRequestError.
        mGroupedApiRequest.doGetMemberProfile(mRandomKey);

        mPhotoRequest = new PhotoRequest(this);
        mPhotoRequest.mDelegate = this;

        mBlogRequest = new BlogRequest(this);
        mBlogRequest.mDelegate = this;

        _webViewRequest = new WebViewRequest(this);
        _webViewRequest.mDelegate = this;

        LinearLayout rowBlog_main = (LinearLayout)findViewById(R.id.rowBlog_main);
        rowBlog_main.setVisibility(isSignup ? View.GONE : View.VISIBLE);
        findViewById(R.id.rowLoverCriteria).setOnClickListener(v -> startActivityForResult(new Intent(v.getContext(), LoverCriteriaActivity.class), update_lover_criteria));
        findViewById(R.id.rowContactInfo).setOnClickListener(v -> startActivityForResult(new Intent(v.getContext(), EditContactInfoActivity.class), update_contacts));

        mProgressView = findViewById(R.id.upload_progress);
        // An empty click handler makes the progress overlay swallow taps so rows underneath cannot
        // be used during an upload.
        mProgressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //This method is initializing layout
        ArrayList<Photo> arPhoto = new ArrayList<>();
        // Paints a first pass before the network answer from whatever another screen cached; an
        // unknown key yields an empty Member, whose null photo URL makes initMemberPhoto show the
        // add-photo button.
        Member tmp = SelfProfileActivity.getTempMemberData(mMemberKey);
        Photo photo = new Photo();
        photo.mPkey = "0";
        photo.mPhotoURL = tmp.mPhoto;
        photo.mApprovalStatus = "1";
        photo.mMainPhoto = true;
        photo.mCreatedDate = null;
        arPhoto.add(photo);

        if(tmp != null) {
            ArrayList<String> arPhotoURL = new ArrayList<>();

            arPhotoURL.add(tmp.mPhoto);
            initMemberProfile(tmp, null, new Blog(), arPhoto);
        }

        // Prepends a red asterisk to the labels of required fields, keeping each label's own
        // colour on the rest of the text through a second span.
        int[] resViewIds = { R.id.lblLocation, R.id.lblBirthday, R.id.lblEmail, R.id.lblSex };
        for (int id : resViewIds) {
            TextView txtView = (TextView) findViewById(id);
            Spannable wordtoSpan = new SpannableString("*");
            Spannable wordtoSpan2 = new SpannableString(txtView.getText());
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan2.setSpan(new ForegroundColorSpan(txtView.getCurrentTextColor()), 0, wordtoSpan2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtView.setText(wordtoSpan);
            txtView.append(wordtoSpan2);
        }
    }

    /**
     * Completes the sign-up step: blocked until the full profile has loaded, then validation must
     * pass before MainContentActivity opens with the sign-up flag passed on.
     */
    private void nextStep() {
        if(isSignup && !mProfileIsLoaded) {
            return;
        }

        if(!hasInvalidField()) {
            Intent i = new Intent(getApplicationContext(), MainContentActivity.class);
            i.putExtra("signup",isSignup);

            startActivity(i);
        }
    }
    /**
     * The complete action menu is inflated only in sign-up mode, so the action_complete item
     * exists only there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intent i = getIntent();
        if (i.hasExtra("signup") && i.getBooleanExtra("signup", false)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_complete, menu);
            mMenu = menu;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.action_complete:
                nextStep();
                return true;
            case android.R.id.home:
                // Leaving with edits queued or in flight asks for confirmation, and confirming
                // finishes without waiting for the request. With no edits, hasInvalidField may
                // block leaving and shows its own alert.
                if(mUpdateProfile_pre.size() > 0 || mUpdateProfile_Submit.size() > 0) {
                    SingolAlertView alert = new SingolAlertView(this);
                    alert.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                            .addMessage(getResources().getString(R.string.Profile_Back))
                            .addButton(R.string.Cancel, null)
                            .addButton(R.string.Confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    finish();
                                }
                            })
                            .setCancelable(true)
                            .show(this);
                } else {
                    if(hasInvalidField()) {
                        return true;
                    } else {
                        finish();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        AppPixel.setScreenName(this, "SelfProfileActivity");
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Drops the own cached member so a later opening does not reuse it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SelfProfileActivity.removeTempMemberData(mMemberKey);
    }

    /**
     * Success callback for the batch sent by updateMemberData. It shows any server message, copies
     * each submitted value into mMember using the field name lowercased, mirrors several fields
     * into the global member and saves it, clears the submit maps, then flushes edits queued while
     * the request ran.
     */
    @Override
    public void didMemberRequest_UpdateMemberDetailFinished(String apiMessage) {
        if(apiMessage != null && !apiMessage.isEmpty()) new SingolAlertView(this)
                .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                .addMessage(apiMessage)
                .addButton(R.string.Confirm, null)
                .show(this);

        // Field names are lowercased before the switch because onActivityResult queues some of
        // them in camel case, such as bloodType, bodyType and educationLevel; they still match the
        // lowercase cases here.
        synchronized (mUpdateProfile_Submit) {
            for (Map.Entry<String, String> entry : mUpdateProfile_Submit.entrySet()) {
                if (mUpdateValue_Submit.containsKey(entry.getKey())) {
                    // mKey is the value that was sent, often a type key; mVal is the text that was
                    // shown on the row.
                    String mName = entry.getKey().toLowerCase();
                    String mKey = entry.getValue();
                    String mVal = mUpdateValue_Submit.get(entry.getKey());
                    switch (mName) {
                        case "name":
                            if (mMember.mName != null) {
                                // If the stored name equals the new value, the change is treated
                                // as approved and the waiting icon hidden; otherwise the value is
                                // kept as a pending temp name with the waiting icon. Name and
                                // profile have no key/value split, so mVal is the submitted text.
                                if (mMember.mName.equals(mVal)) {
                                    ((ImageView) findViewById(R.id.ivNameIcon)).setVisibility(View.GONE);
                                    mMember.mTempName = "";
                                    mMember.mNameApproved = "True";
                                } else {
                                    mMember.mTempName = mVal;
                                    mMember.mNameApproved = "";
                                    ((ImageView) findViewById(R.id.ivNameIcon)).setVisibility(View.VISIBLE);
                                    ((ImageView) findViewById(R.id.ivNameIcon)).setImageResource(R.drawable.waiting_approved);
                                }
                                // Only during sign-up is the new name copied straight into the
                                // global member and saved.
                                if (isSignup) {
                                    AppGlobal.mMember().mName = mVal;
                                    Member.SaveProfile(this, AppGlobal.mMember());
                                }
                            }
                            break;
                        case "profile":
                            if (mMember.mInfo != null) {
                                // An empty intro or one equal to the stored intro counts as
                                // approved; an empty one is stored and shown as the not-disclosed
                                // text, which hasInvalidField and the intro editor treat as empty.
                                if (mVal.trim().isEmpty() || mMember.mInfo.equals(mVal)) {
                                    ((ImageView) findViewById(R.id.ivIntroIcon)).setVisibility(View.GONE);
                                    mMember.mTempProfile = "";
                                    mMember.mProfileApproved = "True";
                                    if(mVal.trim().isEmpty()) {
                                        mMember.mInfo = strNotDisclosed;
                                        ((TextView) findViewById(R.id.tvIntro)).setText(strNotDisclosed);
                                    }
                                } else {
                                    mMember.mTempProfile = mVal;
                                    mMember.mProfileApproved = "";
                                    ((ImageView) findViewById(R.id.ivIntroIcon)).setVisibility(View.VISIBLE);
                                    ((ImageView) findViewById(R.id.ivIntroIcon)).setImageResource(R.drawable.waiting_approved);
                                }
                            }
                            break;
                        case "location":
                            TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
                            mMember.mLocation = mVal;
                            mMember.mLocationKey = mKey;

                            // The global copy stores an empty string instead of null, the literal
                            // text null or the not-disclosed placeholder, so other screens see
                            // only real values; height, occupation and gender below follow the
                            // same rule.
                            AppGlobal.mMember().mLocation = ((mVal == null || mVal.isEmpty() || mVal.equals("null") || mVal.equals(strNotDisclosed)) ? "" : mVal);

                            Member.SaveProfile(this,AppGlobal.mMember());
                            break;
                        case "religion":
                            TextView tvReligion = (TextView) findViewById(R.id.tvReligion);
                            mMember.mReligion = mVal;
                            mMember.mReligionKey = mKey;
                            break;
                        case "race":
                            TextView tvRace = (TextView) findViewById(R.id.tvRace);
                            mMember.mRace = mVal;
                            mMember.mRaceKey = mKey;
                            break;
                        case "educationlevel":
                            TextView tvEducation = (TextView) findViewById(R.id.tvEducation);
                            mMember.mEducationLevel = mVal;
                            mMember.mEducationLevelKey = mKey;
                            break;
                        case "bodytype":
                            TextView tvBodyType = (TextView) findViewById(R.id.tvBodyType);
                            mMember.mBodyType = mVal;
                            mMember.mBodyTypeKey = mKey;
                            break;
                        case "height":
                            TextView tvHeight = (TextView) findViewById(R.id.tvHeight);
                            mMember.mHeight = mVal;
                            mMember.mHeightKey = mKey;

                            AppGlobal.mMember().mHeight = ((mVal == null || mVal.isEmpty() || mVal.equals("null") || mVal.equals(strNotDisclosed)) ? "" : mVal);
                            Member.SaveProfile(this,AppGlobal.mMember());
                            break;
                        case "smoke":
                            TextView tvSmoke = (TextView) findViewById(R.id.tvSmoke);
                            mMember.mSmoke = mVal;
                            mMember.mSmokeKey = mKey;
                            break;
                        case "bloodtype":
                            TextView tvBloodType = (TextView) findViewById(R.id.tvBloodType);
                            mMember.mBloodType = mVal;
                            mMember.mBloodTypeKey = mKey;
                            break;
                        case "occupation":
                            TextView tvIndustry = (TextView) findViewById(R.id.tvIndustry);
                            mMember.mIndustry = mVal;
                            mMember.mIndustryKey = mKey;

                            AppGlobal.mMember().mIndustry = ((mVal == null || mVal.isEmpty() || mVal.equals("null") || mVal.equals(strNotDisclosed)) ? "" : mVal);
                            Member.SaveProfile(this,AppGlobal.mMember());
                            break;
                        case "interest":
                            TextView tvInterest = (TextView) findViewById(R.id.tvInterest);
                            mMember.mInterest = mVal;
                            mMember.mInterestKey = mKey;
                            break;
                        case "relationship":
                            TextView tvRelationship = (TextView) findViewById(R.id.tvRelationship);
                            mMember.mRelationship = mVal;
                            mMember.mRelationshipKey = mKey;
                            break;
                        case "birthday":
                            TextView tvBirthday = (TextView) findViewById(R.id.tvBirthday);
                            String[] arBirth = mVal.split(Pattern.quote("-"));
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, Integer.parseInt(arBirth[0]));
                            cal.set(Calendar.MONTH, Integer.parseInt(arBirth[1]) - 1);
                            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(arBirth[2]));

                            // Age is the difference in years, minus one when today's day of the
                            // year is earlier than the birthday's. For example, a birth year 30
                            // years back with a birthday later in the year than today gives 29.
                            int year = Calendar.getInstance().get(Calendar.YEAR) - cal.get(Calendar.YEAR);
                            if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) < cal.get(Calendar.DAY_OF_YEAR)) {
                                year--;
                            }
                            mMember.mBirthday = mVal;
                            mMember.mAge = String.valueOf(year);

                            AppGlobal.mMember().mBirthday = mVal;
                            AppGlobal.mMember().mAge = String.valueOf(year);
                            Member.SaveProfile(this, AppGlobal.mMember());
                            break;
                        case "gender":
                            TextView tvSex = (TextView) findViewById(R.id.tvSex);
                            // Gender stores the type key, not the shown text, in both the screen
                            // copy and the global member.
                            mMember.mGender = mKey;

                            AppGlobal.mMember().mGender = (mKey == null || mKey.isEmpty() || mKey.equals("null") || mKey.equals(strNotDisclosed)) ? "" : mKey;
                            Member.SaveProfile(this,AppGlobal.mMember());
                            break;
                    }
                }
            }
            mUpdateProfile_Submit.clear();
            mUpdateValue_Submit.clear();
        }

        mIsUpdatingProfile = false;
        updateMemberData();
    }

    /**
     * Error path for the batch update. After the member confirms the alert, every submitted row is
     * repainted from mMember, which still holds the last committed values, then the batch is
     * dropped and any edits queued meanwhile are flushed.
     */
    @Override
    public void didMemberRequest_UpdateMemberDetail_Error (MemberRequest request, int statusCode, String _message, ETConnection.ConnectionErrorType errorType, int error_subCode) {
        AppGlobal.showAlertConfirmOnly(this, _message, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walks the same submit maps that the success callback would have committed; the
                // lowercase switch mirrors that handler.
                for (Map.Entry<String, String> entry : mUpdateProfile_Submit.entrySet()) {
                    if (mUpdateValue_Submit.containsKey(entry.getKey())) {
                        String mName = entry.getKey().toLowerCase();
                        switch (mName) {
                            case "name":
                                ((TextView) findViewById(R.id.tvName)).setText(mMember.mName);
                                break;
                            case "profile":
                                ((TextView) findViewById(R.id.tvIntro)).setText(mMember.mInfo);
                                break;
                            case "location":
                                ((TextView) findViewById(R.id.tvLocation)).setText(mMember.mLocation);
                                break;
                            case "religion":
                                ((TextView) findViewById(R.id.tvReligion)).setText(mMember.mReligion);
                                break;
                            case "race":
                                ((TextView) findViewById(R.id.tvRace)).setText(mMember.mRace);
                                break;
                            case "educationlevel":
                                ((TextView) findViewById(R.id.tvEducation)).setText(mMember.mEducationLevel);
                                break;
                            case "bodytype":
                                ((TextView) findViewById(R.id.tvBodyType)).setText(mMember.mBodyType);
                                break;
                            case "height":
                                ((TextView) findViewById(R.id.tvHeight)).setText(mMember.mHeight);
                                break;
                            case "smoke":
                                ((TextView) findViewById(R.id.tvSmoke)).setText(mMember.mSmoke);
                                break;
                            case "bloodtype":
                                ((TextView) findViewById(R.id.tvBloodType)).setText(mMember.mBloodType);
                                break;
                            case "occupation":
                                ((TextView) findViewById(R.id.tvIndustry)).setText(mMember.mIndustry);
                                break;
                            case "interest":
                                ((TextView) findViewById(R.id.tvInterest)).setText(mMember.mInterest);
                                break;
                            case "relationship":
                                ((TextView) findViewById(R.id.tvRelationship)).setText(mMember.mRelationship);
                                break;
                            case "birthday":
                                ((TextView) findViewById(R.id.tvBirthday)).setText(mMember.mBirthday);
                                break;
                            case "gender":
                                TextView tvSex = (TextView) findViewById(R.id.tvSex);
                                // Gender is repainted from the stored value: empty or
                                // not-disclosed shows the placeholder, female shows the female
                                // label, and any other value shows the male label.
                                tvSex.setText((mMember.mGender == null || mMember.mGender.trim().isEmpty() || mMember.mGender.trim().equals(strNotDisclosed) ? strNotDisclosed : (mMember.mGender.toLowerCase().trim().equals("female") ? getResources().getString(R.string.female) : getResources().getString(R.string.male))));
                                break;
                        }
                    }
                }
                // Clearing the maps before resetting the flag keeps the failed batch from being
                // sent again by the updateMemberData call that follows.
                mUpdateProfile_Submit.clear();
                mUpdateValue_Submit.clear();

                mIsUpdatingProfile = false;
                updateMemberData();
            }
        });
    }

    /**
     * Receives the full profile. With both members present, loading is marked done and the
     * placeholder switches to the not-entered text before repainting; the order matters because
     * initMemberProfile and hasInvalidField compare values against that text. A missing member
     * shows the message and closes the screen.
     */
    @Override
    public void didGroupedApiRequestGetMemberProfileFinished(String message, Member mBasicMember, Member mDetailMember, Blog latestBlog, ArrayList<Photo> photos, Boolean mTotalLikesGiven) {
        if(mBasicMember != null && mDetailMember != null) {
            mProfileIsLoaded = true;
            strNotDisclosed = getResources().getString(R.string.not_enter);
            initMemberProfile(mBasicMember, mDetailMember, latestBlog, photos);
        } else {

            AppGlobal.showAlertConfirmOnly(this, message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }
            );
        }
    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int count) {
    }

    /**
     * After a photo list reload, the first photo marked main becomes the global member's photo
     * with its size marker changed from _s2. to _s1.; with no main photo the global photo is
     * cleared. Either way the profile is saved before the pager is rebuilt.
     */
    @Override
    public void didPhotoRequest_GetListFinished(ArrayList<Photo> photos) {
        boolean isMainPhotoFound = false;
        for (int idx = 0; idx < photos.size(); idx++) {
            if (photos.get(idx).mMainPhoto) {
                isMainPhotoFound = true;
                AppGlobal.mMember().mPhoto = photos.get(idx).mPhotoURL.replace("_s2.","_s1.");
                Member.SaveProfile(this,AppGlobal.mMember());
                break;
            }
        }
        if (!isMainPhotoFound) {
            AppGlobal.mMember().mPhoto = "";
            Member.SaveProfile(this,AppGlobal.mMember());
        }
        initMemberPhoto(photos);
    }

    /**
     * A forced re-login ends handling here. Otherwise only status 3 shows an alert, and confirming
     * it closes the screen; other errors are ignored.
     */
    @Override
    public void didGroupedApiRequestError(GroupedApiRequest request, int statusCode, String _message, ETConnection.ConnectionErrorType errorType, int error_subCode) {
        if (GeneralHelper.isForceReLogin(this, errorType, error_subCode)){
            return;
        }
        if(statusCode == 3) {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this,_message, errorType,this,request,statusCode,error_subCode), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }
            );
        }
    }

    @Override
    public void didPhotoRequest_Error(PhotoRequest request, int statusCode, String _message, int photo_count, int photo_limit, ETConnection.ConnectionErrorType errorType, int error_subCode) {
    }

    @Override
    public void didPhotoRequest_SetHideOrShowPhotoFinished(String message) {

    }

    @Override
    public void didBlogRequest_AddBlogFinished(String _message) {
    }

    @Override
    public void didBlogRequest_AddPhotoFinished(String _message) {
    }

    @Override
    public void didBlogRequest_GetListFinished(BlogRequest request, ArrayList<Blog> blogs, String mPKey, boolean isGettingMoreBlogs, String _message) {
    }

    @Override
    public void didBlogRequest_getSingleBlog(String message, Blog blog) {

    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String message, String removed_pkey) {

    }

    /**
     * Called after returning from the blog list; repaints the blog row with the newest entry.
     */
    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog latestBlog) {
        initMemberLatestBlog(latestBlog);
    }

    /**
     * Reads the flag that uploadPhoto sets on the first tap; false means the requirement notice
     * has not been shown yet.
     */
    private boolean checkIsNotFirstClickAddPhoto(){
        SharedPreferences sharedPref = getSharedPreferences("singol", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("IsFirstClickAddPhoto",false);
    }

    /**
     * On the first tap ever, stored in shared preferences, the upload requirements are shown once
     * in an alert that cannot be dismissed without confirming, and the picker opens from its
     * button; later taps go straight to the picker.
     */
    private void uploadPhoto() {
        if(!checkIsNotFirstClickAddPhoto()){
            SharedPreferences sharedPref = getSharedPreferences("singol", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("IsFirstClickAddPhoto",true);
            // commit writes synchronously, so the flag is on disk before the alert opens.
            editor.commit();

            //Show Warning
            SingolAlertView alertView = new SingolAlertView(this).setTitle(R.string.remind_you).addMessage(R.string.upload_photo_requirement).addButton(R.string.Confirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startUploadPhoto();
                }
            }).setCancelable(false);
            alertView.show(this);
        }else{
            startUploadPhoto();
        }
    }
    /**
     * The progress overlay appears before the picker opens; the picker callbacks and
     * onActivityResult hide it again. With no selected token the member is logged out instead.
     */
    private void startUploadPhoto(){
        showProgress(true);
        if (TokenHelper.Selected_TokenInfo != null) {
            selectImage();
        } else {
            Toast.makeText(this, R.string.syncToServerError, Toast.LENGTH_LONG).show();
            AccountHelper.SharedHelper(this).doLogout(this);
        }
    }

    /**
     * The picker is created lazily and reused, with the file limit and this activity as listener;
     * onActivityResult rebuilds it the same way if the activity was recreated while the picker was
     * open.
     */
    private void selectImage() {

        if (mPicker == null) {
            mPicker = new ImagePicker();
            mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
            mPicker.mListener = this;
        }
        mPicker.showAlertPicker(this, 0, getResources().getString(R.string.upload_photo));
    }



    /**
     * Checks one file and either uploads it or records why not. Every path that does not start a
     * request calls doUploadNextImage directly; the request path continues through didUploadPhoto,
     * so the queue always advances one file at a time.
     */
    private void doUploadImage(File mFile) {
        if (mFile.exists()) {
            // Extension check is case-insensitive and ignores surrounding spaces; only jpg, jpeg,
            // png and gif paths reach the resize step.
            if(!mFile.getPath().trim().toLowerCase().endsWith(".jpg") &&
                   !mFile.getPath().trim().toLowerCase().endsWith(".jpeg") &&
                   !mFile.getPath().trim().toLowerCase().endsWith(".png") &&
                   !mFile.getPath().trim().toLowerCase().endsWith(".gif")) {
                // A rejected file over 10240000 bytes is reported by size; a smaller one adds its
                // extension to the unsupported list. Each reason and extension is stored once
                // however many files share it.
                if(mFile.length() > 10240000L) {
                    //Length too long
                    String mValidate = getResources().getString(R.string.upload_failure_reason_file_more_than_10mb_faild);
                    if(!mUploadFailureReason.contains(mValidate)) mUploadFailureReason.add(mValidate);
                } else {
                    // The extension is the text after the last dot; a path with no dot yields the
                    // whole path.
                    String[] arNameParts = mFile.getPath().trim().split("\\.");
                    String strExtension = arNameParts[arNameParts.length - 1];
                    if(!mUploadFailureExtension.contains(strExtension))
                        mUploadFailureExtension.add(strExtension);
                }
                mUploadFailureCount++;
                doUploadNextImage();
            } else {
                // The resized copy is what gets uploaded; rotation is read from the original file
                // because the copy may not keep that information.
                Object mResizedFile = ImagePicker.resizeImageWithSize(mFile, 1024000);

                int mRotation = ImagePicker.getRotationFromFile(this, Uri.fromFile(mFile));

                // A null result from the resize step is reported as a wrong-format failure and the
                // next file is tried.
                if(mResizedFile == null) {
                    if(!mUploadFailureReason.contains(getResources().getString(R.string.upload_failure_reason_file_wrong_format))) {
                        mUploadFailureReason.add(getResources().getString(R.string.upload_failure_reason_file_wrong_format));
                    }
                    mUploadFailureCount++;
                    doUploadNextImage();
                } else {
                    // The request answers in didUploadPhoto, which counts the result and moves to
                    // the next file.
                    _webViewRequest.doUploadPhoto( mResizedFile,"register_photo", mRotation);
                }
            }
        } else {
            // A file that no longer exists counts as a failure with the not-found reason.
            String mValidate = getResources().getString(R.string.upload_failure_reason_file_not_found);
            if(!mUploadFailureReason.contains(mValidate)) mUploadFailureReason.add(mValidate);
            mUploadFailureCount++;
            doUploadNextImage();
        }
    }

    /**
     * Drives the upload queue. With files left it uploads the next one; when the queue is empty it
     * hides progress, refreshes photos if any upload succeeded, and shows one alert that joins
     * every recorded failure.
     */
    private void doUploadNextImage() {
        if (mPickerFiles.size() == 0) {
            showProgress(false);
            if(mUploadSuccessCount > 0) doFinishedUploadPhoto();

            if(mUploadFailureReason.size() > 0 || mUploadFailureExtension.size() > 0) {
                String mMsg = "";
                // The message starts with a not-all-uploaded line only when some files succeeded.
                // For example, 2 successes with a bmp and a tiff file give that line, then the
                // unsupported-extension text followed by bmp,tiff, then the wrong-format line.
                if(mUploadSuccessCount > 0) {
                    mMsg = getResources().getString(R.string.upload_failure_reason_file_upload_fail_not_all);
                }

                if(mUploadFailureExtension.size() > 0) {
                    mMsg = mMsg + getResources().getString(R.string.upload_failure_reason_file_not_support_extension) + TextUtils.join(",", mUploadFailureExtension) + "\n" + getResources().getString(R.string.upload_failure_reason_file_wrong_format);
                }

                if(mUploadFailureReason.size() > 0) {
                    mMsg = mMsg + "\n" + TextUtils.join("\n", mUploadFailureReason);
                }


                SingolAlertView alert = new SingolAlertView(this);
                alert.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                        .addMessage(mMsg)
                        .addButton(R.string.Confirm, null)
                        .show(this);
            }
            mUploadMultiplePhoto = false;
        } else {
            // remove(0) takes files in picker order and shrinks the list, so the empty check above
            // ends the loop.
            mUploadMultiplePhoto = true;
            mUploadingFile = mPickerFiles.remove(0);
            doUploadImage(mUploadingFile);
        }
    }

    /**
     * Shows or hides the progress overlay, fading the spinner over the platform short animation
     * time and setting the overlay visibility again when the fade ends.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again in onAnimationEnd, so the overlay ends
            // in the requested state even if the animation is cut short.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            findViewById(R.id.progressBar).animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Opens the payment plan screen marked as coming from blog creation; used when the blog-right
     * check returns redirect type 1.
     */
    private void showVipView(){
        Intent mIntent = new Intent(this, PaymentPlanActivity.class);
        mIntent.putExtra("comeFrom", "addBlog");
        startActivity(mIntent);
    }

    /**
     * Picker choice callbacks keep progress shown while the camera or album is open; cancelling
     * hides it.
     */
    @Override
    public void didImagePickerChooseCamera(ImagePicker picker) {
        showProgress(true);
    }

    @Override
    public void didImagePickerChooseAlbum(ImagePicker picker) {
        showProgress(true);
    }

    @Override
    public void didImagePickerCancelled(ImagePicker picker) {
        showProgress(false);
    }

    @Override
    public void didTokenError(boolean doRequest) {
    }

    /**
     * Upload result for one file. The outcome is counted only after any server message is
     * confirmed, so a batch pauses on each message.
     */
    @Override
    public void didUploadPhoto(WebViewRequest request, int statusCode, String errorMessage) {
        // Status 0 counts as failure and clears the remaining queue, so the next doUploadNextImage
        // call ends the batch; any other status counts as success and continues.
        View.OnClickListener listener = view -> {
            // Callback after SingolAlert
            if (statusCode == 0) {
                mPickerFiles.clear();
                mUploadFailureCount++;
                doUploadNextImage();
            } else {
                mUploadSuccessCount++;
                doUploadNextImage();
            }
        };

        // Show error message (if any)
        if (errorMessage != null && !errorMessage.isEmpty()) {
            // With a server message, counting waits for the Confirm tap; without one the listener
            // runs at once with a null view, which it does not use.
            new SingolAlertView(SelfProfileActivity.this)
                    .setTitle(R.string.Activity_Msg_Alert_Title)
                    .addMessage(errorMessage)
                    .addButton(R.string.Confirm, listener)
                    .show(SelfProfileActivity.this);
        } else {
            listener.onClick(null);
        }
    }

    /**
     * Shows success, reloads the photo list so the pager and main photo update in
     * didPhotoRequest_GetListFinished, and hides progress.
     */
    public void doFinishedUploadPhoto() {
        // After Upload Photo Successful
        Toast.makeText(this, getResources().getString(R.string.upload_success),Toast.LENGTH_LONG).show();
        mPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);
        showProgress(false);
    }

    /**
     * Unwraps the view's context through ContextWrapper layers until an Activity is found,
     * returning null when the chain ends without one.
     */
    private Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }


    /**
     * The parameter named resultCode carries the request code and resultVal carries the result, so
     * the branches test request codes against resultCode. The photo screen reloads photos whatever
     * its result; other cancels hide progress; OK results go to the picker or edit handling below.
     */
    @Override
    protected void onActivityResult(int resultCode, int resultVal, Intent data) {
        super.onActivityResult(resultCode, resultVal, data);
        if (resultCode == requestCode_PhotoUploadActivity) {
            //handle upload photo result
            mPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);
        }else if (resultVal == Activity.RESULT_CANCELED) {
            // Cancelling any other started activity, such as the picker or an editor, hides the
            // progress overlay.
            showProgress(false);
        } else if (resultVal == Activity.RESULT_OK) {
            // The picker may be null if the activity was recreated while the picker was open; it
            // is rebuilt with the same limit and listener before the result is passed to it.
            if(mPicker == null) {
                mPicker = new ImagePicker();
                mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
                mPicker.mListener = this;
            }
            // Results for request code 4001 go straight to the picker, which returns the chosen
            // files.
            if(resultCode == 4001) {
                ArrayList<File> mFiles = mPicker.onActivityResult(this, resultCode, resultVal, data);
                uploadPhotos(mFiles);
            } else if(ImagePicker.isPickerResult(resultCode)) {
                if(mPicker == null) {
                    mPicker = new ImagePicker();
                    mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
                    mPicker.mListener = this;
                }
                // Other picker results go through the photo-picker library callback, which returns
                // picked media files, an error or a cancel; each path hides progress or starts
                // uploads.
                mPicker.getPicker(resultCode , this).handleActivityResult(resultCode, resultVal, data, this, new DefaultCallback() {
                    @Override
                    public void onMediaFilesPicked(MediaFile[] mediaFiles, MediaSource source) {
                        ArrayList<File> mFiles = mPicker.getPhotoFiles(mediaFiles);
                        uploadPhotos(mFiles);
                    }

                    @Override
                    public void onImagePickerError(@NonNull Throwable error, @NonNull MediaSource source) {
                        showProgress(false);
                        //Some error handling
                        Toast.makeText(SelfProfileActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCanceled(@NonNull MediaSource source) {
                        showProgress(false);
                    }
                });
            } else {
                // Contacts and lover-criteria results need no handling here; email is reread from
                // the global member, which the email screen is expected to have updated, and a
                // blog result reloads the latest blog.
                if( resultCode ==update_contacts) {
                    return;
                } else if( resultCode ==update_email) {
                    //Email Edit
                    TextView tvEmail = (TextView)findViewById(R.id.tvEmail);
                    tvEmail.setText(AppGlobal.mMember().mEmail);
                    mMember.mEmail = AppGlobal.mMember().mEmail;
                } else if(resultCode == update_blog) {
                    mBlogRequest.getLatestBlog(mRandomKey);
                } else if (resultCode == update_lover_criteria) {
                    return;
                }else {
                    // Editors return typeName, typeVal and typeKey extras; any missing extra is
                    // read as an empty string.
                    String typeName = "";
                    if (data.hasExtra("typeName")) typeName = data.getStringExtra("typeName");
                    String typeVal = "";
                    if (data.hasExtra("typeVal")) typeVal = data.getStringExtra("typeVal");
                    String typeKey = "";
                    if (data.hasExtra("typeKey")) typeKey = data.getStringExtra("typeKey");
                    if (resultCode == update_profile) {
                        // Selection results are used only when all three extras are present and
                        // the type name is not empty.
                        if (data.hasExtra("typeName") && data.hasExtra("typeVal") && data.hasExtra("typeKey") && !data.getStringExtra("typeName").isEmpty()) {
                            // An empty value becomes the not-disclosed text, and for smoke the
                            // no-disclosed option is shown as that text too; the type key is still
                            // what gets sent.
                            updatingVal = (!typeVal.isEmpty() && (!typeName.equals("smoke") || (typeName.equals("smoke") && !typeVal.equals(getResources().getString(R.string.no_disclosed)))) ? typeVal : strNotDisclosed);
                            updatingKey = typeKey;
                            switch (typeName) {
                                case "race":
                                    TextView tvRace = (TextView) findViewById(R.id.tvRace);
                                    tvRace.setText(updatingVal);
                                    // Each case shows the value on its row and queues the type key
                                    // for sending and the shown text for committing, under the
                                    // field's server name.
                                    mUpdateProfile_pre.put("race", typeKey);
                                    mUpdateValue_pre.put("race", updatingVal);
                                    break;
                                case "location":
                                    // Location, gender and smoke ignore an empty selection, so
                                    // these fields cannot be cleared from this screen.
                                    if(!typeVal.isEmpty()) {
                                        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
                                        tvLocation.setText(updatingVal);
                                        mUpdateProfile_pre.put("location", typeKey);
                                        mUpdateValue_pre.put("location", updatingVal);
                                    }
                                    break;
                                case "relationship":
                                    TextView tvRelationship = (TextView) findViewById(R.id.tvRelationship);
                                    tvRelationship.setText(updatingVal);
                                    mUpdateProfile_pre.put("relationship", typeKey);
                                    mUpdateValue_pre.put("relationship", updatingVal);
                                    break;
                                case "gender":
                                    if(!typeVal.isEmpty()) {
                                        TextView tvGender = (TextView) findViewById(R.id.tvSex);
                                        tvGender.setText(updatingVal);
                                        mUpdateProfile_pre.put("gender", typeKey);
                                        mUpdateValue_pre.put("gender", updatingVal);
                                    }
                                    break;
                                case "height":
                                    TextView tvHeight = (TextView) findViewById(R.id.tvHeight);
                                    tvHeight.setText(updatingVal);
                                    mUpdateProfile_pre.put("height", typeKey);
                                    mUpdateValue_pre.put("height", updatingVal);
                                    break;
                                case "smoke":
                                    if(!typeVal.isEmpty()) {
                                        TextView tvSmoke = (TextView) findViewById(R.id.tvSmoke);
                                        tvSmoke.setText(updatingVal);
                                        mUpdateProfile_pre.put("smoke", typeKey);
                                        mUpdateValue_pre.put("smoke", updatingVal);
                                    }
                                    break;
                                case "bloodtype":
                                    TextView tvBloodType = (TextView) findViewById(R.id.tvBloodType);
                                    tvBloodType.setText(updatingVal);
                                    mUpdateProfile_pre.put("bloodType", typeKey);
                                    mUpdateValue_pre.put("bloodType", updatingVal);
                                    break;
                                case "bodytype":
                                    TextView tvBodyType = (TextView) findViewById(R.id.tvBodyType);
                                    tvBodyType.setText(updatingVal);
                                    mUpdateProfile_pre.put("bodyType", typeKey);
                                    mUpdateValue_pre.put("bodyType", updatingVal);
                                    break;
                                case "interest":
                                    TextView tvInterest = (TextView) findViewById(R.id.tvInterest);
                                    tvInterest.setText(updatingVal);
                                    mUpdateProfile_pre.put("interest", typeKey);
                                    mUpdateValue_pre.put("interest", updatingVal);
                                    break;
                                case "educationlevel":
                                    TextView tvEducation = (TextView) findViewById(R.id.tvEducation);
                                    tvEducation.setText(updatingVal);
                                    mUpdateProfile_pre.put("educationLevel", typeKey);
                                    mUpdateValue_pre.put("educationLevel", updatingVal);
                                    break;
                                case "religion":
                                    TextView tvReligion = (TextView) findViewById(R.id.tvReligion);
                                    tvReligion.setText(updatingVal);
                                    mUpdateProfile_pre.put("religion", typeKey);
                                    mUpdateValue_pre.put("religion", updatingVal);
                                    break;
                                case "occupation":
                                    TextView tvIndustry = (TextView) findViewById(R.id.tvIndustry);
                                    tvIndustry.setText(updatingVal);
                                    mUpdateProfile_pre.put("occupation", typeKey);
                                    mUpdateValue_pre.put("occupation", updatingVal);
                                    break;
                            }
                        }
                    } else if (resultCode == update_birthday) {
                        // Birthday from the calendar screen is queued only when a date came back.
                        if(!typeVal.isEmpty()) {
                            TextView tvBirthday = (TextView) findViewById(R.id.tvBirthday);
                            updatingVal = typeVal;
                            tvBirthday.setText(typeVal);
                            mUpdateProfile_pre.put("birthday", typeVal);
                            mUpdateValue_pre.put("birthday", typeVal);
                        }
                    } else if (resultCode == update_name) {
                        // A name is queued only when it is not blank and differs from the name
                        // already pending approval, so resubmitting the same pending name sends
                        // nothing.
                        if(!typeVal.trim().isEmpty() && (mMember.mTempName == null || mMember.mTempName.isEmpty() || !typeVal.equals(mMember.mTempName))) {
                            TextView tvName = (TextView) findViewById(R.id.tvName);
                            updatingVal = typeVal;
                            tvName.setText(typeVal);
                            mUpdateProfile_pre.put("name", typeVal);
                            mUpdateValue_pre.put("name", typeVal);
                        }
                    } else {
                        // The final branch handles the intro (request code update_intro) and any
                        // other unmatched code. It is queued when it differs from the pending
                        // intro, even if blank, which the success handler turns into the
                        // not-disclosed text.
                        if(mMember.mTempProfile == null || mMember.mTempProfile.isEmpty() || !typeVal.equals(mMember.mTempProfile)) {
                            TextView tvIntro = (TextView) findViewById(R.id.tvIntro);
                            updatingVal = typeVal;
                            tvIntro.setText(typeVal);
                            mUpdateProfile_pre.put("profile", typeVal);
                            mUpdateValue_pre.put("profile", typeVal);
                        }
                    }
                    // Flushes the queue at once; if a batch is still in flight this returns and
                    // the edits wait for its callback.
                    updateMemberData();
                }
            }
        }
    }

    /**
     * Starts a batch upload. A null list does nothing, too many files shows the limit rule, an
     * empty list hides progress, and otherwise the counters and failure lists are reset before the
     * first file is sent.
     */
    public void uploadPhotos(ArrayList<File> mFiles) {
        if(mFiles != null) {
            if(mFiles.size() > mPicker.canSelectFileCount)  {
                showProgress(false);
                SingolAlertView alert = new SingolAlertView(this);
                alert.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                        .addMessage(R.string.upload_rule_1)
                        .addButton(R.string.Confirm, null)
                        .show(this);
            } else if(mFiles.size() > 0) {
                // Go Upload
                mPickerFiles = mFiles;
                mUploadSuccessCount = 0;
                mUploadFailureCount = 0;
                mUploadFailureReason = new ArrayList<>();
                mUploadFailureExtension = new ArrayList<>();
                doUploadNextImage();
            } else {
                showProgress(false);
            }
        }
    }

    /*
     * Moves the pending changes into the submit set and sends them in one request.
     */
    public void updateMemberData() {
        // One request at a time: while a batch is in flight new edits stay in the _pre maps and
        // the finishing callback calls this again to send them.
        if (mIsUpdatingProfile) {
            return;
        }
        // Nothing queued means no request, which also ends the chain of calls from the callbacks.
        if(mUpdateProfile_pre.size() <= 0) {
            return;
        }
        String [][]mItem;
        // Merging into the submit maps keeps any entries already there, and a later edit of the
        // same field replaces the earlier value.
        synchronized(mUpdateProfile_pre) {
            for (Map.Entry<String, String> entry : mUpdateProfile_pre.entrySet()) {
                mUpdateProfile_Submit.put(entry.getKey(), entry.getValue());
                if(mUpdateValue_pre.containsKey(entry.getKey()))  mUpdateValue_Submit.put(entry.getKey(), mUpdateValue_pre.get(entry.getKey()));
            }
            // Builds the request body as [name, value] pairs in the map's iteration order, for
            // example {location, key} and {birthday, date} give a two-row array.
            mItem = new String[mUpdateProfile_Submit.size()][2];
            int i = 0;
            for (Map.Entry<String, String> entry : mUpdateProfile_Submit.entrySet()) {
                mItem[i][0] =  entry.getKey();
                mItem[i][1] =  entry.getValue();

                i++;
            }
            // The queue is emptied only after its entries are copied, so edits made from now on
            // form the next batch.
            mUpdateValue_pre.clear();
            mUpdateProfile_pre.clear();
        }
        // The flag is set before the request starts so that no other call can send a second batch
        // before the callback.
        mIsUpdatingProfile = true;

        mUpdateMemberRequest.updateMemberDetail(mItem);
    }


    /**
     * Paints the whole profile. The detail member is null on the first pass from onCreate, so
     * the global member, approval icons, row listeners and gender handling wait for the full
     * profile. The blog passed in must not be null because initMemberLatestBlog reads its content.
     */
    private void initMemberProfile(Member mBasicMember, Member mDetailMember, Blog mBlog, ArrayList<Photo> photos){
        // Returns when the fragment manager is destroyed, since the photo pager below would need
        // it after the activity has gone.
        if (getSupportFragmentManager().isDestroyed()) {
            return;
        }
        // Only the full profile (with its detail set) reaches the global member: key fields are
        // copied with empty, null-text and placeholder values stored as empty strings, it is saved,
        // then the basic and detail sets are merged into it.
        if (AppGlobal.mMember() != null && mDetailMember != null) {
            AppGlobal.mMember().mIndustry = ((mBasicMember.mIndustry == null || mBasicMember.mIndustry.isEmpty() || mBasicMember.mIndustry.equals("null") || mBasicMember.mIndustry.equals(strNotDisclosed)) ? "" : mBasicMember.mIndustry);
            AppGlobal.mMember().mLocation = ((mBasicMember.mLocation == null || mBasicMember.mLocation.isEmpty() || mBasicMember.mLocation.equals("null") || mBasicMember.mLocation.equals(strNotDisclosed)) ? "" : mBasicMember.mLocation);
            AppGlobal.mMember().mHeight = ((mBasicMember.mHeight == null || mBasicMember.mHeight.isEmpty() || mBasicMember.mHeight.equals("null") || mBasicMember.mHeight.equals(strNotDisclosed)) ? "" : mBasicMember.mHeight);
            AppGlobal.mMember().mInfo = ((mBasicMember.mInfo == null || mBasicMember.mInfo.isEmpty() || mBasicMember.mInfo.equals("null") || mBasicMember.mInfo.equals(strNotDisclosed)) ? "" : mBasicMember.mInfo);

            AppGlobal.mMember().mAge = mBasicMember.mAge;
            Member.SaveProfile(this, AppGlobal.mMember());

            // Levels 2 and 3 tell setProfileInfo which set of fields is being merged; the detail
            // set is applied second, so its values win.
            AppGlobal.mMember().setProfileInfo(mBasicMember, 2);
            AppGlobal.mMember().setProfileInfo(mDetailMember, 3);
        }
        // mMember is the screen's working copy; onActivityResult and the update callbacks compare
        // against and write to it.
        mMember.setProfileInfo(mBasicMember, 2);
        if (mDetailMember != null) mMember.setProfileInfo(mDetailMember, 3);

        // Row visibility must be set before the birthday and gender checks below, which may show
        // or hide rows again.
        showData();


        View vipExpireDateDivider = findViewById(R.id.dividerVIPExpireDate);
        LinearLayout vipExpireDateLayout = (LinearLayout) findViewById(R.id.rowVIPExpireDate);
        vipExpireDateDivider.setVisibility(View.GONE);
        vipExpireDateLayout.setVisibility(View.GONE);
        // The VIP expiry row stays hidden unless the date is non-empty and MemberHelper still
        // reports the member as VIP; the date is shown in the device time zone.
        if(mBasicMember.mVipExpireDate != null && !mBasicMember.mVipExpireDate.trim().isEmpty() && MemberHelper.isVIP(mBasicMember.mVipExpireDate)) {
            vipExpireDateDivider.setVisibility(View.VISIBLE);
            vipExpireDateLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tvVIPExpireDate)).setText(MemberHelper.toCurrentTimeZoneDate(mBasicMember.mVipExpireDate.trim()));
        }

        ((TextView) findViewById(R.id.tvName)).setText(mBasicMember.mName == null || mBasicMember.mName.trim().isEmpty() || mBasicMember.mName.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mName.trim());
        ((TextView) findViewById(R.id.tvLocation)).setText(mBasicMember.mLocation == null || mBasicMember.mLocation.trim().isEmpty() || mBasicMember.mLocation.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mLocation.trim());
        ((TextView) findViewById(R.id.tvIndustry)).setText(mBasicMember.mIndustry == null || mBasicMember.mIndustry.trim().isEmpty() || mBasicMember.mIndustry.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mIndustry.trim());
        ((TextView) findViewById(R.id.tvEducation)).setText(mBasicMember.mEducationLevel == null || mBasicMember.mEducationLevel.trim().isEmpty() || mBasicMember.mEducationLevel.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mEducationLevel.trim());
        ((TextView) findViewById(R.id.tvHeight)).setText(mBasicMember.mHeight == null || mBasicMember.mHeight.trim().isEmpty() || mBasicMember.mHeight.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mHeight.trim());
        ((TextView) findViewById(R.id.tvSmoke)).setText(mBasicMember.mSmoke == null || mBasicMember.mSmoke.trim().isEmpty() || mBasicMember.mSmoke.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mSmoke.trim());
        ((TextView) findViewById(R.id.tvReligion)).setText(mBasicMember.mReligion == null || mBasicMember.mReligion.trim().isEmpty() || mBasicMember.mReligion.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mReligion.trim());
        ((TextView) findViewById(R.id.tvRace)).setText(mBasicMember.mRace == null || mBasicMember.mRace.trim().isEmpty() || mBasicMember.mRace.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mRace.trim());
        ((TextView) findViewById(R.id.tvInterest)).setText(mBasicMember.mInterest == null || mBasicMember.mInterest.trim().isEmpty() || mBasicMember.mInterest.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mInterest.trim());
        ((TextView) findViewById(R.id.tvRelationship)).setText(mBasicMember.mRelationship == null || mBasicMember.mRelationship.trim().isEmpty() || mBasicMember.mRelationship.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mRelationship.trim());

        // Birthday row: a missing date or one starting with 1900 counts as not entered and keeps
        // the row visible so it can be filled in.
        TextView tvBirthday = (TextView) findViewById(R.id.tvBirthday);
        View dividerBirthday = findViewById(R.id.dividerBirthday);
        LinearLayout rowBirthday = (LinearLayout) findViewById(R.id.rowBirthday);

        if(mBasicMember.mBirthday == null || mBasicMember.mBirthday.trim().isEmpty() || mBasicMember.mBirthday.trim().equals(strNotDisclosed) || mBasicMember.mBirthday.trim().startsWith("1900")) {
            tvBirthday.setText(isSignup ? strPlsFillIn : strNotDisclosed);
            dividerBirthday.setVisibility(View.VISIBLE);
            rowBirthday.setVisibility(View.VISIBLE);
        } else {
            tvBirthday.setText(mBasicMember.mBirthday.trim());
            // During sign-up a real birthday hides the row, so it cannot be changed during that
            // step.
            dividerBirthday.setVisibility(isSignup ? View.GONE : View.VISIBLE);
            rowBirthday.setVisibility(isSignup ? View.GONE : View.VISIBLE);
        }

        ((TextView) findViewById(R.id.tvSex)).setText(mBasicMember.mGender == null || mBasicMember.mGender.trim().isEmpty() || mBasicMember.mGender.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : (mBasicMember.mGender.toLowerCase().trim().equals("female") ? getResources().getString(R.string.female) : (mBasicMember.mGender.toLowerCase().trim().equals("male") ? getResources().getString(R.string.male) : mBasicMember.mGender.trim() )));
        ((TextView) findViewById(R.id.tvEmail)).setText(AppGlobal.mMember().mEmail == null || AppGlobal.mMember().mEmail.trim().isEmpty() || AppGlobal.mMember().mEmail.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : AppGlobal.mMember().mEmail.trim());
        ((TextView) findViewById(R.id.tvBodyType)).setText(mBasicMember.mBodyType == null || mBasicMember.mBodyType.trim().isEmpty() || mBasicMember.mBodyType.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mBodyType.trim());
        ((TextView) findViewById(R.id.tvBloodType)).setText(mBasicMember.mBloodType == null || mBasicMember.mBloodType.trim().isEmpty() || mBasicMember.mBloodType.trim().equals(strNotDisclosed) ? (isSignup ? strPlsFillIn : strNotDisclosed) : mBasicMember.mBloodType.trim());

        TextView tvSelfIntro = (TextView) findViewById(R.id.tvIntro);
        // Intro counts as empty when it contains the placeholder text, not only when it equals it;
        // an empty placeholder is skipped because every string contains the empty string.
        if(mBasicMember.mInfo == null || mBasicMember.mInfo.trim().isEmpty() || (!strNotDisclosed.isEmpty() && mBasicMember.mInfo.trim().contains(strNotDisclosed))) {
            tvSelfIntro.setText(isSignup ? strPlsFillIn : strNotDisclosed);

        } else {
            tvSelfIntro.setText(mBasicMember.mInfo.trim());
        }


        // Photos and blog are painted after the text rows on both passes.
        initMemberPhoto(photos);
        initMemberLatestBlog(mBlog);

        if (mDetailMember != null) {

            // Name icon states: no pending name hides it; a pending name with an empty approval
            // flag shows waiting; a flag that parses to false shows unapproved; a flag that parses
            // to true hides it.
            if (mDetailMember.mTempName != null && !mDetailMember.mTempName.trim().isEmpty()) {
                if (mDetailMember.mNameApproved != null && !mDetailMember.mNameApproved.trim().isEmpty()) {
                    // Boolean.valueOf gives true only for the text true in any case; any other
                    // text counts as not approved.
                    boolean isNameApproved = Boolean.valueOf(mDetailMember.mNameApproved.trim());
                    if (!isNameApproved) {
                        ((ImageView) findViewById(R.id.ivNameIcon)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.ivNameIcon)).setImageResource(R.drawable.unapproved);
                    } else {
                        ((ImageView) findViewById(R.id.ivNameIcon)).setVisibility(View.GONE);
                    }
                } else {
                    ((ImageView) findViewById(R.id.ivNameIcon)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.ivNameIcon)).setImageResource(R.drawable.waiting_approved);
                }
            } else {
                ((ImageView) findViewById(R.id.ivNameIcon)).setVisibility(View.GONE);
            }
            if (mDetailMember.mTempProfile != null && !mDetailMember.mTempProfile.trim().isEmpty()) {
                if (mDetailMember.mProfileApproved != null && !mDetailMember.mProfileApproved.trim().isEmpty()) {
                    boolean isProfileApproved = Boolean.valueOf(mDetailMember.mProfileApproved.trim());
                    if (!isProfileApproved) {
                        ((ImageView) findViewById(R.id.ivIntroIcon)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.ivIntroIcon)).setImageResource(R.drawable.unapproved);
                    } else {
                        ((ImageView) findViewById(R.id.ivIntroIcon)).setVisibility(View.GONE);
                    }
                } else {
                    ((ImageView) findViewById(R.id.ivIntroIcon)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.ivIntroIcon)).setImageResource(R.drawable.waiting_approved);
                }
            } else {
                ((ImageView) findViewById(R.id.ivIntroIcon)).setVisibility(View.GONE);
            }

            // One listener serves every row and branches on the view id.
            RowItemListener mRowItemListener = new RowItemListener();

            ((LinearLayout)findViewById(R.id.rowName)).setOnClickListener(mRowItemListener);
            ((LinearLayout)findViewById(R.id.rowName)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowBirthday)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowBirthday)).setClickable(true);

            ((LinearLayout) findViewById(R.id.rowSex)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowEmail)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowEmail)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowLocation)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowLocation)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowIndustry)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowIndustry)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowEducation)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowEducation)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowHeight)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowHeight)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowBodyType)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowBodyType)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowBloodType)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowBloodType)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowSmoke)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowSmoke)).setClickable(true);

            ((LinearLayout) findViewById(R.id.rowReligion)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowReligion)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowRace)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowRace)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowInterest)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowInterest)).setClickable(true);
            ((LinearLayout) findViewById(R.id.rowRelationship)).setOnClickListener(mRowItemListener);
            ((LinearLayout) findViewById(R.id.rowRelationship)).setClickable(true);
            ((LinearLayout)findViewById(R.id.rowIntro)).setOnClickListener(mRowItemListener);
            ((LinearLayout)findViewById(R.id.rowIntro)).setClickable(true);

            // The write-more row is wired only during sign-up, and the gender row is clickable
            // only then.
            if(isSignup) {
                ((LinearLayout)findViewById(R.id.rowWriteMore)).setOnClickListener(mRowItemListener);
                ((LinearLayout)findViewById(R.id.rowWriteMore)).setClickable(true);
                ((LinearLayout) findViewById(R.id.rowSex)).setClickable(true);
            } else {
                ((LinearLayout) findViewById(R.id.rowSex)).setClickable(false);
            }

            // A known gender is normalised to female or male, matching either the localised female
            // label or the English word, and its row is hidden; during sign-up an unknown gender
            // leaves the row visible so it can be set.
            if (mBasicMember.mGender != null && !mBasicMember.mGender.isEmpty()) {
                if(mBasicMember.mGender.equals(getResources().getString(R.string.female)) || mBasicMember.mGender.trim().toLowerCase().equals("female")) {
                    mMember.mGender = "female";
                } else {
                    mMember.mGender = "male";
                }
                ((LinearLayout) findViewById(R.id.rowSex)).setVisibility(View.GONE);
                findViewById(R.id.dividerSex).setVisibility(View.GONE);
            } else {
                if (isSignup) {
                    ((LinearLayout) findViewById(R.id.rowSex)).setVisibility(View.VISIBLE);
                    findViewById(R.id.dividerSex).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Routes row taps: write-more expands to all rows, birthday opens a date picker, and other
     * rows open an editor with the current values as extras.
     */
    class RowItemListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Expanding is one-way; nothing in this screen collapses the rows again.
            if(view.getId() == R.id.rowWriteMore) {
                //Show Data
                ((LinearLayout)findViewById(R.id.rowWriteMore)).setVisibility(View.GONE);
                showAllData = true;
                showData();
            } else if(view.getId() == R.id.rowBirthday){
                Calendar c = Calendar.getInstance();
                // The picker opens on the stored birthday, except for a 1900 date during sign-up
                // or a blank value, which open 18 years before today.
                if(mMember.mBirthday != null && !mMember.mBirthday.trim().isEmpty() && !(mMember.mBirthday.trim().startsWith("1900") && isSignup)) {
                    // The stored birthday must be in year-month-day form with numeric parts; a
                    // different form throws on parsing.
                    String[] arBirth = mMember.mBirthday.split(Pattern.quote("-"));
                    c.set(Calendar.YEAR, Integer.parseInt(arBirth[0]));
                    c.set(Calendar.MONTH, Integer.parseInt(arBirth[1]) - 1);
                    c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(arBirth[2]));
                } else {
                    c.add(Calendar.YEAR, -18);
                }

                // The shared listener handles the chosen date, formats it and queues it.
                DatePickerDialog dialog = new DatePickerDialog(SelfProfileActivity.this, R.style.DatePickerDialogTheme, datePickerDialog, c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));

                //Prevent age below min
                Calendar maxDate = Calendar.getInstance();
                // Latest date allowed is today minus 18 years, so the chosen age is at least 18.
                maxDate.add(Calendar.YEAR, -18);
                c.set(Calendar.HOUR_OF_DAY,c.getMaximum(Calendar.HOUR_OF_DAY));
                c.set(Calendar.MINUTE,c.getMaximum(Calendar.MINUTE));
                c.set(Calendar.SECOND,c.getMaximum(Calendar.SECOND));
                c.set(Calendar.MILLISECOND,c.getMaximum(Calendar.MILLISECOND));
                dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                //Prevent age greater than max
                Calendar minDate = Calendar.getInstance();
                // Earliest date allowed is today minus 71 years plus one day, at the start of that
                // day, so the chosen age is at most 70.
                minDate.add(Calendar.YEAR, -71);
                minDate.add(Calendar.DATE, 1);
                //Fix time to minimum & 00:00
                minDate.set(Calendar.HOUR_OF_DAY,minDate.getMinimum(Calendar.HOUR_OF_DAY));
                minDate.set(Calendar.MINUTE,minDate.getMinimum(Calendar.MINUTE));
                minDate.set(Calendar.SECOND,minDate.getMinimum(Calendar.SECOND));
                minDate.set(Calendar.MILLISECOND,minDate.getMinimum(Calendar.MILLISECOND));
                dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                dialog.show();
            } else if(view.getId() == R.id.rowVIPExpireDate) {

            } else {
                // Name and intro use the text editor, email its own screen, and all other rows the
                // type selection screen.
                Intent mIntent;
                if(view.getId() == R.id.rowName) {
                    mIntent = new Intent(view.getContext(), ProfileTextEditActivity.class);
                } else if (view.getId() == R.id.rowIntro) {
                    mIntent = new Intent(view.getContext(), ProfileTextEditActivity.class);
                } else if (view.getId() == R.id.rowEmail) {
                    mIntent = new Intent(view.getContext(), ChangeEmailActivity.class);
                }else if(view.getId() == R.id.rowBirthday){
                    mIntent = new Intent(view.getContext(), CalendarActivity.class);
                } else {
                    mIntent = new Intent(view.getContext(), TypeSelectionActivity.class);
                }
                switch (view.getId()) {
                    case R.id.rowName:
                        mIntent.putExtra("valName", "name");
                        // The not-disclosed text is sent as empty so the editor starts blank; the
                        // intro case below does the same.
                        mIntent.putExtra("displayVal", (mMember.mName.equals(strNotDisclosed) ? "" : mMember.mName));
                        mIntent.putExtra("tempVal", mMember.mTempName);
                        mIntent.putExtra("valApproved", mMember.mNameApproved);
                        break;
                    case R.id.rowReligion:
                        mIntent.putExtra("emptySelectionVal",  getResources().getString(R.string.dun_display));
                        mIntent.putExtra("typeName", "religion");
                        mIntent.putExtra("typeKey", mMember.mReligionKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.religion));
                        break;
                    case R.id.rowBodyType:
                        mIntent.putExtra("emptySelectionVal",  getResources().getString(R.string.dun_display));
                        mIntent.putExtra("typeName", "bodytype");
                        mIntent.putExtra("typeKey", mMember.mBodyTypeKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.bodytype));
                        break;
                    case R.id.rowEducation:
                        mIntent.putExtra("typeName", "educationlevel");
                        mIntent.putExtra("emptySelectionVal",  getResources().getString(R.string.dun_display));
                        mIntent.putExtra("typeKey", mMember.mEducationLevelKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.educationlevel));
                        break;
                    case R.id.rowBloodType:
                        mIntent.putExtra("emptySelectionVal",  getResources().getString(R.string.dun_display));
                        mIntent.putExtra("typeName", "bloodtype");
                        mIntent.putExtra("typeKey", mMember.mBloodTypeKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.bloodtype));
                        break;
                    case R.id.rowBirthday:
                        mIntent.putExtra("typeName", "birthday");
                        mIntent.putExtra("typeVal", mMember.mBirthday);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.birthday));
                        break;

                    case R.id.rowHeight:
                        mIntent.putExtra("emptySelectionVal",  getResources().getString(R.string.dun_display));
                        mIntent.putExtra("typeName", "height");
                        mIntent.putExtra("typeKey", mMember.mHeightKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.height));
                        break;
                    case R.id.rowIndustry:
                        mIntent.putExtra("typeName", "occupation");
                        mIntent.putExtra("emptySelectionVal",  getResources().getString(R.string.dun_display));
                        mIntent.putExtra("typeKey", mMember.mIndustryKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.occupation));
                        break;
                    case R.id.rowLocation:
                        mIntent.putExtra("typeName", "location");
                        mIntent.putExtra("typeKey", mMember.mLocationKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.location));
                        break;
                    case R.id.rowRelationship:
                        mIntent.putExtra("typeName", "relationship");
                        mIntent.putExtra("typeKey", mMember.mRelationshipKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.relationship));
                        break;
                    case R.id.rowSex:
                        mIntent.putExtra("typeName", "gender");
                        mIntent.putExtra("typeKey", mMember.mGender);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.gender));
                        break;
                    case R.id.rowSmoke:
                        mIntent.putExtra("typeName", "smoke");
                        mIntent.putExtra("typeKey", mMember.mSmokeKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.smoke));
                        break;
                    case R.id.rowRace:
                        mIntent.putExtra("emptySelectionVal",  getResources().getString(R.string.dun_display));
                        mIntent.putExtra("typeName", "race");
                        mIntent.putExtra("typeKey", mMember.mRaceKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.race));
                        break;
                    case R.id.rowInterest:
                        mIntent.putExtra("typeName", "interest");
                        mIntent.putExtra("typeKey", mMember.mInterestKey);
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.interest));
                        break;
                    case R.id.rowIntro:
                        mIntent.putExtra("valName", "profile");
                        mIntent.putExtra("displayVal", (mMember.mInfo.equals(strNotDisclosed)  ? "" : mMember.mInfo));
                        mIntent.putExtra("tempVal", mMember.mTempProfile);
                        mIntent.putExtra("valApproved", mMember.mProfileApproved);
                        break;
                }
                // Request code by row: birthday gives update_birthday, name update_name, intro
                // update_intro, email update_email, and everything else update_profile.
                getActivity(view).startActivityForResult(mIntent, (view.getId() == R.id.rowBirthday ? update_birthday : (view.getId() == R.id.rowName ? update_name : (view.getId() == R.id.rowIntro ? update_intro : (view.getId() == R.id.rowEmail ? update_email : update_profile)))));
            }
        }
    }

    /**
     * Handles displaying the rows based on what level of detail was shown.
     *
     */
    private void showData() {
        // Full mode shows the extra rows, with location and race following their settings and
        // gender appearing only after the full profile has loaded; compact mode hides birthday,
        // gender, email, body type and blood type and offers write-more.
        if(showAllData) {
            ((LinearLayout) findViewById(R.id.rowLocation)).setVisibility(showLocation ? View.VISIBLE : View.GONE);

            ((LinearLayout) findViewById(R.id.rowBirthday)).setVisibility(View.VISIBLE);
            findViewById(R.id.dividerBirthday).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.rowEmail)).setVisibility(View.VISIBLE);
            findViewById(R.id.dividerEmail).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.rowBodyType)).setVisibility(View.VISIBLE);
            findViewById(R.id.dividerBodyType).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.rowBloodType)).setVisibility(View.VISIBLE);
            findViewById(R.id.dividerBloodType).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.rowWriteMore)).setVisibility(View.GONE);

            ((LinearLayout) findViewById(R.id.rowRace)).setVisibility(showRace ? View.VISIBLE : View.GONE);
            findViewById(R.id.dividerRace).setVisibility(showRace ? View.VISIBLE : View.GONE);

            ((LinearLayout) findViewById(R.id.rowSex)).setVisibility(mProfileIsLoaded ? View.VISIBLE : View.GONE);
            // Until the full profile is known the gender row stays hidden, because its value and
            // whether it may be edited come from initMemberProfile.
            findViewById(R.id.dividerSex).setVisibility(mProfileIsLoaded ? View.VISIBLE : View.GONE);
        } else {
            ((LinearLayout) findViewById(R.id.rowLocation)).setVisibility(showLocation ? View.VISIBLE : View.GONE);

            ((LinearLayout) findViewById(R.id.rowBirthday)).setVisibility(View.GONE);
            findViewById(R.id.dividerBirthday).setVisibility(View.GONE);

            ((LinearLayout) findViewById(R.id.rowSex)).setVisibility(View.GONE);
            findViewById(R.id.dividerSex).setVisibility(View.GONE);

            ((LinearLayout) findViewById(R.id.rowEmail)).setVisibility(View.GONE);
            findViewById(R.id.dividerEmail).setVisibility(View.GONE);

            ((LinearLayout) findViewById(R.id.rowBodyType)).setVisibility(View.GONE);
            findViewById(R.id.dividerBodyType).setVisibility(View.GONE);

            ((LinearLayout) findViewById(R.id.rowBloodType)).setVisibility(View.GONE);
            findViewById(R.id.dividerBloodType).setVisibility(View.GONE);


            ((LinearLayout) findViewById(R.id.rowRace)).setVisibility(showRace ? View.VISIBLE : View.GONE);
            findViewById(R.id.dividerRace).setVisibility(showRace ? View.VISIBLE : View.GONE);

            ((LinearLayout) findViewById(R.id.rowWriteMore)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Errors from the member request close the screen after the alert, unless the member is sent
     * to log in again.
     */
    @Override
    public void didMemberRequest_Error (MemberRequest request, int statusCode, String _message, ETConnection.ConnectionErrorType errorType, int error_subCode) {
        if (GeneralHelper.isForceReLogin(this, errorType, error_subCode)){
            return;
        }
        // The helper builds the message from the error type and status, then finishing follows the
        // Confirm tap.
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, _message, errorType, this, request, statusCode, error_subCode), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Shows a pager of photos or an add-photo button. The pager is used when there is at least one
     * photo, a single photo has a URL, and during sign-up either several photos exist or
     * mShowEmptyPhoto is false.
     */
    private void initMemberPhoto(ArrayList<Photo> arPhoto) {
        ImageView ivAddPhoto = (ImageView)findViewById(R.id.ivAddPhoto);
        ImageView ivAddPhotoOnClick = (ImageView)findViewById(R.id.ivAddPhotoOnClick);

        // With one placeholder photo and no URL, as on the first pass from onCreate with nothing
        // cached, the add-photo button is shown.
        if (arPhoto != null && arPhoto.size() != 0
                && (arPhoto.size() != 1 || (arPhoto.get(0).mPhotoURL != null && !arPhoto.get(0).mPhotoURL.isEmpty()))
                && (arPhoto.size() > 1 || !isSignup || !mShowEmptyPhoto)) {
            ivAddPhoto.setVisibility(View.GONE);
            ivAddPhotoOnClick.setVisibility(View.GONE);
            arPhotos = arPhoto;
            // Every URL's _s2 marker is replaced by _s1 before the fragments load.
            for(Photo tmp:arPhotos) {
                tmp.mPhotoURL = tmp.mPhotoURL.replace("_s2", "_s1");
            }
            // Page count is fixed when the adapter is built; a new photo list always builds a new
            // adapter.
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), arPhotos.size(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("ProfileTest","isSignup:" + isSignup);
                    if (isSignup) return;
                    Intent mIntent = new Intent(view.getContext(), UploadPhotoActivity.class);
                    startActivityForResult(mIntent,requestCode_PhotoUploadActivity);
                }
            });

            mPager = (ViewPager) findViewById(R.id.VPMemberPhoto);
            mPager.setVisibility(View.VISIBLE);
            mPager.setAdapter(mAdapter);
            // Keeps two pages on each side alive, so nearby photo fragments are not rebuilt while
            // swiping.
            mPager.setOffscreenPageLimit(2);
            mPager.setAlpha(0.9f);

            mIndicator = (ScrollingPagerIndicator) findViewById(R.id.indicator);
            // The indicator is attached only for several photos and hidden for a single one.
            if(arPhoto.size() > 1) {
                mIndicator.setVisibility(View.VISIBLE);
                mIndicator.attachToPager(mPager);
            } else {
                mIndicator.setVisibility(View.GONE);
            }
        }else{
            // The add-photo tap leads to the upload flow; any pager from before is hidden.
            ivAddPhoto.setVisibility(View.VISIBLE);
            ivAddPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivAddPhoto.setImageDrawable(getResources().getDrawable(R.drawable.add_photo));
            ivAddPhotoOnClick.setVisibility(View.VISIBLE);
            ivAddPhotoOnClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    uploadPhoto();
                }
            });
            if(mPager != null) mPager.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the latest blog outside sign-up. The row tap depends on whether content exists: none
     * starts a right check that may open the blog editor, existing content opens the member's own
     * blog list for result update_blog.
     */
    private void initMemberLatestBlog(final Blog blog) {
        mBlog = blog;
        LinearLayout rowBlog_main = (LinearLayout)findViewById(R.id.rowBlog_main);
        rowBlog_main.setVisibility(isSignup ? View.GONE : View.VISIBLE);

        if (!isSignup) {
            LinearLayout rowBlog = (LinearLayout)findViewById(R.id.rowBlog);
            ((TextView) findViewById(R.id.tvBlog)).setText((blog.mBlogContent == null ? "" : blog.mBlogContent.trim()));
            rowBlog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Null content means no blog yet, so the right check runs first with progress
                    // shown; its answer arrives in didBlogRequest_CheckRight or
                    // didBlogRequest_Error.
                    if (blog.mBlogContent == null) {
                        showProgress(true);
                        mBlogRequest.checkRight();
                    } else {
                        Intent i = BlogListContainerActivity.newIntent(SelfProfileActivity.this, false, false, true, false, true, getResources().getString(R.string.blog_list_my_title), "", true, true);
                        startActivityForResult(i, update_blog);
                    }
                }
            });
        }
    }

    /**
     * Validates required fields and shows one alert listing each missing one, returning true when
     * any is missing. Checks are skipped while the placeholder is still the loading text, so
     * nothing is required before the real profile arrives.
     */
    private boolean hasInvalidField() {
        if(mMember != null && !strNotDisclosed.equals(getResources().getString(R.string.not_disclosed_loading))) {
            String msg = "";
            // IF Gender or Birthday is Not Disclosed (Loading) then skip validate
            if((mMember.mName == null || mMember.mName.trim().isEmpty() || mMember.mName.trim().equals("null") || mMember.mName.trim().equals(strNotDisclosed) || mMember.mName.trim().equals(strPlsFillIn))  && (mMember.mTempName == null || mMember.mTempName.trim().isEmpty() || mMember.mTempName.trim().equals("null") || mMember.mTempName.trim().equals(strNotDisclosed) || mMember.mTempName.trim().equals(strPlsFillIn))) {
                // A name passes if either the stored name or the pending temp name holds a real
                // value, so a name waiting for approval is enough.
                msg = msg + (msg.isEmpty() ? "" : "\n")  + getResources().getString(R.string.error_field_required_dynamic, getResources().getString(R.string.name));
            }
            // A birthday starting with 1900 counts as missing, and its row is forced visible so
            // the member can fill it in even in compact mode.
            if(mMember.mBirthday == null || mMember.mBirthday.trim().isEmpty() || mMember.mBirthday.trim().equals("null") || mMember.mBirthday.trim().equals(strNotDisclosed) || mMember.mBirthday.trim().equals(strPlsFillIn) || mMember.mBirthday.trim().startsWith("1900")) {
                msg = msg + (msg.isEmpty() ? "" : "\n")  + getResources().getString(R.string.error_field_required_dynamic, getResources().getString(R.string.birthday));

                LinearLayout rowBirthday = (LinearLayout) findViewById(R.id.rowBirthday);
                View dividerBirthday = findViewById(R.id.dividerBirthday);
                dividerBirthday.setVisibility(View.VISIBLE);
                rowBirthday.setVisibility(View.VISIBLE);
            }
            if(mMember.mGender == null || mMember.mGender.trim().isEmpty() || mMember.mGender.trim().equals("null") || mMember.mGender.trim().equals(strNotDisclosed) || mMember.mGender.trim().equals(strPlsFillIn)) {
                msg = msg + (msg.isEmpty() ? "" : "\n")  + getResources().getString(R.string.error_field_required_dynamic, getResources().getString(R.string.gender));
            }
            // Location is required only when the build shows the location row.
            if(showLocation) {
                if(mMember.mLocation == null || mMember.mLocation.trim().isEmpty() || mMember.mLocation.trim().equals("null") || mMember.mLocation.trim().equals(strNotDisclosed) || mMember.mLocation.trim().equals(strPlsFillIn)) {
                    msg = msg + (msg.isEmpty() ? "" : "\n") + getResources().getString(R.string.error_field_required_dynamic, getResources().getString(R.string.location));
                }
            }

            if (!msg.isEmpty()) {
                SingolAlertView alert = new SingolAlertView(this);
                alert.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                        .addMessage(msg).addButton(R.string.Confirm, null)
                        .show(this);

                return true;
            }
        }
        return false;
    }

    /**
     * Back during sign-up is blocked until the profile has loaded and all required fields are
     * filled; then the first press shows a toast and the second opens the home screen instead of
     * finishing. Outside sign-up a valid profile gets normal key handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(isSignup && !mProfileIsLoaded) {
            return false;
        } else if(hasInvalidField()) {
            return false;
        }

        if(isSignup && keyCode == KeyEvent.KEYCODE_BACK) {
            // If the home intent cannot be started the process exits.
            if (_canExitApp) {
                try {
                    Intent startMain = new Intent();
                    startMain.setAction(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startActivity(startMain);
                } catch (Exception ex) {
                    System.exit(0);
                }
            } else {
                _canExitApp = true;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.Alert_Message_Close_App), Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves one MemberPhotoFragment per photo from arPhotos; the size is fixed at construction,
     * so arPhotos must not shrink while this adapter is in use.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;
        private View.OnClickListener mOnClickListener;

        public ImagePagerAdapter(FragmentManager fm, int size, View.OnClickListener onClickListener) {
            super(fm);

            mSize = size;
            mOnClickListener = onClickListener;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its photo by position and the shared click listener, which opens the
            // photo manager outside sign-up.
            MemberPhotoFragment item = MemberPhotoFragment.newInstance(position, arPhotos.get(position), null);
            setOnClickListener(item, mOnClickListener);
            return item;
        }


        // Retries until the fragment's image view has been created.
        public void setOnClickListener(final MemberPhotoFragment fragment, final View.OnClickListener onClickListener) {
            // The fragment's image view exists only after its view is created, so when it is not
            // ready the listener is set again after 1000 ms on a new Handler, repeating until it
            // succeeds.
            if(fragment != null && fragment.mImageView != null) {
                fragment.mImageView.setOnClickListener(onClickListener);
            } else {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setOnClickListener(fragment, onClickListener);
                    }
                }, 1000);
            }
        }

        /**
         * Takes the page out of the pager container by casting the object to a View.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    public void didRequestAppStatus(WebViewRequest request, int statusCode, String _message){
        //Not use
    }
    public void didRequestUpdateDeviceToken(WebViewRequest request, int statusCode){
        //Not use
    }
    public void didRequestSocialMediaLogin(WebViewRequest request, int statusCode, boolean isCancelled, TokenInfo response, String _message){
        //Not use
    }

    public void didBlogRequest_AddBlogInnerReply(String errorMessage){
        //Not use
    }
    public void didBlogRequest_AddBlogReply(String errorMessage){
        //Not use
    }
    public void didBlogRequest_LikeBlogFinished(String errorMessage){
        //Not use
    }
    public void didGroupedApiRequestReopenFinished(boolean isCancelled,  String errorMessage, JSONObject result1){
        //Not use
    }
    public void didGroupedApiRequestCheckAutoLogin(String _message, TokenInfo tokenInfo){
        //Not use
    }
    public void didGroupedApiRequestAfterLoginFinished(boolean isCancelled, String _message, JSONObject response){
        //Not use
    }
    /**
     * Blog errors hide progress first. Status 5 means the right was refused and runs the same
     * handling as the check callback, keeping extra_Code as the redirect type and the dialog data;
     * other errors show an alert and reload the latest blog when confirmed.
     */
    public void didBlogRequest_Error(BlogRequest request, int statusCode, String _message, int extra_Code, int blog_count, ETConnection.ConnectionErrorType errorType, int error_subCode, ArrayList<PhoneCountryCode> listPhoneCountryCode, String mPlatform, String mPhone, String mBlogPKey, String mReplyPKey, DialogData mDialogData){
        showProgress(false);
        if (GeneralHelper.isForceReLogin(this, errorType, error_subCode)){
            return;
        }
        if (statusCode == 5) {
            isHasRight = false;
            this.apiMessage = _message;
            this.redirectActionType = extra_Code;
            this.mDialogData = mDialogData;
            doCheckBlogRightAction();
        } else {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, _message, errorType, this, request, statusCode, error_subCode), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBlogRequest.getLatestBlog(mRandomKey);
                }
            });
        }
    }
    public void didBlogRequest_checkBlogReplyRight(BlogRequest request, int statusCode, int canReply, String apiMessage, int extra_Code, ArrayList<PhoneCountryCode> listPhoneCountryCode, String mPlatform, String mPhone, DialogData mDialogData){
        //Not use
    }
    public void didBlogRequest_getBlogReplyInnerList(BlogRequest request, String mBlogPKey, int requestCount, ArrayList<BlogReply> arReplies, ArrayList<BlogReply> innerReplys, String _message, boolean willGetNewReplies, boolean hasMoreReplies){
        //Not use
    }
    public void didBlogRequest_GetBlogReplyList(BlogRequest request, String mBlogPKey, int requestCount, ArrayList<BlogReply> arReplies, String _message, boolean willGetNewReplies, boolean hasMoreReplies){
        //Not use
    }

    /**
     * Stores the right check result and message, resets the redirect type to 0 so a refusal shows
     * the dialog rather than the payment screen, then acts.
     */
    public void didBlogRequest_CheckRight(boolean isHasRight, String apiMessage){
        showProgress(false);
        this.isHasRight = isHasRight;
        this.apiMessage = apiMessage;
        redirectActionType = 0;
        doCheckBlogRightAction();
    }

    /**
     * Runs the blog-right decision after any server message is confirmed: with the right the blog
     * editor opens, otherwise redirect type 1 opens the payment plan and any other type shows the
     * stored dialog.
     */
    public void doCheckBlogRightAction(){
        View.OnClickListener listener = view -> {
            if (isHasRight){
                startActivity(new Intent(SelfProfileActivity.this, BlogCreateActivity.class));
            }else{
                if (redirectActionType == 1){
                    showVipView();
                }else{
                    DialogHelper.SharedHelper().showDialog(mDialogData, dialogCallBack);
                }
            }
        };

        // An empty or null message skips the alert and the decision runs at once.
        if (apiMessage != null && !apiMessage.isEmpty()) new SingolAlertView(this)
                .setTitle(R.string.Activity_Msg_Alert_Title)
                .addMessage(apiMessage)
                .addButton(R.string.Confirm, listener)
                .show(this);
        else listener.onClick(null);
    }
    /**
     * Callback passed to DialogHelper when the right dialog is shown.
     */
    private ActivityResultHelper.Callback dialogCallBack = (requestCode, resultCode, data) -> {
        DialogHelper.RequestCode_TrialBecomeVIP.intValue();
    };
}
