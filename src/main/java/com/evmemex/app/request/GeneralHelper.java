/*
 * Static helpers for the Android screens: unit conversion between px, dp and sp, a forced logout
 * on token errors, several full-screen reminder popups, and a gate that decides whether the app
 * may be used and shows a status alert when not. Each popup method inflates its own layout into a
 * focusable, screen-filling PopupWindow and wires the same dismiss paths (close button, background
 * tap, back key) around one call-to-action that starts another activity. The status checks share
 * static state: the alert-shown flag, the update-skip deadline and a single listener. canUseApp
 * reads the stored block time and routes a still-blocked user into isPassAppStatusChecking with
 * status 5.
 */
package com.evmemex.app.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.Coupon.CouponPopupActivity;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.main.SplashActivity;
import com.evmemex.app.content.activity.managephoto.UploadPhotoActivity;
import com.evmemex.app.content.activity.memberprofile.SelfProfileActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.content.helper.AnimationHelper;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class GeneralHelper {
    /**
     * Deadline until which status 2 (optional update) alerts are suppressed; null until the user
     * presses Skip, and held only in this static field, so it is lost when the process ends.
     */
    private static Calendar forceUpdateIgroneTime;
    /**
     * 60 × 60 × 24 = 86400 seconds, so one Skip silences the update alert for one day.
     */
    private static final int Force_Update_Igrone_Second = 60 * 60 * 24;         //seconds
    /**
     * Single process-wide slot; setListener replaces whatever was stored before, and only the Skip
     * button of a status 2 alert calls it.
     */
    private static AppStatusAlertListener appStatusAlertListener;
    /**
     * Set after a status alert is shown and checked first in isPassAppStatusChecking, so at most
     * one status dialog is raised at a time; only the Skip button resets it.
     */
    public static boolean isAppStatusAlertShown;

    /**
     * Divides by scaledDensity, which includes the user's font scale, and truncates toward zero:
     * with scaledDensity 3.0, 50 px gives 16.67, returned as 16.
     */
    public static int convertPx2Sp(Context context, double px) {
        double sd  = context.getResources().getDisplayMetrics().scaledDensity;
        return (int)(px / sd);
    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel instead of truncating: with
     * density 2.75, 10 dp gives 27.5 + 0.5 = 28.
     */
    public static int convertDp2Px(Context context, double dp) {
        double sd  = context.getResources().getDisplayMetrics().density;
        return (int) (dp * sd + 0.5f);
    }

    /**
     * Takes the value before the context, unlike the two methods above, and truncates without
     * rounding: 14 sp at scaledDensity 2.0 gives 28.
     */
    public static int convertSp2Px(float spValue, Context context) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale);
    }

    /**
     * Delegates with isForce false, so only the error type decides the result.
     */
    public static boolean isForceReLogin(Context context, ETConnection.ConnectionErrorType errorType, int statusCode) {
        return isForceReLogin(context, errorType, false);
    }

    /**
     * Returns true after logging out when forced or when the error is TokenMissing or
     * TokenRefreshError; any other type, including null, returns false with no side effects.
     */
    public static boolean isForceReLogin(Context context, ETConnection.ConnectionErrorType errorType, boolean isForce) {
       if (isForce || (errorType != null && (errorType == ETConnection.ConnectionErrorType.TokenMissing || errorType == ETConnection.ConnectionErrorType.TokenRefreshError))) {
            Toast.makeText(context, context.getResources().getString(R.string.Connection_Fail_Message_ReLogin), Toast.LENGTH_LONG).show();
            AccountHelper accountHelper = AccountHelper.SharedHelper(context);
            // The toast is queued before the logout, so the user sees the reason even if the
            // logout changes screens.
            accountHelper.doLogout();
            return true;
        }
        return false;
    }

    /**
     * Full-screen reminder whose only action opens UploadPhotoActivity; view only supplies the
     * window token for showAtLocation, with popupView used when it is null.
     */
    public static void showUploadPhotoReminderPopUp(final Context context, View view) {
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root means the layout's own root parameters are not applied; the
        // PopupWindow size set below governs instead.
        View popupView = inflater.inflate(R.layout.upload_photo_reminder_popup, null, false);
        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        // A focusable window takes key focus, which the back-key listener below relies on.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window tolken
        popupWindow.showAtLocation(view != null ? view:popupView, Gravity.CENTER, 0, 0);


        // set listener
        Button btnUploadPhoto = popupView.findViewById(R.id.btnUploadPhoto);
        // Makes the action button focusable so it can take focus inside the focusable popup
        // window.
        btnUploadPhoto.setFocusable(true);
        btnUploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), UploadPhotoActivity.class);
                // NEW_TASK lets startActivity succeed even when the popup's context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
                // The popup is dismissed after the launch, so it stays up if startActivity throws.
                popupWindow.dismiss();
            }
        });

        ImageButton btnClose = popupView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // popup_bg is the dimmed full-screen layer; tapping it closes the popup.
        LinearLayout popupBG = popupView.findViewById(R.id.popup_bg);
        popupBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        View container = popupView.findViewById(R.id.popup_parent);
        // Setting even a null listener marks the view clickable, so taps on the card are consumed
        // there instead of falling through to a parent's dismiss handler.
        container.setOnClickListener(null);

        // dismiss the popup window on back key
        popupWindow.getContentView().setFocusableInTouchMode(true);
        // setFocusableInTouchMode above lets the content view receive key events while the user is
        // touching the screen.
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
                // Returning true consumes every key, not just back, so no key event reaches the
                // screen underneath while the popup is up.
                return true;
            }
        });
    }


    /**
     * Shows nothing when matchedMemberNum is zero or negative; otherwise builds the same popup
     * pattern as above with a count-aware message.
     */
    public static void showChatRecommendPopUp(final Context context, View view, int matchedMemberNum) {

        if (matchedMemberNum > 0) {
            // inflate the layout of the popup window
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.chat_recommend_popup, null, false);
            // create the popup window
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            boolean focusable = true; // lets taps outside the popup also dismiss it
            final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
            // show the popup window
            popupWindow.showAtLocation(view != null ? view:popupView, Gravity.CENTER, 0, 0);


            TextView tvMatchedNum = popupView.findViewById(R.id.tvMatchedNum);
            Resources res = context.getResources();
            String heSheString;
            // Picks the opposite-gender word from the logged-in member: "female" in any case and
            // with surrounding spaces selects the boys/he strings; null or anything else selects
            // girls/she. Example: a female member with 3 matches gets the plural boys string
            // beside "3".
            if (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) {
                if (matchedMemberNum > 1) heSheString = context.getResources().getString(R.string.boys);
                else heSheString = context.getResources().getString(R.string.he);
            } else {
                if (matchedMemberNum > 1) heSheString = context.getResources().getString(R.string.girls );
                else heSheString = context.getResources().getString(R.string.she );
            }
            // The format string takes the count as its first argument and the gendered word as its
            // second.
            tvMatchedNum.setText(res.getString(R.string.chat_recommend_popup_content2, String.valueOf(matchedMemberNum), heSheString));

            // set listener
            Button btnChat = popupView.findViewById(R.id.btnChat);
            btnChat.setFocusable(true);
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before starting the activity, so the popup is closed even if the
                    // launch fails.
                    popupWindow.dismiss();
                    Intent intent = new Intent(v.getContext(), MainContentActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainContentActivity in the back
                    // stack and removes screens above it instead of stacking a new copy; no
                    // NEW_TASK flag is added here, unlike the other popups.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    v.getContext().startActivity(intent);
                }
            });

            ImageButton btnClose = popupView.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            LinearLayout popupBG = popupView.findViewById(R.id.popup_bg);
            popupBG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            View container = popupView.findViewById(R.id.popup_parent);
            container.setOnClickListener(null);

            // dismiss the popup window on back key
            popupWindow.getContentView().setFocusableInTouchMode(true);
            popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        popupWindow.dismiss();
                    }
                    return true;
                }
            });
        }
    }


    /**
     * Reminder that members are waiting on chat messages, showing up to four of their photos and
     * sending the user to PaymentPlanActivity.
     */
    public static void showPendingChatMsgReminderPopUp(final Context context, View view, ArrayList<Member> pendingChatMembers) {
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.pending_chat_message_reminder_popup, null, false);
        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
        // show the popup window
        popupWindow.showAtLocation(view != null ? view:popupView, Gravity.CENTER, 0, 0);


        TextView tvContent = popupView.findViewById(R.id.tvContent);
        Resources res = context.getResources();
        String heSheString;
        // Only the singular he/she word is chosen here, whatever the list size, using the same
        // gender test as showChatRecommendPopUp.
        if (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) heSheString = context.getResources().getString(R.string.he );
        else heSheString = context.getResources().getString(R.string.she );
        tvContent.setText(res.getString(R.string.pending_msg_popup_content1, heSheString));

        // Fills the photo slots in list order; an empty list loads no photos and leaves the slots
        // as the layout defines them.
        for (int i = 0; i < pendingChatMembers.size(); i ++) {
            if (i == 0) {
                // Each photo is cropped to a circle with empty_circle_photo as placeholder and
                // error image; tagging with the context groups these requests under that context
                // in Picasso.
                Picasso.get().load(AppGlobal.getPhotoUrl(pendingChatMembers.get(i).mPhoto)).transform(new CropCircleTransformation()).placeholder(R.drawable.empty_circle_photo).error(R.drawable.empty_circle_photo).tag(context).into(((ImageView) popupView.findViewById(R.id.ivUserProfilePic1)));
                ((ImageView) popupView.findViewById(R.id.ivUserProfilePic1)).setVisibility(View.VISIBLE);
            } else if (i == 1) {
                Picasso.get().load(AppGlobal.getPhotoUrl(pendingChatMembers.get(i).mPhoto)).transform(new CropCircleTransformation()).placeholder(R.drawable.empty_circle_photo).error(R.drawable.empty_circle_photo).tag(context).into(((ImageView) popupView.findViewById(R.id.ivUserProfilePic2)));
                ((ImageView) popupView.findViewById(R.id.ivUserProfilePic2)).setVisibility(View.VISIBLE);
            } else if (i == 2) {
                Picasso.get().load(AppGlobal.getPhotoUrl(pendingChatMembers.get(i).mPhoto)).transform(new CropCircleTransformation()).placeholder(R.drawable.empty_circle_photo).error(R.drawable.empty_circle_photo).tag(context).into(((ImageView) popupView.findViewById(R.id.ivUserProfilePic3)));
                ((ImageView) popupView.findViewById(R.id.ivUserProfilePic3)).setVisibility(View.VISIBLE);
            } else if (i == 3) {
                Picasso.get().load(AppGlobal.getPhotoUrl(pendingChatMembers.get(i).mPhoto)).transform(new CropCircleTransformation()).placeholder(R.drawable.empty_circle_photo).error(R.drawable.empty_circle_photo).tag(context).into(((ImageView) popupView.findViewById(R.id.ivUserProfilePic4)));
                ((ImageView) popupView.findViewById(R.id.ivUserProfilePic4)).setVisibility(View.VISIBLE);
                // Stops after the fourth slot, so with six members only indices 0 to 3 are loaded;
                // with two members only slots 1 and 2 are filled and made visible.
                break;
            }
        }

        // set listener
        Button btnBecomeVIP = popupView.findViewById(R.id.btnBecomeVIP);
        btnBecomeVIP.setFocusable(true);
        btnBecomeVIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // NEW_TASK lets the launch work from a non-Activity context, and the popup is
                // dismissed only after startActivity returns.
                Intent intent = new Intent(v.getContext(), PaymentPlanActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);

                popupWindow.dismiss();
            }
        });

        ImageButton btnClose = popupView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        LinearLayout popupBG = popupView.findViewById(R.id.popup_bg);
        popupBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        View container = popupView.findViewById(R.id.popup_parent);
        container.setOnClickListener(null);

        // dismiss the popup window on back key
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Reminder to complete the profile; its action opens SelfProfileActivity on the logged-in
     * member's own record.
     */
    public static void showFillinProfileReminderPopUp(final Context context, View view) {
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.fill_in_profile_reminder_popup, null, false);
        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window tolken
        popupWindow.showAtLocation(view != null ? view:popupView, Gravity.CENTER, 0, 0);

        // set listener
        Button btnEnterInformation = popupView.findViewById(R.id.btnEnterInformation);
        btnEnterInformation.setFocusable(true);
        btnEnterInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current member object to SelfProfileActivity before the launch, so the
                // data is in place when that activity starts.
                SelfProfileActivity.setTempMemberData(AppGlobal.mMember());

                Intent intent = new Intent(v.getContext(), SelfProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The activity also receives the member's key under the "userKey" extra.
                intent.putExtra("userKey", AppGlobal.mMember().mPkey);
                v.getContext().startActivity(intent);
                popupWindow.dismiss();
            }
        });

        ImageButton btnClose = popupView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        LinearLayout popupBG = popupView.findViewById(R.id.popup_bg);
        popupBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        View container = popupView.findViewById(R.id.popup_parent);
        container.setOnClickListener(null);

        // dismiss the popup window on back key
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Full-screen viewer for a single photo; it has no close button, only the background tap and
     * the back key close it.
     */
    public static void showPhotoPopUp(final Context context, View view, String photoPath) {
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.photo_popup, null, false);
        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window tolken
        popupWindow.showAtLocation(view != null ? view:popupView, Gravity.CENTER, 0, 0);

        // load the photo
        Picasso.get().load(AppGlobal.getPhotoUrl(photoPath)).placeholder(R.drawable.empty_photo).error(R.drawable.empty_photo).tag(context).into(((ImageView) popupView.findViewById(R.id.ivImage)));


        LinearLayout popupBG = popupView.findViewById(R.id.popup_bg);
        popupBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // dismiss the popup window on back key
        popupWindow.getContentView().setFocusableInTouchMode(true);
        // Same key handling as the other popups: back dismisses, and every key is consumed.
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Rejects null, whitespace-only strings and the exact literal "null"; the "null" test runs on
     * the untrimmed text and is case-sensitive, so " null " and "NULL" pass as valid.
     */
    public static boolean isValidString(String string) {
        if (string != null && !string.trim().isEmpty() && !string.equals("null")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callback for when the user skips an optional update alert, letting the caller continue after
     * a check returned false.
     */
    public interface AppStatusAlertListener {
        void didAppStatusAlertCancel();
    }

    /**
     * Pass null to stop receiving the callback; the reference is kept until it is replaced.
     */
    public static void setListener(AppStatusAlertListener listener) {
        appStatusAlertListener = listener;
    }


    /**
     * Returns false while the stored block start time plus the reconnect interval has not yet
     * passed, raising the status 5 alert; otherwise clears any expired block and returns true.
     */
    public static boolean canUseApp(Context context) { // Indicate user is blocked to use SinGol or not.
        // An empty stored value means no block is active, and the method goes straight to true.
        String startBlockUseTimeString = AppGlobal.getSharedAppStatus(context, AppGlobal.AppStatus_StartBlockUseTime);
        if (!startBlockUseTimeString.isEmpty()) {
            String heartbeatIntervalString = AppGlobal.getSharedAppStatus(context, AppGlobal.AppStatus_ReConnectInterval);
            // The stored value is read as epoch milliseconds, and the difference is turned into
            // whole seconds until (positive) or since (negative) the block start.
            long timeInterval = (Long.parseLong(startBlockUseTimeString) - System.currentTimeMillis()) / 1000L;
            // Blocked while the block started less than the interval ago. Example: started 30 s
            // ago with interval 60 gives -30 > -60, so still blocked; at 90 s ago, -90 > -60 fails
            // and the block is cleared. An empty interval counts as 0, blocking only until the
            // start time itself.
            if (timeInterval > -Integer.parseInt(heartbeatIntervalString.isEmpty() ?"0":heartbeatIntervalString)) {
                GeneralHelper.isPassAppStatusChecking(context, 5, "");       // still blocked: show the reconnect alert
                return false;
            } else {
                // Clearing the stored start time means later calls skip the time check entirely.
                AppGlobal.setSharedAppStatus(context, AppGlobal.AppStatus_StartBlockUseTime, "");
            }
        }
        return true;
    }


    //////////////////////////
    // App Status Checking
    //////////////////////////
    public static boolean isPassAppStatusChecking(Context context, final int statusType, String alertMessage) {
        // Status types handled below: 1 and 2 are update prompts (2 can be skipped), 3 is
        // maintenance, 5 is busy/retry; any other non-zero type falls through with the default
        // Confirm button and no default message.
        if (statusType == 0) {        // no status to report
            return true;
        }
        // Returning false keeps the caller blocked while the existing dialog is still shown.
        if (isAppStatusAlertShown) {                            // stop showing status dialog if there already exists one.
            return false;
        }

        final Activity mActivity;
        // Prefers the foreground activity tracked by the application; when none is tracked,
        // context must itself be an Activity for this cast to succeed.
        if (MyApplication.getApplication().mCurrentActivity == null) {
            mActivity = (Activity) context;
        } else {
            mActivity = MyApplication.getApplication().mCurrentActivity;
        }


        // Don't show the update alert again while the user's skip period is still running.
        if (statusType == 2 && forceUpdateIgroneTime != null && forceUpdateIgroneTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
            // True lets the caller proceed while the skip deadline set by the Skip button is still
            // in the future.
            return true;
        }

        // The main button defaults to Confirm; the branches below swap in a label and, for types 3
        // and 5, a default message when none was given.
        String nagitiveButtonLabel = context.getResources().getString(R.string.Confirm);
        String igroneButtonLabel = context.getResources().getString(R.string.Skip);
        if (statusType == 2 || statusType == 1) {
            nagitiveButtonLabel = context.getResources().getString(R.string.upgradeImmediately);
        } else if (statusType == 3) {
            nagitiveButtonLabel = context.getResources().getString(R.string.Close);
            if (alertMessage == null || alertMessage.length() == 0) {
                alertMessage = mActivity.getResources().getString(R.string.Alert_Message_Maintenance);
            }
        } else if (statusType == 5) {
            nagitiveButtonLabel = context.getResources().getString(R.string.Close);
            if (alertMessage == null || alertMessage.length() == 0) {
                alertMessage = context.getResources().getString(R.string.DataLoader_Retry_Busy);
            }
        }

        // The dialog is built on the chosen activity so it shows over whichever screen is in
        // front.
        final SingolAlertView alert = new SingolAlertView(mActivity);
        alert.setTitle(mActivity.getResources().getString(R.string.Activity_Msg_Alert_Title));
        alert.addMessage(alertMessage);
        // Only the optional update gets a Skip button; type 1 offers upgrading as the sole action.
        if (statusType == 2) {
            alert.addButton(igroneButtonLabel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skip clears the shown flag, so later checks can raise a dialog again.
                    isAppStatusAlertShown = false;
                    // Sets the deadline to now plus Force_Update_Igrone_Second; further type 2
                    // checks return true until it passes.
                    forceUpdateIgroneTime = Calendar.getInstance();
                    forceUpdateIgroneTime.add(Calendar.SECOND, Force_Update_Igrone_Second);
                    if (appStatusAlertListener != null) {
                        appStatusAlertListener.didAppStatusAlertCancel();
                    }
                }
            });
        }
        // The main button neither clears isAppStatusAlertShown nor sets a skip time, so after it
        // later checks in this process return false without a new dialog.
        alert.addButton(nagitiveButtonLabel, new View.OnClickListener() {
            public void onClick(View v) {
                // Update types open the app's store details page via a market URI built from this
                // package name.
                if (statusType == 2 || statusType == 1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + mActivity.getPackageName()));
                    mActivity.startActivity(intent);
                } else {
                    // Other types restart SplashActivity in a fresh task with every existing
                    // activity cleared, passing isQuitApp as the string "true".
                    Intent intent = new Intent(mActivity, SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("isQuitApp", "true");
                    mActivity.startActivity(intent);
                }
            }
        });
        // Not cancelable, so the user must pick one of the buttons.
        alert.setCancelable(false);
        alert.show(mActivity);
        // The flag is set only after show returns, and the method always returns false once a
        // dialog is raised.
        isAppStatusAlertShown = true;

        return false;
    }


    ////////////////////
    // Get Coupon
    ////////////////////
    public static void showGetCouponPopUp(final Context context, String title, String desc, String iconURLL, String button) {
        // Forwards the texts and icon URL to CouponPopupActivity as extras; the keys, including
        // "iconURLL", must match the ones the activity reads.
        Intent intent = new Intent(context, CouponPopupActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("desc", desc);
        intent.putExtra("iconURLL", iconURLL);
        intent.putExtra("button", button);
        // REORDER_TO_FRONT brings an existing CouponPopupActivity forward instead of creating a
        // second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
        // The transition animation is applied right after startActivity so it affects this launch.
        AnimationHelper.intentDialogAnimation(context);
    }

}
