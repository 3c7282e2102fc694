/*
 * Prompts the user to turn notifications on when the device-level or the in-app setting is off,
 * and throttles those prompts. Two values in the "singol" SharedPreferences file record when the
 * last prompt was counted and how many have been counted. showEnableNotificationAlert checks both
 * against configured limits before calling ShowNotificationAlert, and clearSharedPreferences
 * resets them. The static flags stop prompts from stacking and let onActivityResume notice when
 * device notifications come back on.
 */
package com.evmemex.app.content.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.setting.SettingActivity;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.notification.NotificationsUtils;
import com.evmemex.app.request.Member;

import java.util.Calendar;

public class AppNotificationSetting {

    /**
     * Set only by a prompt where both device and app notifications were off. It is cleared when a
     * later prompt is counted, or once onActivityResume sees the device setting on.
     */
    private static boolean IsAllDisable = false;
    /**
     * Set as soon as a prompt is scheduled, before the dialog appears, and cleared by either
     * dialog button.
     */
    private static boolean IsAlertShown = false;
    private final static String FlagOfShowNotificationTime = "FlagOfShowNotificationTime";
    private final static String FlagOfShowNotificationAlert = "FlagOfShowNotificationAlert";

    public static int getShowNotificationAlertMaxCount() {
        return AppBuildInType.SharedBuildType().getIntegerValue(AppBuildInType.NotificationSetting_ShowAlertCount, 5);
    }

    public static int getShowNotificationALertIgnoreTime() {
        return AppBuildInType.SharedBuildType().getIntegerValue(AppBuildInType.NotificationSetting_ShowAlertInterval, 5);
    }

    public static void showEnableNotificationAlert() {
        if (IsAlertShown) return;
        boolean isDeviceDisable;
        boolean isAppDisable;

        Activity activity = MyApplication.getApplication().mCurrentActivity;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("singol", Context.MODE_PRIVATE);
        long CurrentTime = Calendar.getInstance().getTimeInMillis();

        // With no saved time the interval check is skipped, so the first call can prompt at once.
        if (sharedPreferences.contains(FlagOfShowNotificationTime)) {
            // The interval is in minutes; CurrentTime is in milliseconds.
            long IgnoreTime = CurrentTime - AppNotificationSetting.getShowNotificationALertIgnoreTime() * 60 * 1000L;
            long LastShowTime = sharedPreferences.getLong(FlagOfShowNotificationTime, CurrentTime);

            // With a 5-minute interval and the last prompt at T: at T+4 min IgnoreTime is T-1 min,
            // which is not past T, so the method returns. At T+6 min IgnoreTime is T+1 min, and
            // the check passes.
            if (IgnoreTime <= LastShowTime) return;
        }

        int ShowTime = sharedPreferences.getInt(FlagOfShowNotificationAlert, 0);

        // With the default maximum of 5, prompting stops once five prompts have been counted,
        // until clearSharedPreferences removes the counter.
        if (ShowTime >= AppNotificationSetting.getShowNotificationAlertMaxCount()) return;

        Member member = AppGlobal.mMember();
        isDeviceDisable = !NotificationsUtils.isNotificationEnabled(activity);
        isAppDisable = member.isDisableNotification();
        // Time and count are saved only when a prompt will be shown, and they are saved before the
        // dialog is scheduled.
        if (isDeviceDisable || isAppDisable) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(FlagOfShowNotificationTime, CurrentTime);
            editor.putInt(FlagOfShowNotificationAlert, ++ShowTime);
            editor.apply();
            IsAllDisable = false;
            // Device wording is used whenever device notifications are off, alone or together with
            // the app setting. App wording is used only when the app setting alone is off. Any
            // gender other than "female", ignoring case, gets the male wording.
            if (isDeviceDisable && isAppDisable) {
                IsAllDisable = true;
                ShowNotificationAlert(true, !member.mGender.toLowerCase().equals("female"));
            } else {
                if(isAppDisable)
                    ShowNotificationAlert(false, !member.mGender.toLowerCase().equals("female"));
                else
                    ShowNotificationAlert(true, !member.mGender.toLowerCase().equals("female"));
            }
        }
    }
    public static void pushToAppNotificationSetting(Activity activity) {
        Intent intent = new Intent(activity,SettingActivity.class);
        intent.putExtra("NotificationSetting",true);
        activity.startActivity(intent);
    }


    /**
     * isDevice selects both the message text and which settings screen the second button opens.
     */
    public static void ShowNotificationAlert(boolean isDevice, boolean isMale) {
        final Activity fActivity = MyApplication.getApplication().mCurrentActivity;
        final String str;
        if (isDevice) {
            if (isMale) {
                str = fActivity.getResources().getString(R.string.notification_setting_device_male);
            } else {
                str = fActivity.getResources().getString(R.string.notification_setting_device_female);
            }
        } else {
            if (isMale) {
                str = fActivity.getResources().getString(R.string.notification_setting_app_male);
            } else {
                str = fActivity.getResources().getString(R.string.notification_setting_app_female);
            }
        }
        IsAlertShown = true;


        // The Handler is bound to the calling thread's Looper and shows the dialog 1000 ms later,
        // on whatever activity is current then. The settings screen is opened from the activity
        // captured at call time.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new SingolAlertView(MyApplication.getApplication().mCurrentActivity)
                        .setTitle(R.string.message)
                        .addMessage(str)
                        .addButton(R.string.notification_setting_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                IsAlertShown = false;
                            }
                        })
                        .addButton(R.string.notification_setting_goto_setting, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                IsAlertShown = false;
                                if (isDevice) {
                                    NotificationsUtils.pushToDeviceNotificationSetting(fActivity);
                                } else {
                                    pushToAppNotificationSetting(fActivity);
                                }
                            }
                        })
                        .setCancelable(false)
                        .show(MyApplication.getApplication().mCurrentActivity);
            }
        }, 1000);
    }

    public static void onActivityResume() {
        // Acts only after a both-off prompt. The first resume on which device notifications are
        // enabled clears the flag and calls UpdateAppNotificationSetting, so that call happens
        // once per such prompt.
        if (IsAllDisable) {
            Activity curActivity = MyApplication.getApplication().mCurrentActivity;
            if (NotificationsUtils.isNotificationEnabled(curActivity)) {
                IsAllDisable = false;
                UpdateAppNotificationSetting(curActivity);
            }
        }
    }

    public static void clearSharedPreferences() {
        Activity activity = MyApplication.getApplication().mCurrentActivity;
        // The "singol" file, the one showEnableNotificationAlert counts in.
        SharedPreferences sharedPreferences = MyApplication.getApplication().getSharedPreferences("singol", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing both values reopens prompting: the next showEnableNotificationAlert call skips
        // the interval check and counts again from zero.
        editor.remove(FlagOfShowNotificationTime);
        editor.remove(FlagOfShowNotificationAlert);
        editor.apply();
    }

    public static void UpdateAppNotificationSetting(Activity activity) {
    }
}
