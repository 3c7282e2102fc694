/*
 * Shows a match popup: it plays the default notification sound, draws the member's own photo and
 * up to four matched photos, and offers a chat button whose target depends on the "canSentMsg" and
 * "hideMember" extras. onCreate reads the extras and builds the views, and onStart decides whether
 * taps wait 2.5 seconds. onResume starts a match-right check on the shared YesNoHelper, whose
 * state the chat tap later reads. On destroy it asks the same helper to show the next unread
 * matched popup, so popups can follow one another.
 */
package com.evmemex.app.content.activity.yesno;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.base.CircleBorderTransform;
import com.evmemex.app.content.activity.chat.ChatMatchedMemberListActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.request.YesNoHelper;
import com.squareup.picasso.Picasso;

public class ChatRecommendActivity extends Activity
{
    private Uri notification;
    /**
     * Matches beyond the photos shown; it arrives as a string extra, so it must be a decimal
     * integer or parseInt throws NumberFormatException, and it stays 0 when absent.
     */
    private int extraMatchedCount;
    /**
     * onCreate reads this array's length with no null check, so the caller must pass
     * "memberPhotos".
     */
    private String[] memberPhotos = null;
    private String memberName = "";
    /**
     * When true the chat tap goes straight to the matched member list.
     */
    private boolean mCanSentMsg = false;
    /**
     * When true and canSentMsg is false, the chat tap goes through YesNoHelper's match-right
     * state; it also forces the multi-match description even for one photo.
     */
    private boolean mHideMember = false;

    private boolean mCanBackgroundBack = false;
    private boolean mCanAction = false;
    /**
     * Milliseconds taps wait after onStart when the popup was launched with a "comeFrom" value
     * other than "-1".
     */
    private int mDelayActionTime = 2500;

