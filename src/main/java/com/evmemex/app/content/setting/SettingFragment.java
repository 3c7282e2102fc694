/*
 * Main settings list. On view creation every row gets one shared click listener, and a check runs
 * on whether the user has the UserBCChat right. The answer shows or hides that row and its
 * divider, then swaps the host activity's loading view for its content view. The check's callbacks
 * can arrive before the fragment is attached, so they re-post themselves every 200 ms until it is
 * attached or destroyed. The receive-email row opens a picker for a result, and a valid choice is
 * kept in receiveEmail and sent as a subscribeEDM update. The shared member takes that value once
 * the update succeeds.
 */
package com.evmemex.app.content.setting;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.faq.FAQActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.MemberRequest;
import com.evmemex.app.request.UserBCChatRequest;
import com.evmemex.app.request.YesNoHelper;

public class SettingFragment extends BaseFragment implements UserBCChatRequest.CheckHasRightDelegate, MemberRequest.UpdateMemberDetailDelegate {
    /**
     * Root of the inflated layout. onActivityResult also uses it to find the hosting activity.
     */
    private View view;

    private LinearLayout userBCChatLinearLayout;
    private View dividerUserBCChat;

    /**
     * Pending subscribe choice. It defaults to true until a picker result replaces it, and is
     * written into the shared member on update success.
     */
    private boolean receiveEmail = true;
    private MemberRequest mMemberRequest;

    private UserBCChatRequest mUserBCChatRequest;

    /**
     * Set in onDestroy. The delayed retry callbacks check it to stop re-posting.
     */
    private boolean mDestroyed = false;

