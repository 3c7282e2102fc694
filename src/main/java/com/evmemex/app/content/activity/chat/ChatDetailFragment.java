/*
 * Shows one chat conversation with a member. Pages of messages come in through ChatRequest, are
 * merged with pending messages cached on the device, and are rendered by ChatDetailAdapter in a
 * RecyclerView. The fragment is the delegate for its chat, report, member, account and
 * phone-verification requests, so sending, uploading, blocking and deleting all complete in
 * callbacks below, and those callbacks reconcile pending entries, which are identified by a local
 * key, with what the server returns. A Handler reloads the conversation every "chatPage" seconds
 * while the fragment is resumed, and FCM chat notifications also trigger reloads; isLoadingMsg
 * gates how many conversation loads can start. Photo upload depends on a right checked with the
 * server, and its status, redirect action and dialog data are stored and consulted before the
 * picker opens.
 */
package com.evmemex.app.content.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.Dialog.UnlockMsgPopupActivity;
import com.evmemex.app.content.activity.base.BaseFragment;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.activity.sms.SmsPhoneActivity;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.content.helper.ActivityResultHelper;
import com.evmemex.app.content.helper.AnimationHelper;
import com.evmemex.app.framework.ImagePicker.ImagePicker;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.framework.fcm.MyFcmListenerService;
import com.evmemex.app.framework.imageBrowser.ImageBrowserActivity;
import com.evmemex.app.framework.recyclerView.RecyclerItemClickListener;
import com.evmemex.app.framework.recyclerView.RecyclerOnTouchListener;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.Chat;
import com.evmemex.app.request.ChatDetailStorageHelper;
import com.evmemex.app.request.ChatRequest;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.MemberRequest;
import com.evmemex.app.request.PhoneCountryCode;
import com.evmemex.app.request.PhoneVerificationRequest;
import com.evmemex.app.request.ReportUserRequest;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

/**
 * Every network result below arrives as a callback on this instance, since it is set as the
 * delegate of each request object in initChatList; several callbacks therefore check that the
 * fragment is still attached before touching views or the activity.
 */
public class ChatDetailFragment extends BaseFragment implements ChatRequest.Delegate, ReportUserRequest.Delegate, MemberRequest.MemberEditDelegate, AccountRequest.Delegate, ImagePicker.ImagePickerListener, PhoneVerificationRequest.Delegate {

    private View view;
    private EditText etChatInput;
    private ImageView ivChatBtn, ivCamera;
    private PopupWindow pw;
    /**
     * Public so other classes can reach the list; it is assigned in initChatList and is null
     * before onCreateView.
     */
    public RecyclerView recyclerView;
    private ChatDetailAdapter mChatDetailAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * The backing list handed to ChatDetailAdapter at construction, so adding or removing here
     * changes what the adapter shows once it is notified. Entries with a non-empty mLocalKey are
     * local messages not yet confirmed by the server, and index 0 can hold a null marker while an
     * older page is being fetched.
     */
    private ArrayList<Chat> mDataset = new ArrayList<>();
    /**
     * Server keys of messages already appended, used to drop duplicates when a timed or push
     * reload returns messages that are already listed; cleared only by loadConversationReset.
     */
    private ArrayList<String> mDatasetAddedKey = new ArrayList<>();
    private DialogData mDialogData;
    private boolean isBlocked = false;
    /**
     * The other member's key. The value "0" marks the system conversation, which sets mIsSystemMsg
     * and skips the member-list request in initChatList.
     */
    private String mUserKey = "-1";
    /**
     * Conversation key passed to every ChatRequest call that loads, pages or sends messages.
     */
    private String mRandomKey = "0";
    private String mMemberPhoto = "";
    private String mMemberName = "";
    private boolean mIsSystemMsg;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ReportUserRequest mReportUserRequest;
    private MemberRequest mMemberRequest;
    private AccountRequest mAccountRequest;
    private ChatRequest mChatRequest;
    /**
     * Pending messages stored on the device for this member, read once in onCreate. The merge in
     * didChatRequest_GetDetailConversationFinished removes each entry it places, so a cached
     * message is spliced in at most once.
     */
    private ArrayList<Chat> mCachedChats;
    /**
     * While true, timed and push reloads are skipped and a load requested during a busy load is
     * queued in mRequestQueue; it is cleared when a conversation result arrives.
     */
    private boolean isAddingSystemMsg = false;
    /**
     * Set when a conversation request starts and cleared on its result or on any ChatRequest
     * error, so overlapping calls to loadConversation do nothing.
     */
    private boolean isLoadingMsg = false;
    /**
     * Only its size is read: each element stands for one deferred reload, and each finished load
     * removes one and starts the next.
     */
    private ArrayList<Integer> mRequestQueue = new ArrayList<>();
    private String newEmail = "";
    private boolean hasInitTips = false;
    /**
     * Read from the intent and passed only to the first conversation load and to
     * doFinishedUploadPhoto.
     */
    private boolean fromYesNo = false;
    private boolean mIsLoadedFirstMsg = false;
    public String mComeFrom = "";
    /**
     * Passed to the picker as the number of files that can be chosen at once.
     */
    private int SELECT_FILE_LIMIT = 1;
    /**
     * True from the moment an older page is requested until its result or a request-code 6 error
     * arrives; blocks duplicate page requests.
     */
    private boolean mLoadingPreviousMsg;
    /**
     * Set from the server's lastPage flag; once true, scrolling to the top no longer requests
     * older pages until loadConversationReset clears it.
     */
    private boolean mLoadPreviousMsgLastPage;
    /**
     * Set by any scroll-state change and cleared when a photo upload finishes; while true, image
     * loads do not pull the list to the bottom.
     */
    private boolean mUserScrolled = false;
    /**
     * Local keys of messages the server has accepted. The next conversation result removes
     * matching local entries from mDataset and storage, because the server copy arrives in that
     * same result.
     */
    private ArrayList<String> mBeRemoveLocalKey;
    private String smsProvider;

    /**
     * Request code for the unlock popup; onActivityResult answers it by finishing the host
     * activity before any other handling.
     */
    private static final int RequestCode_UnlockMsg = 1005;

    /**
     * Passed to DialogHelper.showDialog so that closing a server-supplied dialog comes back here.
     */
    private ActivityResultHelper.Callback dialogCallBack = new ActivityResultHelper.Callback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A successful result for the stored dialog's own request code means the upload right
            // may have changed, so it is checked again.
            if(mDialogData != null && requestCode == mDialogData.requestCode && resultCode == Activity.RESULT_OK) {
                checkUploadPhotoRight();
            }

            // Any successful result rebuilds the conversation from scratch, including the case
            // just handled above.
            if(resultCode == Activity.RESULT_OK){
                loadConversationReset();
            }

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Required for onOptionsItemSelected to be called for the toolbar items.
        setHasOptionsMenu(true);
        // Values come from the host activity's intent, not from the fragment arguments, so a key
        // set by newInstance is replaced whenever the intent carries "memberKey".
        Intent intent = getActivity().getIntent();
        if(intent.hasExtra("memberKey")){
            mUserKey = intent.getStringExtra("memberKey");
            // The comparison ignores case, so only the string "0" marks the system conversation.
            mIsSystemMsg = mUserKey.equalsIgnoreCase("0");
        }
        if(intent.hasExtra("randomKey")){
            mRandomKey = intent.getStringExtra("randomKey");
        }
        if(intent.hasExtra("memberPhoto")){
            mMemberPhoto = intent.getStringExtra("memberPhoto");
        }
        if(intent.hasExtra("memberName")){
            mMemberName = intent.getStringExtra("memberName");
        }
        if(intent.hasExtra("fromYesNo")){
            fromYesNo = intent.getBooleanExtra("fromYesNo", false);
        }
        if(intent.hasExtra("isBlocked")){
            isBlocked = intent.getBooleanExtra("isBlocked",false);
        }

