/*
 * Queues popup screens and shows them one at a time over whatever activity is current. Callers add
 * DialogData entries; showNextDialog inspects the head entry, and createAndShowDialog maps its
 * types to an activity intent and starts it for a result, with this helper as the callback. When
 * the popup returns, onActivityResult saves the show time, removes the entry, forwards the result
 * and schedules the next entry after that entry's delayTime. All of this works on the singleton's
 * dialogDatas list, whose head with isPopupShow set marks the popup on screen. The fill-content
 * popup first needs server settings, which arrive through the UserBCChatRequest delegate callbacks
 * and are waited for by polling.
 */
package com.evmemex.app.content.activity.Dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.GiveScoreActivity;
import com.evmemex.app.content.activity.main.LandingActivity;
import com.evmemex.app.content.activity.main.LoginActivity;
import com.evmemex.app.content.activity.main.SignupActivity;
import com.evmemex.app.content.activity.main.SplashActivity;
import com.evmemex.app.content.activity.managephoto.UploadPhotoActivity;
import com.evmemex.app.content.activity.memberprofile.SelfProfileActivity;
import com.evmemex.app.content.activity.memberprofile.edit.CalendarActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ProfileTextEditActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.activity.sms.SmsCodeActivity;
import com.evmemex.app.content.activity.sms.SmsPhoneActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatActivity;
import com.evmemex.app.content.helper.ActivityResultHelper;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.UserBCChat;
import com.evmemex.app.request.UserBCChatRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class DialogHelper implements ActivityResultHelper.Callback, UserBCChatRequest.Delegate {
    /**
     * Created lazily on the first SharedHelper call and reused afterwards.
     */
    public static DialogHelper sHelper;


    /**
     * Request codes that onActivityResult uses to find which shown entry a result belongs to.
     */
    public final static Integer RequestCode_TrialBecomeVIP = 100;
    public final static Integer RequestCode_UploadPhotoReminder = 101;
    public final static Integer RequestCode_BecomeFreeTrialVIP = 102;


    public static DialogHelper SharedHelper() {
        if (sHelper == null)
            sHelper = new DialogHelper();


        return sHelper;
    }

    /**
     * Registers itself as the delegate so fill-content replies land in this instance; it needs the
     * application object to exist.
     */
    public DialogHelper() {
        userBCChatRequest = new UserBCChatRequest(MyApplication.getApplication().getApplicationContext());
        userBCChatRequest.mDelegate = this;
    }


    /**
     * Screens over which no popup is launched unless the entry has showAtAnyView. These include
     * the popup screens this helper opens itself.
     */
    public boolean ignoreActivity(Activity activity) {
        if (activity instanceof PaymentPlanActivity) {
            return true;
        } else if (activity instanceof TrialBecomeVipPopupActivity) {
            return true;
        }  else if (activity instanceof BecomeFreeTrialVIPPopupActivity) {
            return true;
        } else if (activity instanceof SmsCodeActivity ||activity instanceof SmsPhoneActivity ) {
            return true;
        }
        return false;
    }


    /**
     * Screens during which launching is postponed: createAndShowDialog retries every 500 ms while
     * the current activity matches. SelfProfileActivity counts only when it was opened with a
     * "signup" extra; an exception while reading extras counts as not waiting.
     */
    public boolean waitingActivity(Activity activity) {
        if (activity instanceof SplashActivity)
            return true;


        if (activity instanceof LandingActivity)
            return true;

        if (activity instanceof LoginActivity || activity instanceof SignupActivity)
            return true;

        if (activity instanceof SelfProfileActivity) {
            try {
                //when self profile open with signup extra;
                if (activity.getIntent() != null &&
                        activity.getIntent().getExtras() != null &&
                        activity.getIntent().getExtras().containsKey("signup"))
                    return true;

            } catch (Exception ex) {

            }

        } else if (activity instanceof ProfileTextEditActivity) {
            return true;
        } else if (activity instanceof ChangeEmailActivity) {
            return true;
        } else if (activity instanceof TypeSelectionActivity) {
            return true;
        } else if (activity instanceof CalendarActivity) {
            return true;
        }
        return false;
    }

    /**
     * Holds the launch time in milliseconds, which the popup activity's intent carries back so
     * addMatchedActivity can find its entry.
     */
    public static final String EXTRA_ObjectEqual = "ObjectEqual"; //for see which popup comesback

    //when activity open , find out which popupdata is matching.
    public void addMatchedActivity(DialogBaseActivity activity) {

        //get intent
        long val = activity.getIntent().getLongExtra(EXTRA_ObjectEqual, 0);

        // The activity side defaults to 0 and the entry side to -1, so an activity opened without
        // the extra never matches an entry whose intent lacks it. Only the first match is linked.
        for (DialogData data : dialogDatas) {
            if (data.intent != null && val == data.intent.getLongExtra(EXTRA_ObjectEqual, -1)) {//if has a another object equal
                data.activity = activity;
                break;
            }
        }

    }


    /**
     * isLoadedBCRequest is set by either delegate reply and cleared after a fill-content entry is
     * handled; isLoadingBCRequest stays true from the request until the poll sees the reply.
     */
    boolean isLoadedBCRequest = false;
    boolean isLoadingBCRequest = false;
    public static final String EXTRA_Popup_Title = "title";
    public static final String EXTRA_Popup_Message = "message";
    public static final String EXTRA_Payment_ProductID = "ProductID";


    public static final String EXTRA_Popup_PlanNum = "planNum";
    public static final String EXTRA_Popup_PaymentMethod = "paymentMethod";


    /**
     * Latest fill-content settings from the server, read when the UserBCChatActivity intent is
     * built.
     */
    UserBCChat userBCChat;
    boolean notShowSelectMessage;
    boolean showFillContentPopUp;

    /**
     * First-in, first-out queue; index 0 is the entry on screen or the next one to show.
     */
    private ArrayList<DialogData> dialogDatas = new ArrayList<DialogData>();

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat userBCChat) {
    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat userBCChat) {

    }

    @Override
    public void didUserBCChatRequest_SendNoRecordBCMsgFinished(String bcReqStatus) {

    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String bcReqStatus) {

    }

    /**
     * Storing the reply and marking it loaded lets the 500 ms poll in createAndShowDialog go on.
     */
    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat userBCChat, boolean notShowSelectMessage, boolean showFillContentPopUp) {

        this.userBCChat = userBCChat;
        this.notShowSelectMessage = notShowSelectMessage;
        this.showFillContentPopUp = showFillContentPopUp;
        this.isLoadedBCRequest = true;
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest userBCChatRequest, int action, String errorMsg, int reqType, int errorCode, ETConnection.ConnectionErrorType connectionErrorType, int reqId) {
        // With showFillContentPopUp false the intent stays null, so the waiting fill-content entry
        // is dropped and the queue moves on.
        this.showFillContentPopUp = false;
        this.isLoadedBCRequest = true;
    }

    private UserBCChatRequest userBCChatRequest;

    /**
     * Non-null while a retry for a waiting screen is pending, so only one such retry is scheduled
     * at a time.
     */
    private Handler hander;


    public void onResume() {
        //drop queued popup data that is not currently shown
        for (int i = 0; i < dialogDatas.size(); i++) {
            // Keeps only entries already on screen. The index steps back after a removal so the
            // element that shifts into slot i is still checked.
            if (!dialogDatas.get(i).isPopupShow) {
                dialogDatas.remove(i);
                i--;
            }
        }

    }


    /**
     * A null entry is ignored; otherwise it is wrapped in a one-element list.
     */
    public void addDialogToQueue(DialogData dialogData, ActivityResultHelper.Callback callback) {
        if (dialogData == null)
            return;

        ArrayList<DialogData> dialogDatas = new ArrayList<>();
        dialogDatas.add(dialogData);

        addDialogsToQueue(dialogDatas, callback);
    }

    /**
     * Each non-duplicate entry gets the shared callback, then the head is tried. If the head is
     * already on screen, nothing new starts.
     */
    public void addDialogsToQueue(ArrayList<DialogData> dialogDatas, ActivityResultHelper.Callback callback) {
        if (dialogDatas == null)
            return;

        //ADD Dialog to Queue if no Duplicate
        for (int i = 0; i < dialogDatas.size(); i++) {
            DialogData item = dialogDatas.get(i);

            if (hasSameDialogInQueue(item))
                continue;

            item.callback = callback;
            this.dialogDatas.add(item);
        }

        showNextDialog();
    }

    //Check for same redirectActionType and showPopUpType for not repeat.
    private boolean hasSameDialogInQueue(DialogData item) {

        // The check includes the entry already on screen. Example: a queued showPopUpType 12 makes
        // any new showPopUpType 12 entry be skipped, whatever its redirect type; a type of 0 never
        // matches.
        for (DialogData data : dialogDatas) {
            if (item.showPopUpType != 0 && item.showPopUpType == data.showPopUpType)
                return true;
            if (item.redirectActionType != 0 && item.redirectActionType == data.redirectActionType)
                return true;
        }

        return false;
    }

    //Show Popup in Queue, popup closed will call setResult(), then call activityResultHelper to call this func again.
    private void showNextDialog() {

        if (dialogDatas.size() == 0)
            return;

        DialogData dialogData = dialogDatas.get(0);

        // A head that is already shown waits for onActivityResult to advance the queue.
        if (!dialogData.isPopupShow) { //will call this func when popup is closed, so if popup is closed, do not make new popup
            // Entries that fail both tests are dropped and the next one is tried at once, so a run
            // of unshowable entries is cleared in one call.
            if (dialogData.canShowWithInterval() &&
                    !ignoreActivity(MyApplication.getApplication().mCurrentActivity)) {
                createAndShowDialog(dialogDatas.get(0));
            } else if(dialogData.showAtAnyView) {
                createAndShowDialog(dialogDatas.get(0));

            }else{
                dialogDatas.remove(0);
                showNextDialog(); //if can not show dialog, call again to show next one.
            }
        }
    }

    /**
     * Returns true when an intent was built (launched now or on a scheduled retry) or while
     * fill-content data is loading. Returns false after dropping an entry with no matching screen.
     * showPopUpType 12, 3, 6 and 13 are checked before redirectActionType, so an entry with both
     * showPopUpType 3 and redirectActionType 1 opens the upload-photo screen.
     */
    public boolean createAndShowDialog(final DialogData data) {
        Activity currentActivity = MyApplication.getApplication().mCurrentActivity;
        boolean hasValidRedirect = false;
        Intent intent = null;

        boolean needSetOverrideAnim = false;

        if (data != null) {


            if (data.showPopUpType == 12) {
                //Show Trial Become VIP Popup
                intent = new Intent(currentActivity, TrialBecomeVipPopupActivity.class);

                intent.putExtra(EXTRA_Popup_Title, data.title);
                intent.putExtra(EXTRA_Popup_Message, data.content);
                intent.putExtra(EXTRA_Payment_ProductID, data.productID);
                intent.putExtra(EXTRA_Popup_PaymentMethod, data.paymentMethod);
                intent.putExtra(EXTRA_Popup_PaymentMethod, data.paymentMethod);
                intent.putExtra(EXTRA_Popup_PlanNum, data.planNum);
                intent.putExtra("terms", data.terms);

                data.requestCode = RequestCode_TrialBecomeVIP;
                needSetOverrideAnim = true;
            } else if (data.showPopUpType == 3) {
                //Show Upload Photo Popup
                intent = new Intent(currentActivity, UploadPhotoActivity.class);
                intent.putExtra("isPopup", "1");
                data.requestCode = RequestCode_UploadPhotoReminder;
                needSetOverrideAnim = true;

            } else if (data.showPopUpType == 6) {

                //Show Fill In Content Popup, loading its data first
                if (!isLoadedBCRequest || isLoadingBCRequest) {
                    // Asks the server once for the fill-content settings, then checks every 500 ms
                    // until a delegate callback sets isLoadedBCRequest; calls made meanwhile leave
                    // the showing to that check.
                    if (!isLoadingBCRequest) {
                        isLoadingBCRequest = true;
                        userBCChatRequest.fillContentPopUp(String.valueOf(2));

                        final Handler loadHandler = new Handler();
                        loadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isLoadedBCRequest) {
                                    loadHandler.postDelayed(this, 500);
                                    return;
                                }
                                isLoadingBCRequest = false;
                                // The entry may have left the queue while loading, for example
                                // through onResume; in that case the current head is shown
                                // instead.
                                if (dialogDatas.contains(data))
                                    createAndShowDialog(data);
                                else
                                    showNextDialog();
                            }
                        }, 500);
                    }

                    return true;
                }

                // If the server says not to show it, or the chat screen is already up, the intent
                // stays null and the entry is dropped below.
                if (showFillContentPopUp && UserBCChatActivity.isActivityShown == false) {
                    intent = new Intent(currentActivity, UserBCChatActivity.class);


                    intent.putExtra("comeFrom", String.valueOf(2));
                    intent.putExtra("notShowSelectMessage", String.valueOf(notShowSelectMessage));

                    // A literal "null" text from the server is treated as no value and sent as an
                    // empty string.
                    String custom = (this.userBCChat != null && this.userBCChat.mCustomMessage != null && !this.userBCChat.mCustomMessage.equals("null")) ? this.userBCChat.mCustomMessage : "";
                    intent.putExtra("customMessage", custom);

                    String custom2 = (this.userBCChat != null && this.userBCChat.mTemplateKey != null && !this.userBCChat.mTemplateKey.equals("null")) ? this.userBCChat.mTemplateKey : "";
                    intent.putExtra("templateKey", custom2);

                    // Unlike the two values above, a missing approval status is sent as the text
                    // "null".
                    String approvalStatus = (this.userBCChat != null && this.userBCChat.mApprovalStatus != null) ? this.userBCChat.mApprovalStatus : "null";
                    intent.putExtra("approvalStatus", approvalStatus);
                    intent.putExtra("isAllowPopUpClose", false);

                }

                // Cleared so the next fill-content entry fetches fresh settings.
                isLoadedBCRequest = false; //reset load data

                needSetOverrideAnim = true;


            } else if (data.showPopUpType == 13) {
                //Show Become Free Trial VIP Popup
                intent = new Intent(currentActivity, BecomeFreeTrialVIPPopupActivity.class);

                intent.putExtra("icon", data.icon);
                intent.putExtra("cannotReceive", data.cannotReceive);
                intent.putExtra("sendCouponMethod", data.sendCouponMethod);
                intent.putExtra("title", data.header);
                intent.putExtra("content", data.content);
                intent.putExtra("receiveBy", data.receiveBy);
                intent.putExtra("receiveByIcon", data.receiveByIcon);
                intent.putExtra("paymentMethod", data.paymentMethod);
                intent.putExtra("terms", data.terms);
                intent.putExtra("desc", data.description);

                // putParcelableArrayListExtra needs CountryCode to implement Parcelable.
                intent.putParcelableArrayListExtra("countryCodeArr", data.phoneCountryCodeArrayList);

                intent.putExtra(EXTRA_Payment_ProductID, data.productID);

                data.requestCode = RequestCode_BecomeFreeTrialVIP;
                needSetOverrideAnim = true;

            } else if (data.redirectActionType == 1) {
                // These redirect entries set no request code, so they launch with the value the
                // field already holds, 0 for a new entry.
                intent = new Intent(currentActivity, PaymentPlanActivity.class);
                intent.putExtra("comeFrom", data.source);
            } else if (data.redirectActionType == 8 || data.redirectActionType == 9) {
                // Rate-the-app reward: 8 shows a promo code, 9 a comment to post
                intent = new Intent(currentActivity, GiveScoreActivity.class);
                intent.putExtra("isCode", String.valueOf(data.redirectActionType == 8));
            }


            if (intent != null) {

                // On a waiting screen, isPopupShow stays false and the whole method runs again
                // after 500 ms against whatever activity is current then.
                if (waitingActivity(currentActivity)) {
                    if (hander == null) {
                        hander = new Handler();

                        hander.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared before the retry so the retry can schedule another one
                                // if the screen still waits.
                                hander = null;

                                createAndShowDialog(data);
                            }
                        }, 500);
                    }

                } else {

                    intent.putExtra(EXTRA_ObjectEqual, new Date().getTime());
                    data.intent = intent;


                    // Marks the head as shown so showNextDialog does not launch it again.
                    data.isPopupShow = true;

                    ActivityResultHelper.init(currentActivity)
                            .startForResult(intent, data.requestCode, this);


                    // The slide animation is applied only to the popup types, not to the redirect
                    // screens.
                    if (needSetOverrideAnim)
                        currentActivity.overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
                }
                hasValidRedirect = true;
            } else {
                // No screen applies to this entry, so it is removed and the next head is tried.
                dialogDatas.remove(data);
                showNextDialog();
            }

        }
        return hasValidRedirect;
    }

    /**
     * Only showPopUpType 12 and redirectActionType 1 are queued; any other entry returns false.
     * True is returned even if the queue skips the entry as a duplicate.
     */
    public boolean showDialog(final DialogData data, ActivityResultHelper.Callback callback) {
        boolean hasDialog = false;

        if (data != null) {

            if (data.showPopUpType == 12) {
                //Show Trial Become VIP Popup

                addDialogToQueue(data, callback);

                hasDialog = true;

            } else if (data.redirectActionType == 1) {

                addDialogToQueue(data, callback);

                hasDialog = true;
            }


        }
        return hasDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle ActivityResult
        DialogData dialogData = null;

        for (DialogData dialogData1 : dialogDatas) {
            // Only an entry already on screen with the same request code matches; the first such
            // entry wins.
            if (dialogData1.requestCode == requestCode && dialogData1.isPopupShow) {
                dialogData = dialogData1;
                break;
            }
        }

        if (dialogData != null) { //if find the correct activity that matches the same data object
            // Saving here starts the notShowWithIn interval from the moment the popup closed.
            dialogData.saveShowTime();
            dialogDatas.remove(dialogData);

            DialogData finalDialogData = dialogData;
            // The callback runs after the removal, so entries it queues see this one already gone.
            if (finalDialogData.callback != null)
                finalDialogData.callback.onActivityResult(requestCode, resultCode, data);

            if (dialogDatas.size() > 0) {
                DialogData finalDialogData1 = dialogData;

                // delayTime is in seconds, so 2 becomes 2000 ms; nothing is scheduled when the
                // queue is empty.
                new Handler().postDelayed(() -> showNextDialog(), finalDialogData1.delayTime * 1000);
            }
        }

    }


}
