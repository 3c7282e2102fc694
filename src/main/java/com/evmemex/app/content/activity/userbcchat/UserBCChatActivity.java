/*
 * Android screen where the member sets a broadcast-chat message, either by picking a template or
 * writing custom text, and turns two usage switches on or off. The "comeFrom" extra picks the
 * mode: "-1", the default, gives a full screen with a home button, and any other value gives a
 * popup with margins, an optional close button and a short delay before taps count. initUserBCChat
 * sets this activity as the request delegate and calls getSetting.
 * didUserBCChatRequest_GetSettingFinished stores the loaded UserBCChat and asks for templates, and
 * didUserBCChatRequest_GetTemplatesFinished makes the template picker clickable and enables
 * saving. Picking a template goes through TypeSelectionActivity and comes back in
 * onActivityResult, and Save sends updateDetail from whichever tab isSelectChooseMsgTab records.
 */
package com.evmemex.app.content.activity.userbcchat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.UserBCChat;
import com.evmemex.app.request.UserBCChatRequest;

public class UserBCChatActivity extends AppCompatActivity implements UserBCChatRequest.Delegate
{
    // Data
    private String comeFrom 							= String.valueOf(-1);
    /**
     * Read from the intent in initUserBCChat. Saving uses mUserBCChat.mNotShowSelectMessage
     * instead, so this field does not affect the request.
     */
    private boolean notShowSelectMessage 				= false;
    /**
     * When false, onKeyDown swallows the back key, and in popup mode the close button is hidden.
     */
    private boolean isAllowPopUpClose 					= true;
    /**
     * Set by ignorePopup just before it sends its blank update, so the update and error callbacks
     * show no toast, alert or finish for that request.
     */
    private boolean isIgnorePopup 						= false;
    /**
     * True only when the loaded setting has neither a custom message nor a usable template key;
     * ignorePopup needs it before it sends anything.
     */
    private boolean isNewRecord 						= false;
    /**
     * Decides which updateDetail call Save makes: the template key from the choose tab, or the
     * typed text from the write tab.
     */
    private boolean isSelectChooseMsgTab 				= true;
    /**
     * Read with mCanAction by the popup background tap; nothing in this class sets it true, so
     * that tap does not close the screen.
     */
    private boolean mCanBackgroundBack = false;
    /**
     * Guards the home, background and Save taps; onStart sets it, right away in standalone mode or
     * after mDelayActionTime in popup mode.
     */
    private boolean mCanAction = false;
    /**
     * Delay in milliseconds before popup mode accepts taps.
     */
    private int mDelayActionTime = 500;
    /**
     * Both titles are formatted once in initUserBCChat with the opposite-gender word and swapped
     * in by changeTab.
     */
    private String titleWrite;
    private String titleChoose;
    /**
     * In standalone mode this stays null until the setting loads, which is why Save checks for
     * null. In popup mode it is first built from intent extras and later replaced by the server's
     * object.
     */
    private UserBCChat mUserBCChat;