        // Created on the thread running onCreate, the main thread, so the polling runnable touches
        // views on that thread.
        loadMsgHandler=new Handler();
        // The cache is read by member key; with no key an empty list keeps the merge step from
        // finding anything.
        if(mUserKey != null) {
            mCachedChats = ChatDetailStorageHelper.getChatsDetail(getContext(), mUserKey);
        }else {
            mCachedChats = new ArrayList<>();
        }
        // Reposts itself after every run, so polling continues until onPause removes it. The delay
        // is the "chatPage" build value in seconds: with the default 15 the next run is 15 × 1000
        // = 15000 ms later.
        runnable=new Runnable() {
            @Override
            public void run() {
                if(!isAddingSystemMsg) {
                    loadConversation();
                }
                loadMsgHandler.postDelayed(this,AppBuildInType.SharedBuildType().getIntegerValue("chatPage", 15)*1000);
            }
        };
        // The superclass onCreate runs only after all fields above have been set.
        super.onCreate(savedInstanceState);
    }

    private Handler loadMsgHandler;
    private Runnable runnable;

    /**
     * Sets the key directly and also stores it as the "userKey" argument; onCreate still prefers
     * the activity intent's "memberKey" when present.
     */
    public static ChatDetailFragment newInstance(String userKey) {

        ChatDetailFragment fragment = new ChatDetailFragment();
        fragment.mUserKey = userKey;

        Bundle args = new Bundle();
        args.putString("userKey", userKey);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate
        view = inflater.inflate(R.layout.base_fragment_listingdemo, container, false);

        // Setup Recyclerview
        initChatList(view);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Any toolbar item selection builds and shows a popup anchored on action_more; the popup's own
     * items do the work, and the return value is left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PopupMenu popup = new PopupMenu(getContext(), getActivity().findViewById(R.id.action_more));
        setForceShowIcon(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        // Deleting the whole conversation needs a confirmation; on success
                        // didChatRequest_RemoveConversationFinished returns a result to the caller
                        // and closes the screen.
                        new SingolAlertView(getActivity()).setTitle(R.string.remove_all_msg_title).addMessage(R.string.remove_all_msg_content).addButton(R.string.Cancel, null)
                                .addButton(R.string.Confirm, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mChatRequest.removeConversation(mUserKey);
                                    }
                                })
                                .show(getActivity());
                        return true;
                    case R.id.action_block:
                        // The current block flag picks the action: when blocked the user is
                        // offered an unblock, otherwise a block, and the callbacks update the
                        // flag.
                        if(isBlocked) {
                            new SingolAlertView(getActivity()).setTitle(R.string.remove_report_user_title).addMessage(R.string.remove_report_user_content)
                                    .addButton(R.string.Cancel, null)
                                    .addButton(R.string.Confirm, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mReportUserRequest.removeReportUser(mUserKey);
                                        }
                                    }).show(getActivity());
                        }else {
                            new SingolAlertView(getActivity()).setTitle(R.string.add_report_user_title).addMessage(R.string.add_report_user_content)
                                    .addButton(R.string.Cancel, null)
                                    .addButton(R.string.Confirm, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mReportUserRequest.addReportUser(mUserKey,"0");
                                        }
                                    }).show(getActivity());
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.getMenuInflater().inflate(R.menu.menu_chat_detail_toolbar, popup.getMenu());
        MenuItem itemBlock = popup.getMenu().findItem(R.id.action_block);
        // The block icon is tinted with actionBarBg using setTint on API 21 and above; below that
        // the drawable is mutated first so the colour filter does not change other users of the
        // same drawable.
        if(isBlocked) {
            if (Build.VERSION.SDK_INT >= 21)
                itemBlock.getIcon().setTint(ContextCompat.getColor(getContext(), R.color.actionBarBg));
            else {
                itemBlock.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.actionBarBg), PorterDuff.Mode.SRC_IN);
            }
        }else {
            if (Build.VERSION.SDK_INT >= 21)
                itemBlock.getIcon().setTint(ContextCompat.getColor(getContext(), R.color.actionBarBg));
            else {
                itemBlock.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.actionBarBg), PorterDuff.Mode.SRC_IN);
            }
        }
        // The delete icon gets the same tint as the block icon, using the same API-level split.
        MenuItem itemDelete = popup.getMenu().findItem(R.id.action_delete);
        if (Build.VERSION.SDK_INT >= 21)
            itemDelete.getIcon().setTint(ContextCompat.getColor(getContext(), R.color.actionBarBg));
        else {
            itemDelete.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.actionBarBg), PorterDuff.Mode.SRC_IN);
        }

        popup.show();
        return super.onOptionsItemSelected(item);
    }

    /**
     * PopupMenu hides icons by default. This finds its private "mPopup" helper by reflection and
     * calls setForceShowIcon(true) on it; if the field or method is missing, the Throwable is
     * printed and the popup shows without icons.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = cls.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    // Load all Chat list
    private void initChatList(View view) {

        // The progress overlay stays until the first conversation result (see the end of
        // didChatRequest_GetDetailConversationFinished) or a reset hides it.
        view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_recycler_view);
        recyclerView.setHasFixedSize(false);
        // Item taps and raw touches on the list both go to onRecyclerViewClicked, which drops
        // input focus and hides the keyboard.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), (itemView, position) -> ChatDetailFragment.this.onRecyclerViewClicked()));
        recyclerView.setOnTouchListener(new RecyclerOnTouchListener(getContext(), touchedView -> ChatDetailFragment.this.onRecyclerViewClicked()));

        layoutManager = new LinearLayoutManager(getActivity());
        // The list is laid out from the top, so new messages are brought into view by explicit
        // scrollToPosition calls after each insert.
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount,totalItemCount,firstVisibleItem;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state counts as the user scrolling, even one caused by a
                // fling.
                mUserScrolled = true;
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                visibleItemCount = rv.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Paging starts once one of the first six positions (0 to 5) is visible. With
                // fewer than five items nothing is requested; for example, with 40 items and
                // position 3 at the top, tryPreviousMsg runs.
                if (firstVisibleItem <= 5) {
                    if (mDataset.size() < 5) {
                        return;
                    }
                    tryPreviousMsg();
                }
            }

            public void tryPreviousMsg(){
                // Needs no page already in flight, no last page reached, and a date from a server
                // message, because the oldest server date is the anchor for the older page.
                if (!mLoadingPreviousMsg && !mLoadPreviousMsgLastPage && GetFirstDateTime().length() > 0) {
                    //Load the few more messages added
                    mChatRequest.getChatPreviousConversation(mRandomKey, GetFirstDateTime());
                    // A null entry at index 0 marks the pending page;
                    // dismissLoadPreviousProgressBar removes it before the page is inserted or
                    // when the request fails.
                    mDataset.add(0, null);
                    mChatDetailAdapter.notifyDataSetChanged();
                    mLoadingPreviousMsg = true;
                }
            }

        });

        // The upload-right check starts at once, so mUploadPhotoRightStatus is -1 until
        // didChatRequest_CheckUploadRight stores the answer.
        mChatRequest = new ChatRequest(getContext());
        mChatRequest.mDelegate = this;
        checkUploadPhotoRight();

        mReportUserRequest = new ReportUserRequest(getContext());
        mReportUserRequest.mDelegate = this;

        mMemberRequest = new MemberRequest(getContext());
        mMemberRequest.mEditDelegate = this;

        mAccountRequest = new AccountRequest(getContext());
        mAccountRequest.mDelegate = this;

        mPhoneVerificationRequest = new PhoneVerificationRequest(getContext());
        mPhoneVerificationRequest.mDelegate = this;

        // Fetch the member entry for block state and photo
        if(!mUserKey.equals("0")){
            // The member list result, handled in didChatRequest_GetMemberListFinished, refreshes
            // the block flag and the member photo.
            mChatRequest.getChatList("3", "", "", mRandomKey);
        }

        // Only this first load passes the fromYesNo flag; later loads go through
        // loadConversation() with false.
        loadConversation(fromYesNo);
        swipeRefreshLayout = view.findViewById(R.id.sl);
        // The refresh layout only hosts the list; pull-to-refresh is off and older pages load by
        // scrolling instead.
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Walks from the end and returns the newest entry without a local key, meaning the newest
     * message that came from the server; returns null for an empty list or when every entry is
     * local.
     */
    public Chat GetLatestMsgDetails() {
        if (mDataset != null && mDataset.size() > 0) {

            for (int iLoop = mDataset.size()-1; iLoop >= 0; iLoop--) {
                Chat details =  mDataset.get(iLoop);
                if(details.mLocalKey == null || details.mLocalKey.length() <= 0){
                    return details;
                }
            }
        }
        return null;

    }

    @Override
    public void didReportUserRequest_AddFinished(String message) {
        // Both paths run the same listener, so the block flag is set either way; a non-empty
        // server message is shown first and the flag changes when it is confirmed.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBlockIcon(true);
            }
        };
        // With no message, or once the fragment is detached and no alert can be shown, the flag is
        // updated at once.
        if(message == null || message.isEmpty() == true || isAdded() == false){
            onClickListener.onClick(null);
        } else {
            new SingolAlertView(getActivity()).setTitle(R.string.Activity_Msg_Alert_Title).addMessage(message).addButton(R.string.Confirm, onClickListener).show(getActivity());
        }

    }

    @Override
    public void didReportUserRequest_RemoveFinished(String message) {
        // Mirrors the add case and clears the block flag instead.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBlockIcon(false);
            }
        };
        if(message == null || message.isEmpty() == true || isAdded() == false){
            onClickListener.onClick(null);
        } else {
            new SingolAlertView(getActivity()).setTitle(R.string.Activity_Msg_Alert_Title).addMessage(message).addButton(R.string.Confirm, onClickListener).show(getActivity());
        }
    }

    @Override
    public void didReportUserRequest_Error(ReportUserRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType, int subErrorCode) {
        // When the error forces a new login, the alert is skipped.
        if (GeneralHelper.isForceReLogin(getContext(), errorType, subErrorCode)) {
            return;
        }
        AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), errorMessage, errorType, this, request, errorCode, subErrorCode), null);
    }



    /**
     * Only the flag changes; the popup menu and the ivBlock button read it on their next tap to
     * choose between block and unblock.
     */
    private void setBlockIcon(boolean isBlock) {
        isBlocked = isBlock;
    }

    @Override
    public void didMemberRequest_Error(MemberRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType, int subErrorCode) {
        if (GeneralHelper.isForceReLogin(getContext(), errorType, subErrorCode)) {
            return;
        }
        AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), errorMessage, errorType, this, request, errorCode, subErrorCode), null);
    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int status) {

    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String message) {

    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo tokenInfo) {
        // The server message is always shown as a toast, even when no new token came back.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        // A non-empty access token means the email change took effect: newEmail, the token and the
        // profile are stored, and newEmail is cleared for the next attempt.
        if (tokenInfo != null && tokenInfo.mAccessToken.isEmpty() == false) {
            AppGlobal.mMember().mEmail = newEmail;
            AppGlobal.mMember().mTokenInfo = tokenInfo;
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(getContext());
            Member.SaveProfile(getContext(), AppGlobal.mMember());
            newEmail = "";
        }
        pw.dismiss();
    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_SignUpFinished(String message) {

    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member members, String message, boolean isVip, int expiryDay) {

    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType, int subErrorCode) {
        // For error code 7, the resend button in the open popup is enabled again and the pending
        // email is dropped before the common error handling.
        if (errorCode == 7) {
            if (pw != null && pw.isShowing()) {
                Button btnResendEmail = pw.getContentView().findViewById(R.id.btnResend);
                btnResendEmail.setEnabled(true);
            }
            newEmail = "";
        }

        if (GeneralHelper.isForceReLogin(getContext(), errorType, subErrorCode)) {
            return;
        }
        AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), errorMessage, errorType, this, request, errorCode, subErrorCode), null);
    }

    /**
     * Opening the picker needs a selected token; without one the user is told the sync failed and
     * is logged out, and only while the fragment is attached.
     */
    private void startUploadPhoto() {
        if (TokenHelper.Selected_TokenInfo != null) {
            selectImage();
        }
        else {
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.syncToServerError, Toast.LENGTH_LONG).show();
                AccountHelper.SharedHelper(getActivity()).doLogout(getActivity());
            }
        }
    }
    // region Photo Camera&Gallery
    private ArrayList<File> mPickerFiles;
    private ImagePicker mPicker;
    private File mUploadingFile;
    private int mUploadFailureCount;
    private int mUploadSuccessCount;
    private ArrayList<String> mUploadFailureReason;
    private ArrayList<String> mUploadFailureExtension;
    /**
     * The last upload-right status from the server: -1 while a check is in flight (set by
     * checkUploadPhotoRight), 0 leads to the redirect handling, and any other value lets the
     * picker open.
     */
    private int mUploadPhotoRightStatus;
    private boolean mUploadMultiplePhoto;
    /**
     * Preference key that records that the VIP alert has been shown once on this device.
     */
    private static final String ChatDetail_VIP_Alert_Key = "ChatDetail_isShowVIPAlertBefore";
    /**
     * The first time, or whenever a custom message is given, an alert explains the redirect and
     * its Confirm opens the plans screen; once the flag is stored, calls with an empty message go
     * straight to the plans. The flag is written right after the alert is shown, not when it is
     * confirmed.
     */
    private void showVipView(boolean isUploadPhoto,String plusTipMessage) {
        SharedPreferences sharedPrefer = getActivity().getSharedPreferences("singol", Context.MODE_PRIVATE);
        boolean isShowAlertBefore = sharedPrefer.getBoolean(ChatDetail_VIP_Alert_Key,false);
        if(isShowAlertBefore && plusTipMessage.trim().isEmpty()){
            intentToVIP(isUploadPhoto);
        }else {
            SingolAlertView singolAlertView = new SingolAlertView(getActivity());
            singolAlertView.setTitle(R.string.Activity_Msg_Alert_Title);
            if(!plusTipMessage.trim().isEmpty()){
                singolAlertView.addMessage(plusTipMessage);
            }else {
                singolAlertView.addMessage(getActivity().getResources().getString(R.string.Alert_Message_Become_VIP));
            }
            singolAlertView.addButton(getActivity().getResources().getString(R.string.Confirm),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentToVIP(isUploadPhoto);
                }
            });
            singolAlertView.show(getActivity());
            sharedPrefer.edit().putBoolean(ChatDetail_VIP_Alert_Key,true).apply();
        }

    }

    /**
     * Opens the payment plans with the context of this chat and the stored redirect message and
     * default plan. If the fragment is not attached yet, it retries every 500 ms until it is.
     */
    private void intentToVIP(boolean isUploadPhoto){
        if(isAdded() && getActivity() != null){
            Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
            intent.putExtra("comeFrom", isUploadPhoto ? "chatPhoto" : "chatText");
            intent.putExtra("username",mMemberName);
            intent.putExtra("userPhoto",mMemberPhoto);
            intent.putExtra("isUploadPhoto",isUploadPhoto);
            intent.putExtra("customMessage",mUploadPhotoRightRedirectMessage);
            intent.putExtra("customDefaultPlan",mUploadPhotoRightRedirectDefaultPlan);
            getContext().startActivity(intent);
        }else {
            new Handler().postDelayed(()->{
                intentToVIP(isUploadPhoto);
            },500);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The unlock popup's result closes the screen and skips all picker handling.
        if(requestCode == RequestCode_UnlockMsg){
            getActivity().finish();
            return;
        }
        // Upload right is still being checked, retry shortly
        if(mUploadPhotoRightStatus == -1  ) {
            // While the upload right is still being checked, the same result is handled again 100
            // ms later, and this repeats until didChatRequest_CheckUploadRight replaces the -1.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onActivityResult(requestCode, resultCode, intent);
                }
            }, 100);
        } else if(mUploadPhotoRightStatus == 0){
            if(mDialogData != null){
                // Tags the stored dialog data with its source before it is shown.
                mDialogData.source = "addBlogReply";
            }
            // Redirect action 1 goes to the VIP flow; any other action first tries the server
            // dialog.
            if(mUploadPhotoRightRedirectAction == 1) {
                showVipView(true,"");
            } else {
                // When DialogHelper does not show the dialog, action 11 opens SMS verification and
                // any other action shows the redirect message, whose Confirm checks the right
                // again.
                if(!DialogHelper.SharedHelper().showDialog(mDialogData, dialogCallBack)){
                    if (mUploadPhotoRightRedirectAction == 11){
                        intentToSMS(mUploadPhotoRightCountryCodeArrayList,mUploadPhotoRightUserCountry,mUploadPhotoRightDesc,smsProvider);
                    }else {
                        SingolAlertView singolAlertView = new SingolAlertView(getActivity());
                        singolAlertView.setTitle(getContext().getResources().getString(R.string.Activity_Msg_Alert_Title));
                        singolAlertView.addMessage(mUploadPhotoRightRedirectMessage);
                        singolAlertView.addButton(R.string.Confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkUploadPhotoRight();
                            }
                        });
                        singolAlertView.setCancelable(false);
                        singolAlertView.show(getActivity());
                    }
                }
            }
        } else {
            // The picker is created lazily with this fragment as its listener, as in selectImage,
            // so either path can run first.
            if(mPicker == null) {
                mPicker = new ImagePicker();
                mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
                mPicker.mListener = this;
            }

            // Request code 4001 is resolved by ImagePicker itself into a file list; other picker
            // codes are resolved by the photo library's callback, which turns media files into
            // files and uploads them.
            if (requestCode == 4001) {
                uploadPhotos(mPicker.onActivityResult(getActivity(), requestCode, resultCode, intent));
            }
            else if (ImagePicker.isPickerResult(requestCode)) {

                mPicker.getPicker(requestCode, getActivity()).handleActivityResult(requestCode, resultCode, intent, getActivity(), new DefaultCallback(){
                    @Override
                    public void onMediaFilesPicked(MediaFile[] mediaFiles, MediaSource source) {
                        ArrayList<File> photoFiles = mPicker.getPhotoFiles(mediaFiles);
                        uploadPhotos(photoFiles);
                    }

                    @Override
                    public void onImagePickerError(@NonNull Throwable throwable, @NonNull MediaSource source) {
                        //Some error handling
                        Toast.makeText(getActivity(), throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCanceled(@NonNull MediaSource source) {
                    }
                });
            }

        }

        // The superclass sees every result, except the unlock result that returned earlier.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Each picked file becomes a pending image message that is shown at once and uploaded; a null
     * or empty list does nothing.
     */
    public void uploadPhotos(ArrayList<File> pickerFiles){

        if(pickerFiles != null && pickerFiles.size() > 0) {

            // Key of the last sent message, null if none.
            String afterKey = null;
            // The pending message records the key of the newest sent message, so a later load can
            // put the cached copy back right after that message; with no sent message the key
            // stays null.
            if (mDataset.size() > 0) {
                for (int iLoop = mDataset.size() - 1; iLoop >= 0; iLoop--) {
                    if (!mDataset.get(iLoop).mIsNonSentMessage) {
                        afterKey = mDataset.get(iLoop).mPkey;
                        break;
                    }
                }
            }

            for (File fileToUpload : pickerFiles) {
                Chat details = new Chat("", afterKey, "image");
                details.mTempImageUrl = fileToUpload.getAbsolutePath();
                mDataset.add(details);
                // The entry is saved to device storage before the upload, so it is still there
                // after leaving the screen, and the merge step can restore it.
                ChatDetailStorageHelper.addChatDetail(getContext(),mUserKey,details);

                Object fileData = details.getFileData(getContext(), fileToUpload);
                int angle = ImagePicker.getRotationFromFile(getContext(), Uri.fromFile(fileToUpload));

                // The sending state is set only when file data could be read; otherwise the entry
                // stays listed without an upload.
                if (fileData != null) {
                    details.mSending = true;
                    // The upload carries the local key and the rotation read from the file;
                    // didChatRequest_AddPhotoFinished or the request-code 8 error finds the entry
                    // again by that key.
                    mChatRequest.AddPhoto(fileData, details.mLocalKey, angle);
                }

                // Each file is inserted and scrolled to separately, so with three files the list
                // is notified and scrolled three times.
                mChatDetailAdapter.notifyItemInserted(mDataset.size() - 1);
                if (mDataset != null && mDataset.size() > 0) {
                    layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    layoutManager.scrollToPosition(mDataset.size() - 1);
                }
            }
        }
    }

    /**
     * Loads only messages newer than the latest server date, passing the fromYesNo flag from the
     * intent.
     */
    public void doFinishedUploadPhoto(){
        mChatRequest.getChatDetailConversation(mRandomKey, "true", getLatestDateTime(), String.valueOf(fromYesNo));
    }

    /**
     * Applies the same upload-right gate as onActivityResult, but here the redirect alert's
     * Confirm does nothing, and while the check is pending (-1) a tap is ignored.
     */
    private void selectImage() {
        if(mPicker == null) {
            mPicker = new ImagePicker();
            mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
            mPicker.mListener = this;
        }
        if(!isAdded()) {
            return;
        }

        if(mUploadPhotoRightStatus == 0){
            if(mUploadPhotoRightRedirectAction == 1) {
                showVipView(true,"");
            } else {
                if(!DialogHelper.SharedHelper().showDialog(mDialogData, dialogCallBack)){
                    if (mUploadPhotoRightRedirectAction == 11){
                        intentToSMS(mUploadPhotoRightCountryCodeArrayList,mUploadPhotoRightUserCountry,mUploadPhotoRightDesc,smsProvider);
                    }else {
                        SingolAlertView singolAlertView = new SingolAlertView(getActivity());
                        singolAlertView.setTitle(getContext().getResources().getString(R.string.Activity_Msg_Alert_Title));
                        singolAlertView.addMessage(mUploadPhotoRightRedirectMessage);
                        singolAlertView.addButton(R.string.Confirm, null);
                        singolAlertView.setCancelable(false);
                        singolAlertView.show(getActivity());
                    }
                }
            }
        } else if( mUploadPhotoRightStatus != -1){
            // Any status other than 0 and -1 opens the picker alert.
            mPicker.showAlertPicker(getActivity(),0,getResources().getString(R.string.upload_photo));
        }
    }

    public void sendMessage(String message, String  message_type) {
        // Whitespace-only input is ignored; the trimmed text is what is sent.
        if(!message.trim().isEmpty()) {
            // Key of the last sent message, null if none.
            String afterKey = null;
            if (mDataset.size() > 0) {
                for (int iLoop = mDataset.size() - 1; iLoop >= 0; iLoop--) {
                    if (!mDataset.get(iLoop).mIsNonSentMessage) {
                        afterKey = mDataset.get(iLoop).mPkey;
                        break;
                    }
                }
            }
            // The Chat is built mainly for its generated local key, which goes out with the
            // request so that the finish and error callbacks can match the message.
            Chat details = new Chat(message.trim(), afterKey, message_type);
            details.mSending = true;
            // Send message
            mChatRequest.addMsg(mRandomKey, message.trim(), "",details.mLocalKey,message_type);

            // Scrolls to the last item already in the list.
            if (mDataset != null && mDataset.size() > 0) {
                layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPosition(mDataset.size() - 1);
            }

        }

    }

    /**
     * At most one send-failure alert is shown at a time; its Confirm clears this flag.
     */
    private boolean mIsShowFailAlert;

    @Override
    public void didChatRequest_AddPhotoFinished(String url, String localKey) {
        // Results that arrive after the fragment has left its activity or lost its view are
        // dropped.
        if (this.isRemoving() || getActivity() == null || this.isDetached() || !this.isAdded() || getView() == null) {
            return;
        }


        // Find chat details
        for(int iLoop = 0; iLoop < mDataset.size(); iLoop++) {
            Chat details = mDataset.get(iLoop);
            if(details != null) {
                if(details.mLocalKey != null && details.mLocalKey.equalsIgnoreCase(localKey)) {
                    mChatRequest.addMsg(mRandomKey, url.trim(), "",details.mLocalKey,"image");
                    mUserScrolled = false;
                    break;
                }
            }
        }


    }

    @Override
    public void didChatRequest_AddMsgFinished(String message, boolean disableSending, boolean moveToMsg, String localKey) {

        // Each acknowledged local key is recorded before the reload, so the reload result removes
        // the local copy that the server copy replaces.
        if (mBeRemoveLocalKey == null) {
            mBeRemoveLocalKey = new ArrayList<>();
        }

        // Unless the screen was opened from the chat listing, the cached listing data is cleared
        // so the listing loads fresh next time.
        if(!mComeFrom.equalsIgnoreCase("ChatListing")) {
            DataLoader.SharedLoader(getActivity()).clearDataWithKey("kType_ChatListing_AllMember");
        }

        mBeRemoveLocalKey.add(localKey);
        loadConversation();
        // When the server disables sending, the keyboard is hidden and the VIP flow shows the
        // server's message; otherwise the input is cleared.
        if (disableSending) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            showVipView(false,message);
        } else {
            etChatInput.setText("");
        }
    }

    @Override
    public void didChatRequest_Error(ChatRequest request, ETConnection connection, int requestCode, String errorMessage, int redirectAction, int redirectDefaultPlan, DialogData dialogData, ETConnection.ConnectionErrorType errorType, int errorSubCode, ArrayList<PhoneCountryCode> countryCodeArrayList, String userCountry, String desc, String smsProvider) {

        // Same attachment check as the upload callback; no state below is changed for a detached
        // fragment.
        if (this.isRemoving() || getActivity() == null || this.isDetached() || !this.isAdded() || getView() == null) {
            return;
        }

        // Message type sent with the failed addMsg request
        if(requestCode == 3){
            ETUrlConnection urlConnection = (ETUrlConnection)connection;
            String msgType = urlConnection.keyPairValues.get("type").value.toString();
            if(msgType.equalsIgnoreCase("image")){
                // Find chat detail
                String localKey = urlConnection.keyPairValues.get("localKey").value.toString();
                if(localKey != null) {
                    for(int iLoop = 0; iLoop < mDataset.size(); iLoop++) {
                        Chat details = mDataset.get(iLoop);
                        if(details != null && details.mLocalKey != null) {
                            // Matching uses contains on the returned key, and the first entry that
                            // matches ends the search.
                            if(localKey.contains(details.mLocalKey)) {
                                details.mSending = false;
                                mChatDetailAdapter.notifyItemChanged(iLoop);
                                break;
                            }
                        }
                    }
                    // The whole list is refreshed after the search, whether or not an entry
                    // matched.
                    mChatDetailAdapter.notifyDataSetChanged();
                }
            }else {
                String localKey = urlConnection.keyPairValues.get("localKey").value.toString();
                if(localKey != null){
                    for(int iLoop = 0; iLoop < mDataset.size(); iLoop++) {
                        Chat details = mDataset.get(iLoop);
                        if(details != null && details.mLocalKey != null) {
                            if(localKey.contains(details.mLocalKey)) {
                                // An entry marked as non-sent is removed from the list and from
                                // storage; any other match only leaves the sending state, so its
                                // resend option appears.
                                if(details.mIsNonSentMessage == true) {

                                    Chat removedChat = mDataset.remove(iLoop);

                                    mChatDetailAdapter.notifyItemRangeRemoved(iLoop,1);
                                    // The changed-item notice with the new size as payload lets
                                    // rows below the removed one rebind.
                                    mChatDetailAdapter.notifyItemChanged(iLoop,mDataset.size());
                                    ChatDetailStorageHelper.removeChatDetail(getContext(),mUserKey,removedChat);
                                }else {
                                    details.mSending = false;
                                }

                                break;
                            }
                        }
                    }
                    mChatDetailAdapter.notifyDataSetChanged();
                }

                // Redirect handling matches onActivityResult: action 1 goes to VIP, otherwise a
                // server dialog, then SMS for action 11, then one alert when there is an error
                // message.
                if(redirectAction == 1) {
                    showVipView(false,errorMessage);
                } else {
                    if(!DialogHelper.SharedHelper().showDialog(dialogData, dialogCallBack)){
                        if (redirectAction == 11){
                            intentToSMS(countryCodeArrayList,userCountry,desc,smsProvider);
                        }else {
                            if(!mIsShowFailAlert){
                                if(!TextUtils.isEmpty(errorMessage)){
                                    mIsShowFailAlert = true;
                                   AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), errorMessage, errorType, this, request, requestCode, errorSubCode), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mIsShowFailAlert = false;
                                        }
                                    });
                                }
                            }
                        }

                    }
                }
            }
        }

        // Failed adding photo
        if(requestCode == 8) {
            ETUrlConnection urlConnection = (ETUrlConnection)connection;

            // Find chat details
            String localKey = urlConnection.keyPairValues.get("localKey").value.toString();
            if(localKey != null) {
                for(int iLoop = 0; iLoop < mDataset.size(); iLoop++) {
                    Chat details = mDataset.get(iLoop);
                    if (details != null && details.mLocalKey != null) {
                        if (localKey.contains(details.mLocalKey)) {
                            details.mSending = false;
                            mChatDetailAdapter.notifyItemChanged(iLoop);
                            break;
                        }
                    }
                }
                mChatDetailAdapter.notifyDataSetChanged();
            }
        }

        // A failed older-page request removes the null marker and allows paging to be tried again.
        if(requestCode == 6) {
            dismissLoadPreviousProgressBar();
            mLoadingPreviousMsg = false;
        }

        // Every ChatRequest error ends the current load, so the next timer run or push can start
        // another.
        if (isLoadingMsg) {
            isLoadingMsg = false;
        }

        // For request codes 2 and 4 an error message is shown; for 2 its Confirm closes the
        // screen, for 4 it only closes the alert. With no message, both codes close the screen at
        // once.
        if (requestCode == 2 || requestCode == 4 ) {

            if (errorMessage != null && !errorMessage.isEmpty()) {
                SingolAlertView alertView = new SingolAlertView(getContext());
                alertView.setTitle(R.string.message);
                alertView.addMessage(errorMessage);
                if (requestCode == 2 ){
                    alertView.addButton(R.string.Confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null){
                                getActivity().finish();
                            }
                        }
                    });
                }else {
                    alertView.addButton(R.string.Confirm, null);
                }
                alertView.show(getActivity());

            } else {
                if (getActivity() != null){
                    getActivity().finish();
                }
            }

        }

    }

    /**
     * Empties the list, the duplicate keys and the paging state and detaches the adapter, so the
     * next result builds a fresh adapter as it does on first load. Used after a successful dialog
     * result and when the GMT offset changes.
     */
    private void loadConversationReset(){
        mDataset.clear();
        mDatasetAddedKey.clear();
        mLoadPreviousMsgLastPage = false;
        mLoadingPreviousMsg = false;
        recyclerView.setAdapter(null);
        mChatDetailAdapter = null;
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        loadConversation();
    }

    private void loadConversation(){
        loadConversation(false);
    }
    /**
     * With messages listed, only newer ones are fetched ("true" plus the latest server date); with
     * none, the whole conversation is fetched ("false" with an empty date). A call during a load
     * is dropped unless a system message is being added, in which case it is queued.
     */
    private void loadConversation(boolean isLoadFromYesNo) {
        if (!isLoadingMsg) {
            isLoadingMsg = true;
            if(mDataset != null && mDataset.size() > 0) {
                mChatRequest.getChatDetailConversation(mRandomKey, "true", getLatestDateTime(), String.valueOf(isLoadFromYesNo));
            }else {
                mChatRequest.getChatDetailConversation(mRandomKey, "false", "", String.valueOf(isLoadFromYesNo));
            }
        } else {
            if (isAddingSystemMsg) {
                mRequestQueue.add(1);
            }
        }
    }

    @Override
    public void didImagePickerCancelled(ImagePicker picker) {

    }

    @Override
    public void didImagePickerChooseAlbum(ImagePicker picker) {

    }

    @Override
    public void didImagePickerChooseCamera(ImagePicker picker) {

    }


    // Receive from GCM push
    class GCMListener implements MyFcmListenerService.PlayServiceGCMReceiverListener {
        @Override
        public void didPlayServiceReceiverReceiveMessage(Bundle bundle) {
            if (bundle.containsKey("isChatNotification")) {
                // Skip reloading while a system message is being added
                if (isAddingSystemMsg) {
                    return;
                }
                loadConversation();
            }
        }
    }


    // Button
    class IVOnClickListener implements View.OnClickListener {
        /**
         * Shared by the send and camera buttons: typed text is sent whatever button was pressed,
         * and empty input starts a photo upload unless mDisablePhotoUpload is set. The keyboard is
         * hidden in both cases.
         */
        @Override
        public void onClick(View v) {
            String message = String.valueOf(etChatInput.getText());
            if (message.trim().length() > 0) {
                sendMessage(message,"text");
            } else { // OnClick Photo
                if (!mDisablePhotoUpload) {
                    startUploadPhoto();
                }
            }
            // Hidden keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public void didChatRequest_GetMemberListFinished(ChatRequest request, ArrayList<Member> memberList, String startIndex, boolean hasNewChatMessage, String photo, boolean allowPhoto, String username, String vipStatus) {
        if (memberList != null && memberList.size() > 0) {
            for (int iLoop = 0; iLoop < memberList.size(); iLoop++) {
                Member memberDetails = memberList.get(iLoop);
                if (memberDetails.mPkey.trim().equals(mUserKey.trim())) {
                    // Block state as reported by the server
                    isBlocked = memberDetails.mIsBlocked;
                    // Get another photo update.
                    if(memberDetails.mPhoto != null && memberDetails.mPhoto.isEmpty() == false && memberDetails.mPhoto.equals("null") == false) {
                        // The photo is replaced only if the intent had none or had a different
                        // one, compared trimmed and ignoring case; empty values and the string
                        // "null" are ignored.
                        if(!getActivity().getIntent().hasExtra("memberPhoto") || !getActivity().getIntent().getStringExtra("memberPhoto").trim().toLowerCase().equals(memberDetails.mPhoto.trim().toLowerCase())) {
                            mMemberPhoto = memberDetails.mPhoto;
                            if(mChatDetailAdapter != null) {
                                mChatDetailAdapter.mUserPhoto = mMemberPhoto;
                            }
                            ImageView ivProfile = (ImageView) getActivity().findViewById(R.id.profilePicImage);
                            // Loads the photo into the activity's profile image with a circle crop
                            // and the empty-photo placeholder; tagging with this fragment groups
                            // the request with others from this screen.
                            Picasso.get()
                                    .load(AppGlobal.getPhotoUrl(memberDetails.mPhoto))
                                    .transform(new CropCircleTransformation())
                                    .placeholder(R.drawable.empty_circle_photo)
                                    .error(R.drawable.empty_circle_photo)
                                    .tag(this)
                                    .into(ivProfile);
                        }
                    }


                    break;
                }
            }
        }
    }

    @Override
    public void didChatRequest_GetPreviousConversationFinished(ArrayList<Chat> previousConversationList,boolean lastPage) {
        dismissLoadPreviousProgressBar();
        mDataset.addAll(0,previousConversationList);
        mChatDetailAdapter.notifyItemRangeInserted(0,previousConversationList.size());
        mLoadPreviousMsgLastPage = lastPage;
        mLoadingPreviousMsg = false;
    }

    @Override
    public void didChatRequest_RemoveConversationFinished(String responseMessage) {
        Intent intent = new Intent();
        intent.putExtra("memberKey", mUserKey);
        intent.putExtra("action", "RemoveConversation");
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Starts the popup from the activity with RequestCode_UnlockMsg and shows it with the dialog
     * animation.
     */
    public void showUnlockMsgPopup() {
        Intent intent = new Intent(view.getContext(), UnlockMsgPopupActivity.class);
        intent.putExtra("username",mMemberName);
        intent.putExtra("userPhoto",mMemberPhoto);
        getActivity().startActivityForResult(intent, RequestCode_UnlockMsg);
        AnimationHelper.intentDialogAnimation(view.getContext());
    }

    @Override
    public void didChatRequest_GetDetailConversationFinished(ArrayList<Chat> chatDetails, boolean isCommonOnlineUser,
                                                             String tips, boolean canUseBlock, boolean showHeart, boolean hasDecoy) {
        // A server flag asks for the unlock popup; the rest of the result is still processed.
        if (hasDecoy){
            showUnlockMsgPopup();
        }

        // Set on the first result and never cleared in this class.
        mIsLoadedFirstMsg = true;

        if (mBeRemoveLocalKey == null) {
            mBeRemoveLocalKey = new ArrayList<String>();
        }
        // Going through the list, each local entry whose key has been acknowledged is removed from
        // the list and from storage, and the index steps back so the entry that moves into its
        // slot is checked too.
        for (int iLoop = 0; iLoop < mDataset.size(); iLoop++) {
            Chat details = mDataset.get(iLoop);
            if (details != null &&  details.mLocalKey != null) {
                if (mBeRemoveLocalKey.contains(details.mLocalKey) == true) {

                    Chat removedChat = mDataset.remove(iLoop);
                    ChatDetailStorageHelper.removeChatDetail(getContext(),mUserKey,removedChat);
                    iLoop = iLoop - 1;
                }
            }
        }


        // Drops incoming messages whose key is already listed, editing the result list in place;
        // for example, with A and B listed, a page A, B, C leaves only C and records C.
        for(int iLoop = 0; iLoop < chatDetails.size(); iLoop++) {
            Chat details = chatDetails.get(iLoop);
            if(mDatasetAddedKey.contains(details.mPkey)) {
                chatDetails.remove(iLoop);
                iLoop--;
            } else {
                mDatasetAddedKey.add(details.mPkey);
            }
        }

        // Add the cached chat
        if(mCachedChats.size() > 0) {
            for(int iLoop = 0; iLoop < chatDetails.size(); iLoop++) {
                Chat newChat = chatDetails.get(iLoop);
                for(int jLoop = 0; jLoop < mCachedChats.size(); jLoop++) {
                    Chat chat = mCachedChats.get(jLoop);
                    if(chat.mAfterKey.contains(newChat.mPkey)) {
                        if(chat.mType.equalsIgnoreCase("image")) {
                            // For cached image messages, the entry is kept only if its local image
                            // file still exists. Otherwise the cached entry is deleted from storage.
                            File checkImg = new File(chat.mTempImageUrl);
                            if(checkImg.exists()) {
                                iLoop++;
                                chatDetails.add(iLoop, chat);
                            }else {
                                ChatDetailStorageHelper.removeChatDetail(getContext(), mUserKey, chat);
                            }
                        }else {
                            iLoop++;
                            chatDetails.add(iLoop, chat);
                        }
                        mCachedChats.remove(jLoop);
                        jLoop--;
                    }
                }
            }
        }

        // Bind the input controls once
        if(ivChatBtn == null) {
            // Button
            etChatInput = (EditText) getActivity().findViewById(R.id.etChatInput);
            ivChatBtn = (ImageView) getActivity().findViewById(R.id.ivChatBtn);
            ivCamera = (ImageView) getActivity().findViewById(R.id.ivCameraBtn);
            IVOnClickListener ivOnClickListener = new IVOnClickListener();
            ivChatBtn.setOnClickListener(ivOnClickListener);
            ivCamera.setOnClickListener(ivOnClickListener);

            // The server's canUseBlock value is kept only from the first result.
            mCanUseBlock = canUseBlock;
            //block/remove menu
            getActivity().findViewById(R.id.ivBlock).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.ivBlock).setVisibility((mCanUseBlock ? View.VISIBLE : View.GONE));
            getActivity().findViewById(R.id.ivBlock).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same block or unblock confirmation as the popup menu, chosen by the current
                    // block flag.
                    if (isBlocked) {
                        new SingolAlertView(getActivity()).setTitle(R.string.remove_report_user_title).addMessage(R.string.remove_report_user_content)
                                .addButton(R.string.Cancel, null)
                                .addButton(R.string.Confirm, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mReportUserRequest.removeReportUser(mUserKey);
                                    }
                                }).show(getActivity());
                    } else {
                        new SingolAlertView(getActivity()).setTitle(R.string.add_report_user_title).addMessage(R.string.add_report_user_content)
                                .addButton(R.string.Cancel, null)
                                .addButton(R.string.Confirm, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mReportUserRequest.addReportUser(mUserKey,"0");
                                    }
                                }).show(getActivity());
                    }
                }
            });

            //delete button
            getActivity().findViewById(R.id.ivRemove).setVisibility(View.VISIBLE);
            // Same delete confirmation as the popup menu.
            getActivity().findViewById(R.id.ivRemove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SingolAlertView(getActivity()).setTitle(R.string.remove_all_msg_title).addMessage(R.string.remove_all_msg_content).addButton(R.string.Cancel, null)
                            .addButton(R.string.Confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mChatRequest.removeConversation(mUserKey);
                                }
                            })
                            .show(getActivity());
                }
            });
        }

        // The filtered and merged result is appended after everything already listed.
        mDataset.addAll(chatDetails);
        if(tips != null && !tips.trim().isEmpty() && !tips.equals("null")){
            // Tips are set only on the first result or when the list is empty; a later result
            // without tips hides the tips bar.
            if((!hasInitTips || mDataset.size() == 0)) {
                if (tips != null && !tips.trim().isEmpty() && ! tips.equals("null")) {
                    getActivity().findViewById(R.id.ivHeart).setVisibility((showHeart ? View.VISIBLE : View.GONE));
                    TextView textView = (TextView)getActivity().findViewById(R.id.tvTips);
                    textView.setText(tips);
                    getActivity().findViewById(R.id.tips_layout).setVisibility(View.VISIBLE);
                }
            }
        } else {
            getActivity().findViewById(R.id.tips_layout).setVisibility(View.GONE);
        }

        hasInitTips = true;
        // Scrolls to the end only when this result added messages, so polls that bring nothing new
        // leave the scroll position alone.
        if (mDataset != null && mDataset.size() > 0 && chatDetails != null &&  chatDetails.size() > 0 ) {
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPosition(mDataset.size() - 1);
        }

        // The first result creates the adapter over the shared mDataset and attaches it; later
        // results only notify it.
        if (mChatDetailAdapter == null) {
            mChatDetailAdapter = new ChatDetailAdapter(getContext(), mDataset);
            mChatDetailAdapter.mActivity = getActivity();
            mChatDetailAdapter.mIsSystemMsg = mIsSystemMsg;
            mChatDetailAdapter.mUserPhoto = mMemberPhoto;
            mChatDetailAdapter.mUserName = mMemberName;
            mChatDetailAdapter.mUserKey = mUserKey;
            mChatDetailAdapter.setOnImageLoadListener(new ChatDetailAdapter.OnImageLoadListener() {
                @Override
                public void onImageMessageLoaded(View view,int pos) {
                    if(mUserScrolled) {
                        return;
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(mDataset.size() - 1);
                        }
                    }, 150);
                }
            });
            mChatDetailAdapter.setOnItemClickListener(new ChatDetailAdapter.OnItemClickListener() {
                @Override
                public void onPhotoClick(View view, int position) {

                    ArrayList<String> photoUrlArrayList = new ArrayList<String>();
                    int selectIndex = -1;

                    String url = (mDataset.get(position).mMessage != null ? mDataset.get(position).mMessage : "");

                    for(int iLoop = 0; iLoop < mDataset.size(); iLoop++) {
                        Chat chatDetail = mDataset.get(iLoop);
                        if(chatDetail != null && (chatDetail.mLocalKey == null || chatDetail.mLocalKey.length() <= 0) && chatDetail.mType.equalsIgnoreCase("image")) {
                            String largeUrl = chatDetail.mMessage;
                            if (largeUrl.toLowerCase().contains("_s2")) {
                                largeUrl = largeUrl.replace("_s2", "_s1");
                            }
                            if(chatDetail.mMessage.equalsIgnoreCase(url)) {
                                selectIndex = photoUrlArrayList.size();
                            }
                            photoUrlArrayList.add(largeUrl);
                        }
                    }

                    if (selectIndex >= 0 && photoUrlArrayList.size() > 0) {
                        Intent intent = new Intent(getContext(), ImageBrowserActivity.class);
                        intent.putStringArrayListExtra("photoUrlArrayList", photoUrlArrayList);
                        intent.putExtra("position", selectIndex);
                        intent.putExtra("placeholderImage", R.drawable.empty_photo_placeholder);
                        intent.putExtra("errorImage", R.drawable.empty_photo_placeholder);
                        getContext().startActivity(intent);
                    }
                }
                @Override
                public void onResendClick(View view, int position) {
                    // The resend dialog is shown only while the fragment is attached and the
                    // tapped entry exists.
                    if (isRemoving() || getActivity() == null || isDetached() || !isAdded() || getView() == null) {
                        return;
                    }
                    if(mDataset == null || mDataset.size() == 0 ) return;

                    if(mDataset.get(position) == null) return;

                    final Chat details = mDataset.get(position);
                    // Text entries use the generic alert title; image entries show the stored
                    // upload error or a default not-uploaded message.
                    String message = getContext().getResources().getString(R.string.Activity_Msg_Alert_Title);
                    if(details.mType.equalsIgnoreCase("image")) {
                        if(details.mTempImageUrlError != null && details.mTempImageUrlError.length() > 0) {
                            message = details.mTempImageUrlError;
                        }else {
                            message = getContext().getResources().getString(R.string.photo_not_uploaded);
                        }
                    }
                    final SingolAlertView alertView = new SingolAlertView(getContext());
                    alertView.setTitle(message);

                    if(details.mType.equalsIgnoreCase("image")) {
                        // The resend option is left out when the image's error is the
                        // file-not-found message; only delete and cancel remain.
                        if(!message.equalsIgnoreCase(getContext().getResources().getString(R.string.upload_failure_reason_file_not_found))) {
                            alertView.addButton(R.string.action_resend, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //Reset
                                    Object fileData = details.getFileData(getContext(), new File(details.mTempImageUrl));
                                    int angle = ImagePicker.getRotationFromFile(getContext(), Uri.parse(details.mTempImageUrl));
                                    if (fileData != null) {
                                        details.mSending = true;
                                        mChatRequest.AddPhoto(fileData, details.mLocalKey, angle);
                                        mChatDetailAdapter.notifyItemChanged(position);
                                    }
                                }
                            });
                        }
                    }else {
                        alertView.addButton(R.string.action_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Resends the stored text and type under the same local key, so
                                // the usual finish and error callbacks match it.
                                details.mSending = true;
                                mChatRequest.addMsg(mRandomKey, details.mMessage.trim(), "", details.mLocalKey, details.mType);
                                mChatDetailAdapter.notifyItemChanged(position);
                            }
                        });
                    }
                    alertView.addButton(R.string.action_delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deleting removes the entry from the list and from device storage, so
                            // it does not return on the next merge.
                            Chat removedChat = mDataset.remove(position);
                            mChatDetailAdapter.notifyItemRangeRemoved(position,1);
                            mChatDetailAdapter.notifyItemChanged(position,mDataset.size());
                            ChatDetailStorageHelper.removeChatDetail(getContext(),mUserKey,removedChat);
                        }
                    });
                    alertView.addButton(R.string.Cancel, null);
                    // Buttons are laid out as a list.
                    alertView.setIsList(true);
                    alertView.show(getActivity());
                }

                @Override
                public void onItemClick(View view, int position) {

                }

                @Override
                public void onItemLongClick(View view, int position) {

                }


            });
            recyclerView.setAdapter(mChatDetailAdapter);
        } else {
            mChatDetailAdapter.notifyDataSetChanged();
        }

        // A finished load ends both the system-message and loading states, allowing the next load.
        if (isAddingSystemMsg) {
            isAddingSystemMsg = false;
        }

        if (isLoadingMsg) {
            isLoadingMsg = false;
        }

        // The progress overlay from initChatList is hidden after each result.
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);

        // One queued reload is started per finished load, so queued loads run one after another.
        if(mRequestQueue.size() > 0) {
            mRequestQueue.remove(0);

            loadConversation();
        }
    }

    @Override
    public void didChatRequest_UnreadCountFinished(int count) {

    }
    private PhoneVerificationRequest mPhoneVerificationRequest;

    private int mUploadPhotoRightRedirectAction;
    @Override
    public void didPhoneVerificationRequest_VerifyCodeFinished(boolean isSuccess, int requestCode, String message, String errorCode) {
        // Hides the progress overlay and shows the server's message, if any, with a success or
        // generic title.
        getActivity().findViewById(R.id.progress_layout).setVisibility(View.GONE);
        if(!TextUtils.isEmpty(message)){
            new SingolAlertView(getActivity())
                    .setTitle(isSuccess ? R.string.sms_code_verify_success_title : R.string.Activity_Msg_Alert_Title)
                    .addMessage(message)
                    .addButton(R.string.Confirm,null)
                    .show(getActivity());
        }
    }

    /**
     * Public; when true, the send button with empty input does nothing instead of starting a photo
     * upload.
     */
    public boolean mDisablePhotoUpload = false;
    private ArrayList<PhoneCountryCode> mUploadPhotoRightCountryCodeArrayList;
    private String mUploadPhotoRightUserCountry;
    private String mUploadPhotoRightDesc;
    /**
     * Shown in the redirect alert and passed to the plans screen as its custom message.
     */
    public String mUploadPhotoRightRedirectMessage;
    public int mUploadPhotoRightRedirectDefaultPlan;
    /**
     * Opens phone verification with the country codes, the user's country, the description and the
     * provider from the server, under the function name "Login".
     */
    private void intentToSMS(ArrayList<PhoneCountryCode> countryCodeArrayList,String userCountry,String desc,String provider){
        Intent intent = new Intent(getContext(), SmsPhoneActivity.class);
        intent.putParcelableArrayListExtra("countryCodeArrayList",countryCodeArrayList);
        intent.putExtra("userCountry",userCountry);
        intent.putExtra("desc",desc);
        intent.putExtra("function", "Login");
        intent.putExtra("provider",provider);
        getContext().startActivity(intent);
    }
    private boolean mCanUseBlock;
    @Override
    public void didChatRequest_CheckUploadRight(ChatRequest request, int status,
                                                int redirectAction, String message, int defaultPlan,
                                                ArrayList<PhoneCountryCode> countryCodeArrayList, String userCountry, String desc,
                                                String provider, DialogData dialogData) {
        mDialogData = dialogData;
        mUploadPhotoRightStatus = status;
        mUploadPhotoRightRedirectAction = redirectAction;
        mUploadPhotoRightRedirectMessage = message;
        mUploadPhotoRightRedirectDefaultPlan = defaultPlan;
        mUploadPhotoRightCountryCodeArrayList = countryCodeArrayList;
        mUploadPhotoRightUserCountry = userCountry;
        mUploadPhotoRightDesc = desc;
        smsProvider = provider;

    }

    /**
     * Drops focus from the input and hides the keyboard, only if the input exists and has focus.
     */
    public void onRecyclerViewClicked() {

        if (etChatInput != null) {
            if (etChatInput.isFocused()) {
                etChatInput.clearFocus();
                AppGlobal.HiddenSoftKeyboard(getActivity());
            }
        }
    }

    @Override
    public void didPhoneVerificationRequest_Error(PhoneVerificationRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType, int errorSubCode) {
        // The progress overlay is hidden before the common error handling, also when a new login
        // is forced.
        getActivity().findViewById(R.id.progress_layout).setVisibility(View.GONE);
        if (GeneralHelper.isForceReLogin(getContext(), errorType, errorSubCode)) {
            return;
        }
        AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), errorMessage, errorType, this, request, errorCode, errorSubCode), null);
    }

    @Override
    public void goToTop() {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (gcmListener == null) {
            gcmListener = new GCMListener();
        }
        MyFcmListenerService.addListener(gcmListener);

        // When the device's GMT offset differs from the one stored at construction or at the last
        // change, the conversation is reloaded from scratch.
        if(!AppGlobal.getGMTOffset().equalsIgnoreCase(mCurrentOffset)){
            mCurrentOffset = AppGlobal.getGMTOffset();
            loadConversationReset();
        }

        loadMsgHandler.postDelayed(runnable,AppBuildInType.SharedBuildType().getIntegerValue("chatPage", 15)*1000);

        // A refused photo right is checked again on return (from the SMS verification or the plans), as the
        // blog reply screens do, so that a right granted meanwhile opens the picker.
        if(mUploadPhotoRightStatus == 0){
            checkUploadPhotoRight();
        }

        //dialog
        if(mDialogData != null && mDialogData.isPopupShow == true) {
            mDialogData.isPopupShow = false;
        }

    }

    /**
     * Set at construction, so the first onResume reloads only if the offset changed in between.
     */
    private String mCurrentOffset = AppGlobal.getGMTOffset();

    /**
     * Marks the status -1 while the check is in flight; selectImage ignores taps and
     * onActivityResult retries every 100 ms until the answer is stored.
     */
    public void checkUploadPhotoRight() {
        mUploadPhotoRightStatus = -1;
        mChatRequest.checkUploadPhotoRight();
    }

    private GCMListener gcmListener;

    @Override
    public void onPause() {
        super.onPause();
        MyFcmListenerService.removeListener(gcmListener);
        loadMsgHandler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatRequest != null) {
            mChatRequest.mDelegate = null;
        }

        if (mReportUserRequest != null) {
            mReportUserRequest.mDelegate = null;
        }

        if (mMemberRequest != null) {
            mMemberRequest.mEditDelegate = null;
        }

        if (mAccountRequest != null) {
            mAccountRequest.mDelegate = null;
        }
    }

    /**
     * Runs only when index 0 holds the null marker; each null found at an index below the last is
     * removed with its own notice, and the index steps back after each removal.
     */
    private void dismissLoadPreviousProgressBar() {
        if(mDataset !=null && mChatDetailAdapter !=null && mDataset.size()>0) {
            if(mDataset.get(0) == null) {
                for(int i=0;i<mDataset.size()-1;i++) {
                    if(mDataset.get(i)==null) {
                        mDataset.remove(i);
                        mChatDetailAdapter.notifyItemRangeRemoved(i,1);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Scans from the end for the newest entry not marked non-sent and returns its date; returns an
     * empty string when none is found, which makes loadConversation's caller fetch with no date.
     */
    private String getLatestDateTime() {
        for (int iLoop = mDataset.size()-1; iLoop > 0; iLoop--) {
            Chat details = mDataset.get(iLoop);
            if (details.mIsNonSentMessage == false) {
                return (details.mDate);
            }
        }
        return "";
    }

    /**
     * Scans from the start, skipping the null marker, for the oldest entry not marked non-sent; an
     * empty result stops tryPreviousMsg from requesting older pages.
     */
    private String GetFirstDateTime() {
        for (int iLoop = 0; iLoop < mDataset.size(); iLoop++) {
            Chat details = mDataset.get(iLoop);

            if (details != null) {
                if (details.mIsNonSentMessage == false) {
                    return (details.mDate);
                }
            }
        }
        return "";
    }

}
