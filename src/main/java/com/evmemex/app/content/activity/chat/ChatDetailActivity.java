/*
 * Runs the chat screen with one other member: it reads that member's keys and profile fields from
 * the launching intent, builds the header and input bar, and hosts a chat fragment from the
 * layout. When a real member key is present, it asks MemberRequest for fresh details, and the
 * delegate callback overwrites the fields and redraws the header through reloadTopUI. The send
 * button and the camera button cross-fade as the input goes between blank and non-blank. While the
 * screen is resumed, in-app notifications for this member are suppressed. Leaving by back or up
 * hands the latest message to the caller as the activity result.
 */
package com.evmemex.app.content.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.KeyboardUtil;
import com.evmemex.app.framework.InAppNotification.InAppNotificationHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.Chat;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.MemberRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * Acts as the MemberRequest delegate, but only the member-detail callback does any work.
 */
public class ChatDetailActivity extends AppCompatActivity implements MemberRequest.Delegate {

    private ChatDetailFragment chatDetailFragment;
    private MemberRequest mMemberRequest;

    /**
     * "0" for the two keys means no member was supplied, and onCreate then disables chatting. The
     * other fields default to "" so they are never null before the intent is read.
     */
    private String mMemberKey = "0",
                mRandomKey = "0",
                mMemberPhoto = "",
                mMemberName = "",
                mMemberAge = "",
                mMemberLocation = "",
                mMemberIndustry = "",
                mComeFrom = "";