    // Http
    private UserBCChatRequest 							mUserBCChatRequest;
    /**
     * Static, so other classes can check it; true from onCreate until onDestroy.
     */
    public static boolean isActivityShown 				= false;
    /**
     * Opens the template picker with the current message state. It reads mTemplatesSelection,
     * which is filled only once templates have loaded; the layout becomes clickable only at that
     * point.
     */
    class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {
            Intent intnt = new Intent(view.getContext(), TypeSelectionActivity.class);
            intnt.putExtra("emptySelectionVal",getResources().getString(com.evmemex.app.R.string.dun_select));
            intnt.putExtra("typeName", "userbcchat");
            intnt.putExtra("typeTitle", getResources().getString(com.evmemex.app.R.string.default_message));
            intnt.putExtra("Message", mUserBCChat.mCustomMessage);
            intnt.putExtra("typeKey", mUserBCChat.mTemplateKey);
            intnt.putExtra("approvalStatus", mUserBCChat.mApprovalStatus);
            // The picker receives the template list as a JSON string, not as the object.
            intnt.putExtra("selectionVals", mUserBCChat.mTemplatesSelection.toJSONString());
            intnt.putExtra("mUsedByYesNo", mUserBCChat.mUsedByYesNo);
            intnt.putExtra("mUsedByUserBCChat", mUserBCChat.mUsedByUserBCChat);
            intnt.putExtra("mNotShowSelectMessage", mUserBCChat.mNotShowSelectMessage);
            intnt.putExtra("comeFrom", comeFrom);
            // Request code 0; onActivityResult looks only at the result code, not at this code.
            startActivityForResult(intnt, 0);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isActivityShown = true;
        // Popup mode keeps the launching theme; standalone mode applies the app theme
        if(getIntent().hasExtra("comeFrom") && !getIntent().getStringExtra("comeFrom").equals(String.valueOf(-1))){
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_userbcchat);

        }else{
            // setTheme must run before super.onCreate and setContentView so the inflated views use
            // the app theme.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_userbcchat);
        }
        // Runs after setContentView because it looks up views from the inflated layout.
        this.initUserBCChat();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(getIntent().hasExtra("comeFrom")&& !getIntent().getStringExtra("comeFrom").equals(String.valueOf(-1))){
            // Handler() binds to the calling thread's looper, here the main thread. In popup mode
            // taps in the first 500 ms are ignored; this runs on each onStart, including the
            // return from the template picker.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mCanAction = true;
                }
            }, mDelayActionTime);
        }else{
            mCanAction = true;
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();

        // Reports the screen name on every resume, not just the first.
        AppPixel.setScreenName(this, "UserBCChatActivity");
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        isActivityShown = false;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the back key is handled specially; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (isAllowPopUpClose)
            {
                return super.onKeyDown(keyCode, event);
            }
            else
            {
                // Returning true consumes the back key, so a popup opened with isAllowPopUpClose
                // false can't be dismissed this way.
                return true;
            }
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Init
    private void initUserBCChat()
    {
        // Http
        mUserBCChatRequest = new UserBCChatRequest(this);
        // Results come back through the did* callbacks of this activity.
        mUserBCChatRequest.mDelegate = this;

        // Data
        Intent intnt = getIntent();

        if(intnt.hasExtra("comeFrom"))
        {
            this.comeFrom = intnt.getStringExtra("comeFrom");
        }
        if(intnt.hasExtra("notShowSelectMessage"))
        {
            if(intnt.getStringExtra("notShowSelectMessage")!=null && !intnt.getStringExtra("notShowSelectMessage").trim().isEmpty())
            {
                // Boolean.valueOf returns true only for "true" in any case; any other non-blank
                // text, such as "yes", gives false.
                this.notShowSelectMessage = Boolean.valueOf(intnt.getStringExtra("notShowSelectMessage"));
            }
        }

        // Defaults to true when the extra is missing.
        this.isAllowPopUpClose = intnt.getBooleanExtra("isAllowPopUpClose",true);

        // If the member's gender is "female" (trimmed, any case), the male string is inserted,
        // otherwise the female string; a null gender also gives the female string. The same choice
        // fills the three text views below.
        this.titleWrite = this.getResources().getString(R.string.userbcchat_write_title,(AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female"))?this.getResources().getString(R.string.male):this.getResources().getString(R.string.female));
        this.titleChoose = this.getResources().getString(R.string.userbcchat_choose_title,(AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female"))?this.getResources().getString(R.string.male):this.getResources().getString(R.string.female));

        ((TextView) this.findViewById(R.id.tvDesc)).setText(this.getResources().getString(R.string.userbcchat_desc,(AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female"))?this.getResources().getString(R.string.male):this.getResources().getString(R.string.female)));
        ((TextView) this.findViewById(R.id.tvUsedByYN)).setText(this.getResources().getString(R.string.userbcchat_usedby_yn,(AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female"))?this.getResources().getString(R.string.male):this.getResources().getString(R.string.female)));
        ((TextView) this.findViewById(R.id.tvUsedByBC)).setText(this.getResources().getString(R.string.userbcchat_usedby_bc,(AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female"))?this.getResources().getString(R.string.male):this.getResources().getString(R.string.female)));


        // setOnClickListener makes a view clickable, so setClickable(false) has to come after it;
        // the picker stays disabled until didUserBCChatRequest_GetTemplatesFinished re-enables it.
        BtnListener listener = new BtnListener();
        ((LinearLayout) this.findViewById(R.id.chooseMsg_layout)).setOnClickListener(listener);
        ((LinearLayout) this.findViewById(R.id.chooseMsg_layout)).setClickable(false);

        (this.findViewById(R.id.tvWrite)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeTab(false);
            }
        });
        (this.findViewById(R.id.tvChoose)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeTab(true);
            }
        });
        // Starts on the choose tab; a non-blank custom message from the extras or the loaded
        // setting later switches to the write tab.
        this.changeTab(true);

        // Standalone mode: full-size layout with zero margins and a home button. Only the setting
        // request is sent here, and mUserBCChat stays null until it returns.
        if(comeFrom.equals(String.valueOf(-1)))
        {
            mUserBCChatRequest.getSetting();
            ((LinearLayout) this.findViewById(R.id.btnHome_layout)).setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            ((RelativeLayout) this.findViewById(R.id.setting_layout)).setLayoutParams(params);

            ((ImageButton) this.findViewById(R.id.btnHome)).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The home button does nothing until onStart has enabled actions.
                    if(!mCanAction){return;}
                    finish();
                }
            });
        }
        else
        {
            ((LinearLayout) this.findViewById(R.id.btnClose_layout)).setVisibility(this.isAllowPopUpClose?View.VISIBLE:View.GONE);

            // Popup mode: a 10 dp margin on every side of the settings panel, so the popup
            // background shows around it.
            int convertDp2Px = GeneralHelper.convertDp2Px(this, 10.0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(convertDp2Px, convertDp2Px, convertDp2Px, convertDp2Px);
            ((RelativeLayout) this.findViewById(R.id.setting_layout)).setLayoutParams(params);

            // The request goes out before the local object is built. When it returns,
            // didUserBCChatRequest_GetSettingFinished replaces this object and redraws the screen
            // from server data.
            mUserBCChatRequest.getSetting();
            mUserBCChat = new UserBCChat();

            if(intnt.hasExtra("customMessage"))
            {
                mUserBCChat.mCustomMessage = intnt.getStringExtra("customMessage");
            }

            if(intnt.hasExtra("templateKey"))
            {
                mUserBCChat.mTemplateKey = intnt.getStringExtra("templateKey");
            }

            if(intnt.hasExtra("approvalStatus"))
            {
                mUserBCChat.mApprovalStatus = intnt.getStringExtra("approvalStatus");
            }

            if(mUserBCChat.mCustomMessage != null && !mUserBCChat.mCustomMessage.trim().isEmpty())
            {
                this.changeTab(false);
                ((EditText) this.findViewById(R.id.tvMsg)).setText(mUserBCChat.mCustomMessage);
            }
            else
            {
                // The literal text "null" (trimmed, any case) counts as no key. With a usable key
                // the empty branch leaves the choose text unchanged until templates load.
                if(mUserBCChat.mTemplateKey != null && !mUserBCChat.mTemplateKey.trim().isEmpty() && !mUserBCChat.mTemplateKey.trim().toLowerCase().equals("null"))
                {

                }
                else
                {
                    ((EditText) this.findViewById(R.id.tvMsg)).setText("");
                    ((TextView) this.findViewById(R.id.tvChooseMsg)).setText(this.getResources().getString(com.evmemex.app.R.string.enter_message));
                    ((TextView) this.findViewById(R.id.tvChooseMsg)).setTextColor(this.getResources().getColor(com.evmemex.app.R.color.textColorLight));
                }
            }

            ((ImageButton) this.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Gives ignorePopup its chance to send the blank update before the activity
                    // closes.
                    ignorePopup();
                    finish();
                }
            });
            ((LinearLayout) this.findViewById(R.id.popup_bg)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!mCanAction || !mCanBackgroundBack){return;}
                    ignorePopup();
                    finish();
                }
            });

            ((RelativeLayout) this.findViewById(R.id.setting_layout)).setOnClickListener(null);
        }

        ((LinearLayout) this.findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides any rejection notice before saving. The last argument is the inverse of
                // mNotShowSelectMessage.
                if(!mCanAction){return;}
                (findViewById(R.id.reject_layout)).setVisibility(View.GONE);

                if(mUserBCChat != null)
                {
                    // The choose tab sends an empty message with the template key; the write tab
                    // sends the trimmed text with the key "null", so only one of the two is saved.
                    if(isSelectChooseMsgTab)
                    {
                        mUserBCChatRequest.updateDetail(comeFrom,"",mUserBCChat.mTemplateKey,mUserBCChat.mUsedByYesNo,mUserBCChat.mUsedByUserBCChat,!mUserBCChat.mNotShowSelectMessage);
                    }
                    else
                    {
                        mUserBCChatRequest.updateDetail(comeFrom, ((EditText) findViewById(R.id.tvMsg)).getText().toString().trim(),"null",mUserBCChat.mUsedByYesNo,mUserBCChat.mUsedByUserBCChat,!mUserBCChat.mNotShowSelectMessage);
                    }
                }
            }
        });
    }

    /**
     * Besides swapping the visible layout, the title and the tab colors, it records the tab that
     * Save reads.
     */
    private void changeTab(boolean changeToChooseTab)
    {
        if(!changeToChooseTab)
        {
            isSelectChooseMsgTab = false;
            ((TextView) this.findViewById(R.id.tvTitle)).setText(titleWrite);
            (this.findViewById(R.id.choose_layout)).setVisibility(View.GONE);
            (this.findViewById(R.id.msg_layout)).setVisibility(View.VISIBLE);
            (this.findViewById(R.id.tvChoose)).setBackgroundResource(R.drawable.userbcchat_tab_off);
            (this.findViewById(R.id.tvWrite)).setBackgroundResource(R.drawable.userbcchat_tab_on);
            ((TextView) (this.findViewById(R.id.tvChoose))).setTextColor(this.getResources().getColor(com.evmemex.app.R.color.colorPrimaryWhite));
            ((TextView) (this.findViewById(R.id.tvWrite))).setTextColor(this.getResources().getColor(com.evmemex.app.R.color.colorAccent));
        }
        else
        {
            isSelectChooseMsgTab = true;
            ((TextView) this.findViewById(R.id.tvTitle)).setText(titleChoose);
            (this.findViewById(R.id.msg_layout)).setVisibility(View.GONE);
            (this.findViewById(R.id.choose_layout)).setVisibility(View.VISIBLE);
            (this.findViewById(R.id.tvChoose)).setBackgroundResource(R.drawable.userbcchat_tab_on);
            (this.findViewById(R.id.tvWrite)).setBackgroundResource(R.drawable.userbcchat_tab_off);
            ((TextView) (this.findViewById(R.id.tvChoose))).setTextColor(this.getResources().getColor(com.evmemex.app.R.color.colorAccent));
            ((TextView) (this.findViewById(R.id.tvWrite))).setTextColor(this.getResources().getColor(com.evmemex.app.R.color.colorPrimaryWhite));
        }
    }

    private void ignorePopup()
    {
        // Fires only when comeFrom is "0" and the loaded record had no message or key. It sends an
        // empty message, key "null" and all three flags false, and marks isIgnorePopup first so
        // the reply stays silent.
        if(comeFrom.equals(String.valueOf(0)) && this.isNewRecord)
        {
            this.isIgnorePopup = true;
            mUserBCChatRequest.updateDetail(comeFrom, "", "null", false, false ,false);
        }
    }

    @Override
    public void onBackPressed() {
        // ignorePopup checks comeFrom again, so this outer check only avoids a call that would do
        // nothing.
        if(comeFrom.equals(String.valueOf(0))){
            ignorePopup();
        }
        this.finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow closes the screen directly, without going through ignorePopup.
        if(id==android.R.id.home){

            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat usrBCChat)
    {
        // Templates are requested only after the setting arrives, so
        // didUserBCChatRequest_GetTemplatesFinished always has an mUserBCChat to fill.
        mUserBCChat = usrBCChat;
        mUserBCChatRequest.getTemplates();

        // parseBoolean gives false for any text except "true" in any case. So "false" or any other
        // value shows the rejection notice, while null or "null" hides it.
        if (usrBCChat.mApprovalStatus != null && !usrBCChat.mApprovalStatus.toLowerCase().equals("null") && Boolean.parseBoolean(usrBCChat.mApprovalStatus) == false)
        {
            (this.findViewById(R.id.reject_layout)).setVisibility(View.VISIBLE);
        }
        else
        {
            (this.findViewById(R.id.reject_layout)).setVisibility(View.GONE);
        }


        // A saved custom message wins: it switches to the write tab and resets the template text
        // to the prompt.
        if(mUserBCChat.mCustomMessage != null && !mUserBCChat.mCustomMessage.trim().isEmpty())
        {
            this.changeTab(false);
            ((EditText) this.findViewById(R.id.tvMsg)).setText(mUserBCChat.mCustomMessage);
            ((TextView) this.findViewById(R.id.tvChooseMsg)).setText(this.getResources().getString(com.evmemex.app.R.string.enter_message));
            ((TextView) this.findViewById(R.id.tvChooseMsg)).setTextColor(this.getResources().getColor(com.evmemex.app.R.color.textColorLight));
        }
        else
        {
            if(mUserBCChat.mTemplateKey != null && !mUserBCChat.mTemplateKey.trim().isEmpty() && !mUserBCChat.mTemplateKey.trim().toLowerCase().equals("null"))
            {

            }
            else
            {
                // With no message and no usable key, the record counts as new, which lets
                // ignorePopup send its blank update.
                this.isNewRecord = true;

                ((EditText) this.findViewById(R.id.tvMsg)).setText("");
                ((TextView) this.findViewById(R.id.tvChooseMsg)).setText(this.getResources().getString(com.evmemex.app.R.string.enter_message));
                ((TextView) this.findViewById(R.id.tvChooseMsg)).setTextColor(this.getResources().getColor(com.evmemex.app.R.color.textColorLight));
            }
        }

        SwitchCompat scUsedByBC = (SwitchCompat) this.findViewById(R.id.scUsedByBC);
        SwitchCompat scUsedByYN = (SwitchCompat) this.findViewById(R.id.scUsedByYN);

        // The switches are set before the listener is attached, so loading the values does not go
        // through the listener.
        scUsedByBC.setChecked(mUserBCChat.mUsedByUserBCChat);
        scUsedByYN.setChecked(mUserBCChat.mUsedByYesNo);
        SwitchCompatListener listener = new SwitchCompatListener();

        scUsedByBC.setOnCheckedChangeListener(listener);
        scUsedByYN.setOnCheckedChangeListener(listener);
    }


    /**
     * Writes switch changes straight into mUserBCChat, which Save sends; the object is the one set
     * when the setting loaded.
     */
    class SwitchCompatListener implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
        {
            switch (compoundButton.getId())
            {
                case R.id.scUsedByBC:
                    mUserBCChat.mUsedByUserBCChat = isChecked;
                    break;
                case R.id.scUsedByYN:
                    mUserBCChat.mUsedByYesNo = isChecked;
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK)
        {
            // A missing extra becomes an empty string, so the trims below never run on null.
            String res = data.hasExtra("typeVal")?data.getStringExtra("typeVal"):"";
            String key = data.hasExtra("typeKey")?data.getStringExtra("typeKey"):"";

            // Both empty means the selection was cleared: the message is emptied, the key becomes
            // "null" and approval is reset to "true".
            if(res.trim().isEmpty() && key.trim().isEmpty())
            {
                mUserBCChat.mCustomMessage = "";
                mUserBCChat.mTemplateKey = "null";
                mUserBCChat.mApprovalStatus = "true";
                ((TextView) this.findViewById(R.id.tvChooseMsg)).setText(this.getResources().getString(com.evmemex.app.R.string.enter_message));
                ((TextView) this.findViewById(R.id.tvChooseMsg)).setTextColor(this.getResources().getColor(com.evmemex.app.R.color.textColorLight));
            }
            else
            {
                // Only the key and approval change here; the custom message stays as it was, and
                // Save on the choose tab sends an empty message anyway.
                mUserBCChat.mTemplateKey = key.trim();
                mUserBCChat.mApprovalStatus = "true";
                ((TextView) this.findViewById(R.id.tvChooseMsg)).setText(res.trim());
                ((TextView) this.findViewById(R.id.tvChooseMsg)).setTextColor(this.getResources().getColor(com.evmemex.app.R.color.textColorTertiary));
            }
        }
    }


    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat usrBCChat)
    {
        // Only the template list is copied; the other loaded fields on mUserBCChat stay as they
        // are.
        mUserBCChat.mTemplatesSelection = usrBCChat.mTemplatesSelection;

        LinearLayout chooseMsglayout = ((LinearLayout) this.findViewById(R.id.chooseMsg_layout));
        TextView tvChooseMsg = (TextView) this.findViewById(R.id.tvChooseMsg);

        // The picker and Save become usable only at this point, whichever branch runs below.
        chooseMsglayout.setClickable(true);
        ((LinearLayout) this.findViewById(R.id.btnSave)).setEnabled(true);

        if(usrBCChat.mTemplatesSelection != null && usrBCChat.mTemplatesSelection.size() > 0)
        {
            if(mUserBCChat.mTemplateKey == null || mUserBCChat.mTemplateKey.trim().isEmpty() || mUserBCChat.mTemplateKey.trim().toLowerCase().equals("null"))
            {
                // With no usable key and auto-select turned on, the first template's key is
                // adopted, so the label below shows that template.
                if(mUserBCChat.mAutoSelectFirstMsg)
                {
                    mUserBCChat.mTemplateKey = usrBCChat.mTemplatesSelection.get(0).key;
                }
            }

            if(mUserBCChat.mTemplateKey == null || mUserBCChat.mTemplateKey.trim().isEmpty() || mUserBCChat.mTemplateKey.trim().toLowerCase().equals("null"))
            {
                tvChooseMsg.setText(this.getResources().getString(com.evmemex.app.R.string.enter_message));
                tvChooseMsg.setTextColor(this.getResources().getColor(com.evmemex.app.R.color.textColorLight));
            }
            else
            {
                // If the key is missing from the loaded list, the lookup or toString can throw;
                // the catch falls back to the prompt text.
                try
                {
                    tvChooseMsg.setText(usrBCChat.mTemplatesSelection.get(mUserBCChat.mTemplateKey.trim()).value.toString().trim());
                    tvChooseMsg.setTextColor(this.getResources().getColor(com.evmemex.app.R.color.textColorTertiary));
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    tvChooseMsg.setText(this.getResources().getString(com.evmemex.app.R.string.enter_message));
                    tvChooseMsg.setTextColor(this.getResources().getColor(com.evmemex.app.R.color.textColorLight));
                }
            }
        }
    }


    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String message)
    {
        // A silent request sent by ignorePopup produces no toast and no finish.
        if(!isIgnorePopup)
        {
            Toast.makeText(UserBCChatActivity.this, this.getResources().getString(com.evmemex.app.R.string.save_success), Toast.LENGTH_SHORT).show();

            // Popup mode closes after a successful save; standalone mode stays open.
            if(!comeFrom.equals(String.valueOf(-1)))
            {
                finish();
            }
        }
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest inRequest, int errorID, String errorDescription, int inTag, int inRequestType, ETConnection.ConnectionErrorType errorType, int inErrorSubCode)
    {
        if(!isIgnorePopup)
        {
            // Error ID 4 resets the template label to the prompt before the usual error handling
            // runs.
            if (errorID == 4)
            {
                TextView textView = (TextView) this.findViewById(R.id.tvChooseMsg);
                textView.setText(this.getResources().getString(com.evmemex.app.R.string.enter_message));
                textView.setTextColor(this.getResources().getColor(com.evmemex.app.R.color.textColorLight));
            }

            // When GeneralHelper.isForceReLogin returns true, no alert is shown here.
            if(GeneralHelper.isForceReLogin(this, errorType, inErrorSubCode))
            {
            }
            else
            {
                // Error ID 1 shows an alert that closes the screen when confirmed; other IDs show
                // an alert that leaves it open.
                if(errorID==1)
                {
                    AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorDescription, errorType, this, inRequest, errorID, inErrorSubCode), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            finish();
                        }
                    });
                }
                else
                {
                    AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorDescription, errorType, this, inRequest, errorID, inErrorSubCode), null);
                }
            }
        }
    }

    /**
     * Required by the Delegate interface; nothing is done here.
     */
    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat usrBCChat, boolean ok, boolean canLogin) {

    }

    /**
     * Required by the Delegate interface; nothing is done here.
     */
    @Override
    public void didUserBCChatRequest_SendNoRecordBCMsgFinished(String message) {

    }
}