    @Override
    protected void onStart() {
        super.onStart();

        // A "comeFrom" extra other than "-1" delays mCanAction by mDelayActionTime; no extra, or
        // "-1", enables taps at once.
        if(getIntent().hasExtra("comeFrom") && !getIntent().getStringExtra("comeFrom").equals(String.valueOf(-1))){

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCanAction = true;
                }
            }, mDelayActionTime);
        }
        else {
            mCanAction = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_recommend);

        this.extraMatchedCount = 0;

        Intent intent = getIntent();
        if (intent.hasExtra("extraMatchedCount") && intent.getStringExtra("extraMatchedCount") != null)
            this.extraMatchedCount = Integer.parseInt(intent.getStringExtra("extraMatchedCount"));

        if (intent.hasExtra("memberPhotos") && intent.getExtras().getStringArray("memberPhotos") != null)
            this.memberPhotos = intent.getExtras().getStringArray("memberPhotos");

        if (intent.hasExtra("memberName") && intent.getStringExtra("memberName") != null)
            this.memberName = intent.getStringExtra("memberName");

        // Both flags default to false, which routes the chat tap to PaymentPlanActivity.
        mCanSentMsg = intent.getBooleanExtra("canSentMsg", false);
        mHideMember = intent.getBooleanExtra("hideMember", false);

        // Runs on every onCreate, so a recreated popup plays the sound again.
        playNotificationSound();

        // The badge shows the overflow count, e.g. extraMatchedCount 3 gives "+3"; zero or less
        // hides it.
        if(this.extraMatchedCount > 0){
            ((TextView) this.findViewById(R.id.tvMoreNum)).setText("+" + String.valueOf(this.extraMatchedCount));
            ((TextView) this.findViewById(R.id.tvMoreNum)).setVisibility(View.VISIBLE);
        }
        else{
            ((TextView) this.findViewById(R.id.tvMoreNum)).setVisibility(View.GONE);
        }

        // Radius and color are shared by every circular photo below.
        int imageRadius = (int) this.getResources().getDimension(R.dimen.photo_borderRadius);
        int borderColor = ContextCompat.getColor(this, R.color.white_color);
        // Loads the member's own photo after replacing each "_s1" in its URL with "_s2"; load
        // failures show the empty circle drawable.
        Picasso.get()
                .load(AppGlobal.getPhotoUrl(AppGlobal.mMember().mPhoto).replace("_s1","_s2"))
                .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                .placeholder(R.drawable.empty_circle_photo).error(R.drawable.empty_circle_photo)
                .tag(this).into(((ImageView)findViewById(R.id.ivSelfIcon)));

        // Picks the send image by a name built from the language_name string, e.g.
        // "recommend_sent_en" for "en", with R.drawable.recommend_sent_tc passed as the fallback.
        int resid = AppGlobal.getImageResourseID(ChatRecommendActivity.this, "recommend_sent_" + getResources().getString(R.string.language_name), R.drawable.recommend_sent_tc);
        ((ImageView) this.findViewById(R.id.ivSendBtn)).setImageResource(resid);

        // One of four layouts is made visible by photo count; four or more use the four-photo
        // layout with only the first four photos, and an empty array matches no branch, leaving
        // every layout as inflated.
        if(this.memberPhotos.length == 1){
            ((RelativeLayout) this.findViewById(R.id.layout_1Matched)).setVisibility(View.VISIBLE);
            ((RelativeLayout) this.findViewById(R.id.layout_2Matched)).setVisibility(View.GONE);
            ((RelativeLayout) this.findViewById(R.id.layout_3Matched)).setVisibility(View.GONE);
            ((RelativeLayout) this.findViewById(R.id.layout_4Matched)).setVisibility(View.GONE);

            Picasso.get()
                    .load(AppGlobal.getPhotoUrl(this.memberPhotos[0]))
                    .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(((ImageView)findViewById(R.id.iv_1MatchedUserIcon)));
        }
        else if(this.memberPhotos.length == 2){
            ((RelativeLayout) this.findViewById(R.id.layout_1Matched)).setVisibility(View.GONE);
            ((RelativeLayout) this.findViewById(R.id.layout_2Matched)).setVisibility(View.VISIBLE);
            ((RelativeLayout) this.findViewById(R.id.layout_3Matched)).setVisibility(View.GONE);
            ((RelativeLayout) this.findViewById(R.id.layout_4Matched)).setVisibility(View.GONE);

            Picasso.get()
                    .load(AppGlobal.getPhotoUrl(this.memberPhotos[0]))
                    .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(((ImageView)findViewById(R.id.iv_2MatchedUserIcon1)));

            Picasso.get()
                    .load(AppGlobal.getPhotoUrl(this.memberPhotos[1]))
                    .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(((ImageView)findViewById(R.id.iv_2MatchedUserIcon2)));
        }
        else if(this.memberPhotos.length == 3){
            ((RelativeLayout) this.findViewById(R.id.layout_1Matched)).setVisibility(View.GONE);
            ((RelativeLayout) this.findViewById(R.id.layout_2Matched)).setVisibility(View.GONE);
            ((RelativeLayout) this.findViewById(R.id.layout_3Matched)).setVisibility(View.VISIBLE);
            ((RelativeLayout) this.findViewById(R.id.layout_4Matched)).setVisibility(View.GONE);

            Picasso.get()
                    .load(AppGlobal.getPhotoUrl(this.memberPhotos[0]))
                    .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(((ImageView)findViewById(R.id.iv_3MatchedUserIcon1)));

            Picasso.get()
                    .load(AppGlobal.getPhotoUrl(this.memberPhotos[1]))
                    .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(((ImageView)findViewById(R.id.iv_3MatchedUserIcon2)));

            Picasso.get()
                    .load(AppGlobal.getPhotoUrl(this.memberPhotos[2]))
                    .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(((ImageView)findViewById(R.id.iv_3MatchedUserIcon3)));
        }
        else if(this.memberPhotos.length >= 4) {
            ((RelativeLayout) this.findViewById(R.id.layout_1Matched)).setVisibility(View.GONE);
            ((RelativeLayout) this.findViewById(R.id.layout_2Matched)).setVisibility(View.GONE);
            ((RelativeLayout) this.findViewById(R.id.layout_3Matched)).setVisibility(View.GONE);
            ((RelativeLayout) this.findViewById(R.id.layout_4Matched)).setVisibility(View.VISIBLE);

            // Photos past index 3 are never drawn but still count toward the description total.
            Picasso.get()
                    .load(AppGlobal.getPhotoUrl(this.memberPhotos[0]))
                    .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(((ImageView)findViewById(R.id.iv_4MatchedUserIcon1)));

            Picasso.get()
                    .load(AppGlobal.getPhotoUrl(this.memberPhotos[1]))
                    .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(((ImageView)findViewById(R.id.iv_4MatchedUserIcon2)));

            Picasso.get()
                    .load(AppGlobal.getPhotoUrl(this.memberPhotos[2]))
                    .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(((ImageView)findViewById(R.id.iv_4MatchedUserIcon3)));

            Picasso.get()
                    .load(AppGlobal.getPhotoUrl(this.memberPhotos[3]))
                    .transform(new CircleBorderTransform().borderRadius(imageRadius).borderColor(borderColor).build())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(((ImageView)findViewById(R.id.iv_4MatchedUserIcon4)));
        }

        // One photo with hideMember false names the member; otherwise the text gives a total and a
        // gender word. E.g. 5 photos and extraMatchedCount 2 give "7", and a member gender of
        // "female" selects R.string.male while any other or null value selects R.string.female.
        if(this.memberPhotos.length == 1 && !mHideMember){
            ((TextView) this.findViewById(R.id.tvDesc)).setText(getResources().getString(R.string.chat_recommend_popup_1match_content, this.memberName));
        }
        else{
            ((TextView) this.findViewById(R.id.tvDesc)).setText(getResources().getString(R.string.chat_recommend_popup_matches_content, String.valueOf(this.memberPhotos.length + this.extraMatchedCount), AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female") ? getResources().getString(R.string.male) : getResources().getString(R.string.female)));
        }

        LinearLayout btnChat = (LinearLayout) findViewById(R.id.btnChat);
        // One listener serves both the chat button and the "+N" badge.
        View.OnClickListener onChatViewClick = new View.OnClickListener() {
            // Sets the match-right dialog's source to "YesNoMatch" and shows it; it is only
            // reached once dialogDataMatchRight is non-null.
            private View.OnClickListener dialogHelperOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    YesNoHelper yesnoHelper = YesNoHelper.getSharedHelper(ChatRecommendActivity.this);
                    yesnoHelper.dialogDataMatchRight.source = "YesNoMatch";
                    DialogHelper.SharedHelper().showDialog(yesnoHelper.dialogDataMatchRight, null);
                }
            };

            @Override
            public void onClick(View v) {
                // Taps before mCanAction is set are dropped.
                if(!mCanAction){
                    return;
                }
                // canSentMsg opens the matched member list; otherwise hideMember defers to
                // YesNoHelper; with neither, PaymentPlanActivity opens on top and this popup stays
                // open.
                if(mCanSentMsg){
                    // Finishing first still lets the next lines start the list from this
                    // activity's context, since finish does not destroy the activity at once.
                    ChatRecommendActivity.this.finish();
                    Intent googleplayAct = new Intent(v.getContext(), ChatMatchedMemberListActivity.class);
                    v.getContext().startActivity(googleplayAct);
                }else if(mHideMember){
                    YesNoHelper yesNoHelper = YesNoHelper.getSharedHelper(ChatRecommendActivity.this);
                    // A finished check that granted the right opens the list; with no dialog data
                    // yet the tap only starts another check; otherwise the stored dialog is shown,
                    // including while a check is still in progress.
                    if(!yesNoHelper.isMatchRightRequesting && yesNoHelper.isMatchRightHasRight){
                        ChatRecommendActivity.this.finish();
                        Intent googleplayAct = new Intent(v.getContext(), ChatMatchedMemberListActivity.class);
                        v.getContext().startActivity(googleplayAct);
                    }else if(yesNoHelper.dialogDataMatchRight == null){
                        yesNoHelper.checkMatchRight();
                    }else{
                        dialogHelperOnClick.onClick(v);
                    }
                }else{
                    Intent googleplayAct = new Intent(ChatRecommendActivity.this, PaymentPlanActivity.class);
                    ChatRecommendActivity.this.startActivity(googleplayAct);
                }
            }
        };
        btnChat.setFocusable(true);
        btnChat.setOnClickListener(onChatViewClick);
        ((TextView) this.findViewById(R.id.tvMoreNum)).setOnClickListener(onChatViewClick);



        ImageView btnClose = (ImageView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                    // Close ignores mCanAction and works at once.
                    ChatRecommendActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()){

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppPixel.setScreenName((Activity)this, "ChatRecommendActivity");

        YesNoHelper yesnoHelper = YesNoHelper.getSharedHelper(this);
        // Starts a match-right check on every resume, ahead of any chat tap.
        yesnoHelper.checkMatchRight();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        YesNoHelper yesNoHelper = YesNoHelper.getSharedHelper(ChatRecommendActivity.this);
        // Runs on every destroy, whether from close, a chat tap that finishes, or the system, so
        // the next unread matched popup can follow.
        yesNoHelper.showNextUnreadMatchedPopup();
    }

    private void playNotificationSound()
    {
        try {
            // This local Uri is the one played; getRingtone can return null, and that or any
            // playback exception is caught and printed so onCreate goes on.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true with no items, so the menu stays empty.
        return true;
    }
}