    /**
     * When true, the camera button stays hidden and the send button stays fully visible, so the
     * text watcher below skips its cross-fade.
     */
    public boolean mDisablePhotoUpload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent.hasExtra("memberKey")) {
            mMemberKey = intent.getStringExtra("memberKey");
        }
        if (intent.hasExtra("randomKey")) {
            mRandomKey = intent.getStringExtra("randomKey");
        }
        // Extras that are present but null are ignored, so each field keeps its "" default.
        if (intent.hasExtra("memberPhoto") && intent.getStringExtra("memberPhoto") != null) {
            mMemberPhoto = intent.getStringExtra("memberPhoto");
        }
        if (intent.hasExtra("memberName") && intent.getStringExtra("memberName") != null) {
            mMemberName = intent.getStringExtra("memberName");
        }
        if (intent.hasExtra("memberAge") && intent.getStringExtra("memberAge") != null) {
            mMemberAge = intent.getStringExtra("memberAge");
        }
        if (intent.hasExtra("memberLocation") && intent.getStringExtra("memberLocation") != null) {
            mMemberLocation = intent.getStringExtra("memberLocation");
        }
        if (intent.hasExtra("memberIndustry") && intent.getStringExtra("memberIndustry") != null) {
            mMemberIndustry = intent.getStringExtra("memberIndustry");
        }
        if (intent.hasExtra("comefrom") && intent.getStringExtra("comefrom") != null) {
            mComeFrom = intent.getStringExtra("comefrom");
        }

        // Replaces every "_s1." with "_s2." in the photo path, so "abc_s1.jpg" becomes
        // "abc_s2.jpg". A photo that later arrives through the detail callback is not rewritten
        // this way.
        mMemberPhoto = mMemberPhoto.replace("_s1.", "_s2.");

        setContentView(R.layout.activity_chat_detail);

        // chatDetailFragment is only assigned at the end of onCreate, so this first call always
        // takes the one-second retry path.
        tryToAddKeyboardUtil();

        reloadTopUI();

        if (mDisablePhotoUpload) {
            ImageView chatBtn = (ImageView) findViewById(R.id.ivChatBtn);
            ImageView cameraBtn = (ImageView) findViewById(R.id.ivCameraBtn);

            cameraBtn.setVisibility(View.GONE);
            chatBtn.setVisibility(View.VISIBLE);
            chatBtn.setAlpha((float) 1);
        }
        else {
            final ImageView chatBtn = (ImageView) findViewById(R.id.ivChatBtn);
            // A zero-duration fade with fill-after hides the send button at once while keeping its
            // layout space. This matches the watcher's starting state, isShowSend = false.
            final AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f );
            alphaOut.setDuration(0 ); // Make animation instant
            alphaOut.setFillAfter(true ); // Tell it to persist after the animation ends
            chatBtn.startAnimation(alphaOut);
        }

        EditText text = (EditText) findViewById(R.id.etChatInput);
        text.addTextChangedListener(new TextWatcher() {
            // Holds the last shown state, so the animations run only when the input switches
            // between blank and non-blank, not on every keystroke.
            boolean isShowSend = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mDisablePhotoUpload) return;
                // Whitespace does not count as content. Typing "  " leaves isSend false and
                // nothing animates; typing "a" flips it to true, fades the send button in and the
                // camera button out over 200 ms.
                boolean isSend = s.toString().trim().length() > 0;
                if (isShowSend != isSend){
                    isShowSend = isSend;
                    final ImageView chatBtn = (ImageView) findViewById(R.id.ivChatBtn);
                    final ImageView cameraBtn = (ImageView) findViewById(R.id.ivCameraBtn);
                    final AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f );
                    alphaOut.setDuration(200);
                    alphaOut.setFillAfter(true );
                    final AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f );
                    alphaIn.setDuration(200);
                    alphaIn.setFillAfter(true);

                    chatBtn.startAnimation(isSend ? alphaIn : alphaOut);
                    cameraBtn.startAnimation(!isSend ? alphaIn : alphaOut);
                }

            }
        });

        // With no member key, the input and send button are disabled and greyed, and the location
        // and occupation row is hidden. No detail request is made and no profile links are
        // attached.
        if(mMemberKey.equals("0")){
            ((EditText) findViewById(R.id.etChatInput)).setEnabled(false);
            ((ImageView) findViewById(R.id.ivChatBtn)).setEnabled(false);
            ((ImageView) findViewById(R.id.ivChatBtn)).setColorFilter(ContextCompat.getColor(this, R.color.btn_disable));

            reloadLocationAndOccupationUI("","");
        }else{
            mMemberRequest = new MemberRequest(this);
            mMemberRequest.mDelegate = this;
            // Details are fetched by the random key, not the member key. The result arrives in
            // didMemberRequest_GetMemberDetailFinished.
            mMemberRequest.getMemberDetail(mRandomKey);

            View.OnClickListener onListerner = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stashes a partial Member for the profile screen: keys, photo, name and age,
                    // without location or industry. It reads the fields at click time, so it
                    // includes any values refreshed by the detail callback.
                    Member member = new Member();
                    member.mPkey = mMemberKey;
                    member.mRandomKey = mRandomKey;
                    member.mPhoto = mMemberPhoto;
                    member.mName = mMemberName;
                    member.mAge = mMemberAge;

                    MemberProfileActivity.setTempMemberData(member);

                    Intent intent = new Intent(getApplicationContext(), MemberProfileActivity.class);
                    intent.putExtra("randomKey", mRandomKey);
                    intent.putExtra("userKey", mMemberKey);
                    startActivity(intent);
                }
            };
            ((ImageView) findViewById(R.id.profilePicImage)).setOnClickListener(onListerner);
            // The photo, the location row, the name and the toolbar title all open the same
            // profile.
            findViewById(R.id.view_location_occupation).setOnClickListener(onListerner);
            findViewById(R.id.member_name).setOnClickListener(onListerner);
            findViewById(R.id.my_toolbar_title).setOnClickListener(onListerner);
        }

        // The fragment is declared in the layout, so it exists after setContentView. The cast
        // assumes it is a ChatDetailFragment.
        chatDetailFragment = (ChatDetailFragment) getSupportFragmentManager().findFragmentById(R.id.chatDetailFragment);
        chatDetailFragment.mComeFrom = mComeFrom;
    }

    public void onResume() {
        super.onResume();
        // Paired with onPause, so the ignore key is set only while this screen is in the
        // foreground.
        AppPixel.setScreenName(this,"ChatDetailActivity");

        // Setup to disable the notification that is showing in the chat room.
        InAppNotificationHelper.setIgnorePkey(mMemberKey);

        // Moving focus to the message area on resume keeps it away from the text input when the
        // screen returns.
        if (findViewById(R.id.chatMsgMain) != null ) {
            findViewById(R.id.chatMsgMain).requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        InAppNotificationHelper.removeIgnorePkey(mMemberKey);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // close this activity as oppose to navigating up
        if(item.getItemId() == android.R.id.home){
            // Up is handled like back: the helper sets the result and finishes, so the default up
            // navigation never runs.
            UpdateMemberListLatestMsg();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to the fragment that started the request. super is not called.
        if (chatDetailFragment != null) chatDetailFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the fragment reports no latest message, the activity finishes without calling setResult,
     * so the caller gets the default canceled result with no data.
     */
    private void UpdateMemberListLatestMsg(){
        Chat latestChat = chatDetailFragment.GetLatestMsgDetails();
        if(latestChat != null){
            // return result to chat list
            Intent intent = new Intent();
            intent.putExtra("memberKey", mMemberKey);
            intent.putExtra("action", "UpdateMemberListLatestMsg");
            intent.putExtra("latestType", latestChat.mType);
            intent.putExtra("latestMsgTimeText", latestChat.msgTimeText);
            // For image messages, a localized placeholder string goes to the chat list instead of
            // the message body.
            if(latestChat.mType.equalsIgnoreCase("image")){
                intent.putExtra("latestMessage", getString(R.string.imageMessage));
            }else{
                intent.putExtra("latestMessage", latestChat.mMessage);
            }
            intent.putExtra("msgDateTimeText", latestChat.mDate);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * super is not called because the helper already calls finish after setting the result.
     */
    public void onBackPressed(){
        UpdateMemberListLatestMsg();
    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int statusCode) {
        // A missing photo, or the literal text "null", keeps the current photo. Name, age,
        // location and industry are overwritten as returned, and reloadTopUI filters the empty or
        // "null" ones.
        if ( member.mPhoto != null && !member.mPhoto.isEmpty() && !member.mPhoto.equals("null") ) {
            mMemberPhoto = member.mPhoto;
        }

        mMemberName = member.mName;
        mMemberAge = member.mAge;
        mMemberLocation = member.mLocation;
        mMemberIndustry = member.mIndustry;

        reloadTopUI();
    }

    /**
     * This and the following callbacks are required by MemberRequest.Delegate and do nothing here.
     * A failed detail request leaves the header as built from the intent extras.
     */
    @Override
    public void didMemberRequest_BrowseRecordUpdateUnreadFinished(String errorText) {

    }

    @Override
    public void didMemberRequest_BrowseRecordUnreadCountFinished(int unreadCount) {

    }

    @Override
    public void didMemberRequest_GetMemberListFinished(MemberRequest member, ArrayList<Member> memberList, String searchType,String searchGender, boolean searchHasPhoto, String searchMinAge, String searchMaxAge, String sortBy, boolean searchNearby, boolean groupByAvailablity) {

    }

    @Override
    public void didMemberRequest_Error(MemberRequest member, int statusCode, String errorText, ETConnection.ConnectionErrorType errorType, int currentRequestID) {

    }

    @Override
    public void didMemberRequest_UpdateListingTypeFinished(MemberRequest member) {

    }

    @Override
    public void didMemberRequest_ShowDailyPromoteFinished(ArrayList<DialogData> dialogs) {

    }

    public void reloadTopUI() {
        // A null photo, an empty one or the text "null" becomes "", so AppGlobal.getPhotoUrl
        // always receives a non-null string.
        mMemberPhoto = (mMemberPhoto != null && !mMemberPhoto.isEmpty() && !mMemberPhoto.equals("null")) ? mMemberPhoto : "";

        ((TextView) findViewById(R.id.member_name)).setText(mMemberName);

        // The title appends the age only when it is usable. Name "Anna" with age "29" shows "Anna,
        // 29"; with age "null" it shows "Anna". The toolbar is installed again on each call, so
        // this runs twice when details load.
        Toolbar toolBar = (Toolbar)findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(mMemberName + (mMemberAge != null && !mMemberAge.isEmpty() && !mMemberAge.equals("null") ? ", " + mMemberAge : ""));
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // The placeholder and error drawables are the same empty circle. Tagging with the activity
        // groups these requests under it in Picasso.
        Picasso.get()
                .load(AppGlobal.getPhotoUrl(mMemberPhoto))
                .transform(new CropCircleTransformation())
                .placeholder(R.drawable.empty_circle_photo)
                .error(R.drawable.empty_circle_photo)
                .tag(this)
                .into((ImageView) findViewById(R.id.profilePicImage));

        // Same filtering as the photo: empty or "null" values become "", which
        // reloadLocationAndOccupationUI treats as absent.
        String location = (mMemberLocation != null && !mMemberLocation.isEmpty() && !mMemberLocation.equals("null")) ? mMemberLocation : "";
        String industry = (mMemberIndustry != null && !mMemberIndustry.isEmpty() && !mMemberIndustry.equals("null")) ? mMemberIndustry : "";

        reloadLocationAndOccupationUI(location, industry);
    }

    /**
     * Each item's icon and text are shown or removed together. The container is hidden only when
     * both are absent: ("Tokyo", "") shows the location, hides the occupation and keeps the
     * container visible.
     */
    public void reloadLocationAndOccupationUI(String location, String occupation) {
        Boolean hasLocation = true;
        Boolean hasOccupation = true;
        if(location == null || location.length() <= 0) hasLocation = false;
        if(occupation == null || occupation.length() <= 0) hasOccupation = false;

        if(hasLocation) {
            ((TextView) findViewById(R.id.textview_member_location)).setText(location);
            findViewById(R.id.imageview_member_location).setVisibility(View.VISIBLE);
            findViewById(R.id.textview_member_location).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView) findViewById(R.id.textview_member_location)).setText("");
            findViewById(R.id.imageview_member_location).setVisibility(View.GONE);
            findViewById(R.id.textview_member_location).setVisibility(View.GONE);
        }

        if(hasOccupation) {
            ((TextView) findViewById(R.id.textview_member_occupation)).setText(occupation);
            findViewById(R.id.imageview_member_occupation).setVisibility(View.VISIBLE);
            findViewById(R.id.textview_member_occupation).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView) findViewById(R.id.textview_member_occupation)).setText("");
            findViewById(R.id.imageview_member_occupation).setVisibility(View.GONE);
            findViewById(R.id.textview_member_occupation).setVisibility(View.GONE);
        }

        if(!hasLocation && !hasOccupation) {
            findViewById(R.id.view_location_occupation).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.view_location_occupation).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retries every second until the fragment is attached, because the keyboard hook needs the
     * fragment's recyclerView. The Handler posts to the looper of the calling thread.
     */
    public void tryToAddKeyboardUtil(){
        if(chatDetailFragment != null && chatDetailFragment.isAdded()) {
            new KeyboardUtil().add(chatDetailFragment.recyclerView, new KeyboardUtil.CallBack() {
                @Override
                public void init() {

                }

                @Override
                public void onHeightChange(int height) {
                    // When the keyboard opens, the list scrolls down by the same amount, so the
                    // visible messages move up with the input.
                    if (height > 0) {
                        chatDetailFragment.recyclerView.scrollBy(0, height);
                    } else {
                        // On a negative height, it scrolls only when the list is not already at
                        // its end. Height 800, offset 1000 and range 2000 give 1800 < 2000, so it
                        // scrolls back by the height.
                        if ((chatDetailFragment.recyclerView.getHeight() + chatDetailFragment.recyclerView.computeVerticalScrollOffset()) < chatDetailFragment.recyclerView.computeVerticalScrollRange()) {
                            chatDetailFragment.recyclerView.scrollBy(0, height);
                        }
                    }
                }
            });
        }else{
            // if chatDetailFragment not ready, call again after 1s
            new Handler().postDelayed(this::tryToAddKeyboardUtil,1000);
        }
    }
}
