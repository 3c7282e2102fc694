/*
 * Turns chat push payloads into an in-app top banner, with notification sound and vibration, shown
 * on the activity the application records as current. A static ignore list shared by all callers
 * holds member keys whose messages get no banner, and a sentinel entry in that list silences chat
 * notifications entirely. A static flag rejects new calls while a banner is visible: it is set
 * before the banner is posted and cleared by a delayed task after the display time. Tapping the
 * banner opens the chat detail screen for that member.
 */
package com.evmemex.app.framework.InAppNotification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.shasin.notificationbanner.Banner;
import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class InAppNotificationHelper extends PopupWindow {
    private static final String Flag_Message = "message";
    private static final String Flag_Title = "title";
    /**
     * Sentinel entry in the ignore list: while present, chat notifications end before any sound,
     * vibration or banner.
     */
    private static final String Flag_IgnoreAllPkey = "-1";

    /**
     * Keys that get alerts but no banner; recreated lazily if found null.
     */
    private static ArrayList<String> sIgnorePkys = new ArrayList<>();

    /**
     * True from when a banner is scheduled until showDuration ms later; calls in that window
     * return at once, even without sound.
     */
    private static boolean isNotificationShown = false;
    /**
     * Milliseconds, used both for the banner's display time and for clearing the guard, so the two
     * stay in step.
     */
    private static final int showDuration = 2000;
    private static Context sApplicationContext;

    public static void show(Context context,Bundle bundle, boolean isSoundEnable,boolean isVibrateEnable)
    {
        // Stored before the guard check so the sound and vibration helpers use the context passed
        // by the most recent caller.
        sApplicationContext = context;
        if(isNotificationShown)
        {
            return;
        }
        String title = bundle.getString(Flag_Title);
        String message = bundle.getString(Flag_Message).trim();
        String memberName = "";

        Boolean isChatNotification = false;
        String memberKey = null;
        String memberPhoto = "empty";
        String randomKey = null;

        // Keys are matched ignoring case; the mere presence of an isChatNotification key marks a
        // chat, whatever its value.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if(key.equalsIgnoreCase("isChatNotification"))
            {
                isChatNotification = true;
            }
            else if(key.equalsIgnoreCase("skey"))
            {
                memberKey = (String)value;
            }
            else if(key.equalsIgnoreCase("image"))
            {
                memberPhoto = (String)value;
            }
            else if(key.equalsIgnoreCase("rkey"))
            {
                randomKey = (String)value;
            }
        }

        // Limit -1 keeps empty pieces; the first piece is the sender name and the rest is rejoined
        // with ":", so colons in the text survive. Example: "Ann: see 10:30" gives name "Ann" and
        // message "see 10:30"; with no colon the whole text is the name and the message is empty.
        List<String> messageList = new LinkedList<String>(Arrays.asList(message.split(":", -1)));
        memberName = messageList.get(0).trim();
        messageList.remove(0);
        message = TextUtils.join(":",messageList).trim();

        if(sIgnorePkys==null)
        {
            sIgnorePkys = new ArrayList<String>();
        }

        // Only chat notifications are handled here
        if(!isChatNotification)
        {
            // Non-chat payloads are parsed but produce no alert at all.
            return;
        }

        if(sIgnorePkys.contains(Flag_IgnoreAllPkey))
        {
            return;
        }

        // No banner for a missing or ignored member, only sound and vibration
        if(memberKey == null || sIgnorePkys.contains(memberKey))
        {
            // Ignored or keyless members still get sound and vibration, but the guard flag is not
            // set, so each such message alerts.
            if (isSoundEnable) {
                playNotificationSound();
            }
            if (isVibrateEnable) {
                vibrateDevice(499);
            }
            return;
        }

        if(isSoundEnable)
        {
            playNotificationSound();
        }

        if(isVibrateEnable)
        {
            vibrateDevice(500);
        }


        // Set before the banner is posted so a second call arriving before the posted task runs is
        // also rejected.
        isNotificationShown = true;

        Activity mCurrentActivity = MyApplication.getApplication().mCurrentActivity;

        // make must come first; every following Banner.getInstance() call works on the banner it
        // builds.
        Banner.make(mCurrentActivity.findViewById(android.R.id.content), mCurrentActivity, Banner.TOP, R.layout.notification_inapptopbar);
        final TextView tvName = Banner.getInstance().getBannerView().findViewById(R.id.tvName);
        tvName.setText(memberName + " :");
        final TextView tvMessage = Banner.getInstance().getBannerView().findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        final ImageView ivPhoto = Banner.getInstance().getBannerView().findViewById(R.id.ivPhoto);


        // Effectively final copies so the click lambda can capture them.
        final String finalMemberKey = memberKey;
        final String finalRandomKey = randomKey;
        final String finalMemberPhoto = memberPhoto;
        final String finalMemberName = memberName;
        Banner.getInstance().getBannerView().setOnClickListener(view -> {
            Intent intent = new Intent(mCurrentActivity, ChatDetailActivity.class);
            intent.putExtra("memberKey", finalMemberKey);
            intent.putExtra("randomKey", finalRandomKey);
            intent.putExtra("memberPhoto", finalMemberPhoto);
            intent.putExtra("memberName",finalMemberName);
            mCurrentActivity.startActivity(intent);
        });

        Banner.getInstance().setCustomAnimationStyle(R.style.NotificationAnimationTop);
        Banner.getInstance().setDuration(showDuration);
        Handler mainHandler2 = new Handler(Looper.getMainLooper());
        // Photo loading and showing run on the main looper; only a null or empty photo string
        // takes the placeholder branch.
        mainHandler2.post(() -> {
            if(finalMemberPhoto != null && finalMemberPhoto.length() > 0)
            {
                Picasso.get().load(finalMemberPhoto).placeholder(R.drawable.empty_circle_photo).error(R.drawable.empty_circle_photo).into(ivPhoto);
            }
            else
            {
                Picasso.get().load(R.drawable.empty_circle_photo).placeholder(R.drawable.empty_circle_photo).error(R.drawable.empty_circle_photo).into(ivPhoto);
            }
            Banner.getInstance().show();
            // Refreshes the unread badge counts once the banner is shown.
            BadgeReloadHelper.SharedHelper(mCurrentActivity).getAllUnreadCount();
        });

        // Counts from posting time, so the guard clears about when the banner's duration ends.
        mainHandler2.postDelayed(() -> {
            isNotificationShown = false;
        },showDuration);

    }


    /**
     * Any failure while looking up or playing the ringtone is caught and printed, so it never
     * escapes to show.
     */
    private static void playNotificationSound()
    {
        if(sApplicationContext == null)
        {
            return;
        }
        try
        {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(sApplicationContext, notification);
            r.play();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void vibrateDevice(int milliseconds)
    {
        if(sApplicationContext == null)
        {
            return;
        }
        Vibrator vibrator = (Vibrator) sApplicationContext.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator == null)
        {
            return;
        }
        // API 26 and later use a one-shot effect at default amplitude; older versions use the
        // plain duration call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else
        {
            vibrator.vibrate(milliseconds);
        }
    }

    public static void setIgnoreAll()
    {
        setIgnorePkey(Flag_IgnoreAllPkey);
    }

    public static void setIgnorePkey(String pkey)
    {
        if(sIgnorePkys==null)
        {
            sIgnorePkys = new ArrayList<String>();
        }

        // Duplicates are skipped so that a single removal is enough, since ArrayList.remove drops
        // only the first match.
        if(!sIgnorePkys.contains(pkey))
        {
            sIgnorePkys.add(pkey);
        }
    }

    public static void removeIgnoreAll()
    {
        removeIgnorePkey(Flag_IgnoreAllPkey);
    }

    public static void removeIgnorePkey(String pkey)
    {
        if(sIgnorePkys==null)
        {
            sIgnorePkys = new ArrayList<String>();
        }

        // Removing a key that is not listed changes nothing.
        sIgnorePkys.remove(pkey);
    }
}