    @Override
    public void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Makes the host route options-menu calls to this fragment.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setting_list, container, false);

        initSettingList(view);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initSettingList(final View view){
        mMemberRequest = new MemberRequest(getContext());
        mMemberRequest.mUpdateDelegate = this;

        this.mUserBCChatRequest = new UserBCChatRequest(getContext());
        this.mUserBCChatRequest.mCheckHasRightDelegate = this;
        // Its callbacks use userBCChatLinearLayout and dividerUserBCChat, which are assigned just
        // below.
        this.mUserBCChatRequest.checkHasRight();

        this.userBCChatLinearLayout = view.findViewById(R.id.rowUserBCChat);
        this.dividerUserBCChat = view.findViewById(R.id.dividerUserBCChat);

        // One listener serves every row and branches on the tapped view's id.
        BtnListener btnListener = new BtnListener();

        LinearLayout notificationLinearLayout = (LinearLayout) view.findViewById(R.id.rowNotification);
        notificationLinearLayout.setOnClickListener(btnListener);

        LinearLayout rowReceiveEmailLinearLayout = (LinearLayout) view.findViewById(R.id.rowReceiveEmail);
        rowReceiveEmailLinearLayout.setOnClickListener(btnListener);

        this.userBCChatLinearLayout.setOnClickListener(btnListener);

        LinearLayout otherSettingsLinearLayout = (LinearLayout) view.findViewById(R.id.rowOthers);
        otherSettingsLinearLayout.setOnClickListener(btnListener);

        view.findViewById(R.id.rowFAQ).setOnClickListener(btnListener);

        LinearLayout logoutLinearLayout = (LinearLayout) view.findViewById(R.id.rowLogout);
        logoutLinearLayout.setOnClickListener(btnListener);
    }

    //region UserBCChatRequest Delegate
    @Override
    public void didUserBCChatRequest_CheckHasRightFinished(final boolean hasRight) {
        // Retry shortly until the fragment is attached to its activity
        if ((!isAdded() || getActivity() == null)){
            if (mDestroyed) {
                return;
            }
            // Retries every 200 ms until the fragment is added. The loop ends once the fragment
            // is destroyed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    didUserBCChatRequest_CheckHasRightFinished(hasRight);
                }
            }, 200);
            return;
        }

        if (!hasRight){
            userBCChatLinearLayout.setVisibility(View.GONE);
            dividerUserBCChat.setVisibility(View.GONE);
        }
        else {
            userBCChatLinearLayout.setVisibility(View.VISIBLE);
            dividerUserBCChat.setVisibility(View.VISIBLE);
        }
        // contentView and loadingView are looked up through the host activity, not this fragment's
        // layout, which is why the callback waits for attachment.
        getActivity().findViewById(R.id.contentView).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.loadingView).setVisibility(View.GONE);
    }

    @Override
    public void didUserBCChatRequest_Error(final UserBCChatRequest request, final int requestType, final String message, final ETConnection.ConnectionErrorType errorType, final int connectionResponseCode) {
        // Uses the same retry scheme as the success path. The parameters are final so the posted
        // Runnable can pass them on unchanged.
        if ((!isAdded() || getActivity() == null)){
            if (mDestroyed) {
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    didUserBCChatRequest_Error(request, requestType, message, errorType, connectionResponseCode);
                }
            }, 200);
            return;
        }

        // The return value is ignored. The chat row keeps whatever visibility it already had, and
        // the content is revealed either way.
        GeneralHelper.isForceReLogin(getContext(), errorType, connectionResponseCode);

        getActivity().findViewById(R.id.contentView).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.loadingView).setVisibility(View.GONE);
    }
    //endregion

    // region MemberRequest Delegate
    @Override
    public void didMemberRequest_UpdateMemberDetailFinished(String message) {
        if (message != null && !message.isEmpty()){
            // The alert needs an attached activity, but the member update below still runs when
            // the fragment is detached.
            if (isAdded()) {
                new SingolAlertView(getActivity())
                        .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                        .addMessage(message)
                        .addButton(R.string.Confirm, null)
                        .show(getActivity());
            }
        }
        // The subscribe value changes locally only after the server has accepted it.
        AppGlobal.mMember().mSubscribeEDM = this.receiveEmail;
        Member.SaveProfile(getContext(), AppGlobal.mMember());
    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        if (GeneralHelper.isForceReLogin(getContext(), errorType, connectionResponseCode)){
            return;
        }

        AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(),
                message, errorType, this, request, requestType, connectionResponseCode), null);
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity(this.view);

        if (resultCode == Activity.RESULT_OK){
            switch (requestCode){
                // Code 0 matches startActivityForResult(intent, 0), which BtnListener uses for the
                // receive-email row only.
                case 0:
                    String selectedOptionName = "typeVal";
                    String selectedOptionKey = "typeKey";

                    if (data.hasExtra(selectedOptionName) && data.hasExtra(selectedOptionKey) &&
                            !data.getStringExtra(selectedOptionName).isEmpty() && !data.getStringExtra(selectedOptionKey).isEmpty()){
                        // parseBoolean gives true only for "true" in any letter case, so "false"
                        // or any other key gives false. The raw key string is what gets sent as
                        // subscribeEDM.
                        this.receiveEmail = Boolean.parseBoolean(data.getStringExtra(selectedOptionKey));
                        mMemberRequest.updateMemberDetail("subscribeEDM", data.getStringExtra(selectedOptionKey));
                    }
                    break;
            }
        }
    }

    // Walks the context wrappers of the view to find its hosting activity
    private Activity getActivity(View view) {
        // For example, a view whose context is a theme wrapper around an activity reaches that
        // activity on the second pass. The method returns null when the chain ends without one.
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    class BtnListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Intent intent;

            // Logout happens only after the user confirms in the alert. Cancel just dismisses it.
            if (v.getId() == R.id.rowLogout){
                new SingolAlertView(getActivity())
                        .setTitle(R.string.logout)
                        .addMessage(getString(R.string.Alert_Message_Logout, getString(R.string.app_name)))
                        .addButton(R.string.Cancel, null)
                        .addButton(R.string.logout, new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                // The yes/no list is sent before doLogout runs.
                                YesNoHelper.getSharedHelper(getContext()).sendYesNoListImmediately();
                                AccountHelper.SharedHelper(getContext()).doLogout(getActivity());
                            }
                        })
                        .show(getActivity());
            }
            else {

                // Any id not matched below falls through to OtherSettingActivity. Of the rows
                // wired to this listener, only rowOthers reaches that branch.
                if (v.getId() == R.id.rowNotification) {
                    intent = new Intent(v.getContext(), NotificationSettingActivity.class);
                } else if (v.getId() == R.id.rowReceiveEmail) {
                    intent = new Intent(v.getContext(), TypeSelectionActivity.class);
                } else if (v.getId() == R.id.rowUserBCChat) {
                    intent = new Intent(v.getContext(), UserBCChatActivity.class);
                } else if (v.getId() == R.id.rowFAQ) {
                    intent = new Intent(v.getContext(), FAQActivity.class);
                } else {
                    intent = new Intent(v.getContext(), OtherSettingActivity.class);
                }

                if (v.getId() == R.id.rowReceiveEmail) {
                    // The picker gets the type name, the current subscribe value via
                    // String.valueOf as the preselected key, and its title.
                    intent.putExtra("typeName", "receiveemail");
                    intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mSubscribeEDM));
                    intent.putExtra("typeTitle", getResources().getString(R.string.pref_receive_email_setting));
                } else if (v.getId() == R.id.rowUserBCChat) {
                    // Passes -1 as the string "-1".
                    intent.putExtra("comeFrom", String.valueOf(-1));
                }

                if (v.getId() == R.id.rowReceiveEmail){
                    // Only the email picker starts for a result, so onActivityResult sees request
                    // code 0 from it alone.
                    startActivityForResult(intent, 0);
                }
                else {
                    startActivity(intent);
                }
            }
        }
    }
}
