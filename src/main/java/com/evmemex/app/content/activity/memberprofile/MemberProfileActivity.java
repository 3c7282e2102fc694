package com.evmemex.app.content.activity.memberprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.blog.list.BlogListContainerActivity;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatMsgPopupActivity;
import com.evmemex.app.content.activity.managephoto.MemberPhotoFragment;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.BlogReply;
import com.evmemex.app.request.BookMarkRequest;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.GroupedApiRequest;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.Notice;
import com.evmemex.app.request.Photo;
import com.evmemex.app.request.ReportUserRequest;
import com.evmemex.app.request.YesNoHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Another member's profile. It paints at once from the member another screen cached with
 * setTempMemberData, then loads the full profile, photos and latest blog. The member can be
 * liked, chatted with, bookmarked, and reported (which blocks them) or unblocked.
 * Extras: randomKey, userKey (pkey), position, comeFrom. After a report the result carries
 * RemovedBlogUserPkey (the member's random key) so blog lists drop that member's posts.
 */
public class MemberProfileActivity extends AppCompatActivity implements GroupedApiRequest.Delegate, BookMarkRequest.UpdateDelegate, ReportUserRequest.Delegate, YesNoHelper.YesNoHelperDelegate {

    private static final int RequestCode_ReportReason = 1;
    private static final int RequestCode_BlogList = 2;

    /**
     * Members handed over by other screens before opening this one, keyed by pkey.
     */
    private static Map<String, Member> tmpData = new LinkedHashMap<>();

    public static void setTempMemberData(Member data) {
        tmpData.put(data.mPkey, data);
    }

    public static void setTempMemberData(Blog data) {
        setTempMemberData(data.mUserPKey, data.mRandomKey, data.mName, data.mAge, data.mPhoto, data.mGender);
    }

    public static void setTempMemberData(BlogReply data) {
        setTempMemberData(data.mUserPkey, data.mRandomKey, data.mName, data.mAge, data.mPhoto, null);
    }

    public static void setTempMemberData(Notice data) {
        setTempMemberData(data.mUserPKey, data.mRandomKey, data.mName, data.mAge, data.mPhoto, data.mGender);
    }

    // The listing rows carry only these member fields.
    private static void setTempMemberData(String pkey, String randomKey, String name, String age, String photo, String gender) {
        Member member = new Member();
        member.mPkey = pkey;
        member.mRandomKey = randomKey;
        member.mName = name;
        member.mAge = age;
        member.mPhoto = photo;
        member.mGender = gender;
        setTempMemberData(member);
    }

    /**
     * Returns an empty Member when nothing is cached for the key.
     */
    public static Member getTempMemberData(String pkey) {
        if (tmpData.containsKey(pkey)) return tmpData.get(pkey);
        return new Member();
    }

    public static void removeTempMemberData(String pkey) {
        tmpData.remove(pkey);
    }

    private String mRandomKey = "";
    private String mUserKey = "";
    private Member mMember;
    private Blog mBlog;
    private GroupedApiRequest mGroupedApiRequest;
    private BookMarkRequest mBookMarkRequest;
    private ReportUserRequest mReportUserRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        if (intent.getStringExtra("randomKey") != null) mRandomKey = intent.getStringExtra("randomKey");
        if (intent.getStringExtra("userKey") != null) mUserKey = intent.getStringExtra("userKey");

        mMember = getTempMemberData(mUserKey);
        if (mMember.mPkey == null) mMember.mPkey = mUserKey;
        if (mMember.mRandomKey == null) mMember.mRandomKey = mRandomKey;
        showMember(null);

        mGroupedApiRequest = new GroupedApiRequest(this);
        mGroupedApiRequest.mDelegate = this;
        mBookMarkRequest = new BookMarkRequest(this);
        mBookMarkRequest.mUpdateDelegate = this;
        mReportUserRequest = new ReportUserRequest(this);
        mReportUserRequest.mDelegate = this;
        YesNoHelper.getSharedHelper(this).addDelegate(this);

        findViewById(R.id.btnLike).setOnClickListener(v -> {
            mMember.mIsLiked = true;
            showButtons();
            YesNoHelper.getSharedHelper(this).addYesNo(mMember, true, false);
        });
        findViewById(R.id.btnChat).setOnClickListener(v -> {
            Intent chat = new Intent(v.getContext(), ChatDetailActivity.class);
            chat.putExtra("memberKey", mMember.mPkey);
            chat.putExtra("randomKey", mMember.mRandomKey);
            chat.putExtra("memberPhoto", mMember.mPhoto);
            chat.putExtra("memberName", mMember.mName);
            chat.putExtra("memberAge", mMember.mAge);
            chat.putExtra("memberLocation", mMember.mLocation);
            chat.putExtra("memberIndustry", mMember.mIndustry);
            chat.putExtra("isBlocked", mMember.mIsBlackListed);
            startActivity(chat);
        });
        findViewById(R.id.btnFreeSend).setOnClickListener(v -> {
            Intent free = new Intent(v.getContext(), UserBCChatMsgPopupActivity.class);
            free.putExtra("receiverKey", mMember.mRandomKey);
            startActivity(free);
        });
        findViewById(R.id.btnBookmark).setOnClickListener(v -> {
            showProgress(true);
            if (mMember.mIsBookmarked) mBookMarkRequest.removeBookMark(mRandomKey);
            else mBookMarkRequest.addBookMark(mRandomKey);
        });
        findViewById(R.id.btnBlock).setOnClickListener(v -> {
            if (mMember.mIsBlackListed) {
                new SingolAlertView(this).setTitle(R.string.remove_report_user_title).addMessage(R.string.remove_report_user_content)
                        .addButton(R.string.Cancel, null)
                        .addButton(R.string.Confirm, button -> {
                            showProgress(true);
                            mReportUserRequest.removeReportUser(mMember.mPkey);
                        }).show(this);
            } else {
                // The report reason is picked first; the report also blocks the member.
                Intent reason = new Intent(v.getContext(), TypeSelectionActivity.class);
                reason.putExtra("typeName", "reportblogreason");
                reason.putExtra("typeTitle", getResources().getString(R.string.action_report_user));
                startActivityForResult(reason, RequestCode_ReportReason);
            }
        });
        findViewById(R.id.rowBlog).setOnClickListener(v -> {
            Intent blogs = BlogListContainerActivity.newIntent(this, false, true, false, false, true,
                    mMember.mName == null ? "" : mMember.mName, mRandomKey, false, true);
            startActivityForResult(blogs, RequestCode_BlogList);
        });

        showProgress(true);
        mGroupedApiRequest.doGetMemberProfile(mRandomKey);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "MemberProfileActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YesNoHelper.getSharedHelper(this).removeDelegate(this);
        removeTempMemberData(mUserKey);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == RequestCode_ReportReason) {
            String reasonKey = data.getStringExtra("typeKey");
            if (reasonKey == null || reasonKey.isEmpty()) return;
            showProgress(true);
            mReportUserRequest.addReportUser(mMember.mPkey, reasonKey);
        } else if (requestCode == RequestCode_BlogList && data.hasExtra("RemovedBlogUserPkey")) {
            // The member was reported from their blog list: pass that on to the caller.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty() && !text.equals("null");
    }

    private void showMember(ArrayList<Photo> photos) {
        String name = hasText(mMember.mName) ? mMember.mName.trim() : "";
        String nameAge = name + (hasText(mMember.mAge) ? ", " + mMember.mAge : "");
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(name);
        ((TextView) findViewById(R.id.tvNameAge)).setText(nameAge);
        ((TextView) findViewById(R.id.tvLocation)).setText(hasText(mMember.mLocation) ? mMember.mLocation : "");

        // One "label: value" line per field the member filled in.
        StringBuilder details = new StringBuilder();
        Object[][] rows = {
                {R.string.height, mMember.mHeight}, {R.string.bodytype, mMember.mBodyType},
                {R.string.bloodtype, mMember.mBloodType}, {R.string.member_profile_horoscope, mMember.mStar},
                {R.string.occupation, mMember.mIndustry}, {R.string.educationlevel, mMember.mEducationLevel},
                {R.string.religion, mMember.mReligion}, {R.string.race, mMember.mRace},
                {R.string.smoke, mMember.mSmoke}, {R.string.interest, mMember.mInterest},
                {R.string.relationship, mMember.mRelationship}, {R.string.member_profile_lover_criteria, mMember.mLoverCriteria},
                {R.string.contact_facebook, mMember.mFaceBook}, {R.string.contact_whatsapp, mMember.mWhatsApp},
                {R.string.contact_wechat, mMember.mWeChat}, {R.string.contact_line, mMember.mLine},
                {R.string.contact_weibo, mMember.mWeibo}, {R.string.contact_instagram, mMember.mInstagram}};
        for (Object[] row : rows) {
            if (!hasText((String) row[1])) continue;
            if (details.length() > 0) details.append("\n");
            details.append(getResources().getString((Integer) row[0])).append(": ").append(row[1]);
        }
        ((TextView) findViewById(R.id.tvDetails)).setText(details.toString());
        ((TextView) findViewById(R.id.tvIntro)).setText(hasText(mMember.mInfo) ? mMember.mInfo : getResources().getString(R.string.not_enter));

        if (mBlog != null && hasText(mBlog.mBlogContent)) {
            findViewById(R.id.rowBlog).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvBlog)).setText(mBlog.mBlogContent.trim());
        } else {
            findViewById(R.id.rowBlog).setVisibility(View.GONE);
        }

        if (photos == null || photos.isEmpty()) {
            // Until the photo list arrives, the member's main photo is the only page.
            photos = new ArrayList<>();
            Photo photo = new Photo();
            photo.mPkey = "0";
            photo.mPhotoURL = mMember.mPhoto == null ? "" : mMember.mPhoto;
            photos.add(photo);
        }
        final ArrayList<Photo> pagePhotos = photos;
        final ArrayList<String> urls = new ArrayList<>();
        for (Photo photo : pagePhotos) {
            photo.mPhotoURL = photo.mPhotoURL == null ? "" : photo.mPhotoURL.replace("_s2.", "_s1.");
            urls.add(photo.mPhotoURL);
        }
        ViewPager pager = findViewById(R.id.VPMemberPhoto);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return MemberPhotoFragment.newInstance(position, pagePhotos.get(position), urls);
            }

            @Override
            public int getCount() {
                return pagePhotos.size();
            }
        });
        showButtons();
    }

    private void showButtons() {
        Button btnLike = findViewById(R.id.btnLike);
        btnLike.setText(mMember.mIsLiked ? R.string.member_profile_liked : R.string.member_profile_like);
        btnLike.setEnabled(!mMember.mIsLiked);
        ((Button) findViewById(R.id.btnBookmark)).setText(mMember.mIsBookmarked ? R.string.member_profile_bookmarked : R.string.member_profile_bookmark);
        ((Button) findViewById(R.id.btnBlock)).setText(mMember.mIsBlackListed ? R.string.member_profile_unblock : R.string.action_report_user);
    }

    private void showMessage(String message) {
        if (hasText(message)) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // GroupedApiRequest

    @Override
    public void didGroupedApiRequestGetMemberProfileFinished(String message, Member profileMember, Member editMember, Blog blog, ArrayList<Photo> photos, Boolean canUseBlock) {
        showProgress(false);
        if (profileMember == null) {
            AppGlobal.showAlertConfirmOnly(this, message, v -> finish());
            return;
        }
        mMember = profileMember;
        if (mMember.mPkey == null) mMember.mPkey = mUserKey;
        if (mMember.mRandomKey == null) mMember.mRandomKey = mRandomKey;
        mBlog = blog;
        findViewById(R.id.btnBlock).setVisibility(canUseBlock != null && canUseBlock ? View.VISIBLE : View.GONE);
        showMember(photos);
    }

    @Override
    public void didGroupedApiRequestError(GroupedApiRequest groupedRequest, int requestType, String message, ETConnection.ConnectionErrorType errorType, int serverReturnCode) {
        showProgress(false);
        if (GeneralHelper.isForceReLogin(this, errorType, serverReturnCode)) return;
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, groupedRequest, requestType, serverReturnCode), v -> finish());
    }

    @Override
    public void didGroupedApiRequestAfterLoginFinished(boolean success, String message, JSONObject result) {
    }

    @Override
    public void didGroupedApiRequestReopenFinished(boolean success, String message, JSONObject result) {
    }

    @Override
    public void didGroupedApiRequestCheckAutoLogin(String message, TokenInfo tokenInfo) {
    }

    // BookMarkRequest

    @Override
    public void didBookMarkRequest_AddFinished(String resultDescription) {
        showProgress(false);
        mMember.mIsBookmarked = true;
        showButtons();
        showMessage(resultDescription);
    }

    @Override
    public void didBookMarkRequest_RemoveFinished(String resultDescription) {
        showProgress(false);
        mMember.mIsBookmarked = false;
        showButtons();
        showMessage(resultDescription);
    }

    @Override
    public void didBookMarkRequest_Error(BookMarkRequest bookMarkRequest, int bookMarkRequestType, String errorDescription, ETConnection.ConnectionErrorType connectionError, int responseCode) {
        showProgress(false);
        if (GeneralHelper.isForceReLogin(this, connectionError, responseCode)) return;
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorDescription, connectionError, this, bookMarkRequest, bookMarkRequestType, responseCode), null);
    }

    // ReportUserRequest

    @Override
    public void didReportUserRequest_AddFinished(String message) {
        showProgress(false);
        mMember.mIsBlackListed = true;
        showButtons();
        showMessage(message);
        // Blog lists that opened this screen drop the member's posts.
        Intent result = new Intent();
        result.putExtra("RemovedBlogUserPkey", mRandomKey);
        setResult(RESULT_OK, result);
    }

    @Override
    public void didReportUserRequest_RemoveFinished(String message) {
        showProgress(false);
        mMember.mIsBlackListed = false;
        showButtons();
        showMessage(message);
        setResult(RESULT_CANCELED);
    }

    @Override
    public void didReportUserRequest_Error(ReportUserRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        showProgress(false);
        if (GeneralHelper.isForceReLogin(this, errorType, responseCode)) return;
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, requestType, responseCode), null);
    }

    // YesNoHelper

    @Override
    public void YesNoHelperAddYesNo(String pkey) {
    }

    @Override
    public void YesNoHelperAddYesNoFail(String pkey) {
        if (pkey != null && pkey.equals(mMember.mPkey)) {
            mMember.mIsLiked = false;
            showButtons();
        }
    }

    @Override
    public void YesNoHelperAddYesNoFinished(Boolean isYesNo, String pkey) {
    }
}
