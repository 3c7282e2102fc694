/*
 * Fills seven switches from the stored member, and on save turns each switch back into a value,
 * keeps those values in fields and sends them through MemberRequest behind a progress overlay.
 * Only when the update delegate reports success are the kept values written into AppGlobal's
 * member, persisted with Member.SaveProfile, mirrored into shared preferences, and the screen
 * closed. On error the stored member is left as it was, and either a forced re-login or an alert
 * follows while the screen stays open.
 */
package com.evmemex.app.content.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.MemberRequest;

/**
 * Shows the member's notification settings as switches and saves them with
 * MemberRequest.updateMemberDetail (/api/Manage/Edit). A notify interval of -1 means that kind of
 * notification is off; switching one on again keeps its previous interval, or 0 when it was off.
 */
public class NotificationSettingActivity extends AppCompatActivity implements MemberRequest.UpdateMemberDetailDelegate {

    /**
     * The first five switches map to the member's interval fields; sound and vibrate map to the
     * two Boolean fields.
     */
    private SwitchCompat swMsg, swBrowse, swYesNo, swBlogLike, swEmail, swSound, swVibrate;
    private View progress_layout;

    /**
     * Created once in onCreate and reused for every save; this activity is set as its update
     * delegate there.
     */
    private MemberRequest mMemberRequest;

    /**
     * Values sent with the pending update; copied into the stored member when it succeeds.
     */
    private int msgInterval, browseInterval, yesNoInterval, blogLikeInterval, emailInterval;
    /**
     * Sound and vibrate are sent as the switch state itself, with no -1 convention.
     */
    private boolean enableSound, enableVibrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow set here is handled in onOptionsItemSelected, where it closes the screen
        // without saving.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        progress_layout = findViewById(R.id.progress_layout);
        swMsg = findViewById(R.id.swNotifyMsg);
        swBrowse = findViewById(R.id.swNotifyBrowse);
        swYesNo = findViewById(R.id.swNotifyYesNo);
        swBlogLike = findViewById(R.id.swNotifyBlogLike);
        swEmail = findViewById(R.id.swNotifyEmail);
        swSound = findViewById(R.id.swNotifySound);
        swVibrate = findViewById(R.id.swNotifyVibrate);

        mMemberRequest = new MemberRequest(this);
        mMemberRequest.mUpdateDelegate = this;

        // A switch is on unless its interval is exactly -1, so 0 or any positive interval shows as
        // on.
        Member member = AppGlobal.mMember();
        swMsg.setChecked(member.mReceiveNotifyMsgInterval != -1);
        swBrowse.setChecked(member.mReceiveBrowseNotifyInterval != -1);
        swYesNo.setChecked(member.mReceiveYNNotifyInterval != -1);
        swBlogLike.setChecked(member.mReceiveBlogLikeNotifyInterval != -1);
        swEmail.setChecked(member.mReceiveEmailNotifyInterval != -1);
        // A null sound or vibrate setting counts as on, so a member with no stored preference sees
        // both switches checked.
        swSound.setChecked(member.mEnableNotificationSound == null || member.mEnableNotificationSound);
        swVibrate.setChecked(member.mEnableNotificationVibrate == null || member.mEnableNotificationVibrate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_save supplies the action_save item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Leaving by the up arrow discards switch changes, because nothing is written until a save
        // succeeds.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            saveSetting();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, not only on creation, so coming back from another screen reports
        // this one again.
        AppPixel.setScreenName(this, "NotificationSettingActivity");
    }

    /**
     * Called with the stored interval, not the last one sent, so a switch turned off and on again
     * before saving gets its old value back.
     */
    private static int interval(SwitchCompat sw, int current) {
        if (!sw.isChecked())
            return -1;
        return current == -1 ? 0 : current;
    }

    private void saveSetting() {
        // Values go into fields rather than into member here, so a failed update leaves the stored
        // member unchanged.
        Member member = AppGlobal.mMember();
        msgInterval = interval(swMsg, member.mReceiveNotifyMsgInterval);
        browseInterval = interval(swBrowse, member.mReceiveBrowseNotifyInterval);
        yesNoInterval = interval(swYesNo, member.mReceiveYNNotifyInterval);
        blogLikeInterval = interval(swBlogLike, member.mReceiveBlogLikeNotifyInterval);
        emailInterval = interval(swEmail, member.mReceiveEmailNotifyInterval);
        enableSound = swSound.isChecked();
        enableVibrate = swVibrate.isChecked();

        // The overlay stays until one of the two delegate methods hides it.
        progress_layout.setVisibility(View.VISIBLE);
        // Each pair is a field name and a string value; intervals go as decimal text such as "-1",
        // the flags as "true" or "false".
        mMemberRequest.updateMemberDetail(new String[][] {
                {"receiveNotifyMsgInterval", String.valueOf(msgInterval)},
                {"receiveBrowseNotifyInterval", String.valueOf(browseInterval)},
                {"receiveYNNotifyInterval", String.valueOf(yesNoInterval)},
                {"receiveBlogLikeNotifyInterval", String.valueOf(blogLikeInterval)},
                {"receiveEmailNotifyInterval", String.valueOf(emailInterval)},
                {"enableNotificationSound", String.valueOf(enableSound)},
                {"enableNotificationVibrate", String.valueOf(enableVibrate)}
        });
    }

    // region MemberRequest Delegate
    @Override
    public void didMemberRequest_UpdateMemberDetailFinished(String message) {
        progress_layout.setVisibility(View.GONE);

        // Copies the values captured by saveSetting, not the current switch states, so the member
        // matches exactly what was sent.
        Member member = AppGlobal.mMember();
        member.mReceiveNotifyMsgInterval = msgInterval;
        member.mReceiveBrowseNotifyInterval = browseInterval;
        member.mReceiveYNNotifyInterval = yesNoInterval;
        member.mReceiveBlogLikeNotifyInterval = blogLikeInterval;
        member.mReceiveEmailNotifyInterval = emailInterval;
        member.mEnableNotificationSound = enableSound;
        member.mEnableNotificationVibrate = enableVibrate;
        Member.SaveProfile(this, member);

        // The same prefs AccountHelper fills after login; the in-app banner reads them.
        SharedPreferences.Editor editor = getSharedPreferences("singol", Context.MODE_PRIVATE).edit();
        editor.putBoolean("EnableNotificationVibrate", enableVibrate);
        editor.putBoolean("EnableNotificationSound", enableSound);
        editor.apply();

        // The server's message is shown when it is non-empty; otherwise the save_success string.
        Toast.makeText(this, (message != null && !message.isEmpty()) ? message : getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
        // The screen closes only on success; after an error it stays so the member can save again.
        finish();
    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        progress_layout.setVisibility(View.GONE);

        // When isForceReLogin returns true no alert is shown; the switches keep their edited
        // states.
        if (GeneralHelper.isForceReLogin(NotificationSettingActivity.this, errorType, connectionResponseCode)) {
            return;
        }

        // The alert text is built from the server message, error type and response code, with the
        // request and its type passed along; the final null argument is passed through as given.
        AppGlobal.showAlertConfirmOnly(NotificationSettingActivity.this, AppGlobal.showErrorMeesageWithType(
                NotificationSettingActivity.this, message, errorType, this, request, requestType, connectionResponseCode), null);
    }
    //endregion
}
