/*
 * A full-screen popup alert built through chained setters: a title, an ordered list of messages
 * and input fields, and buttons with optional click listeners. show inflates R.layout.alert_view
 * and fills it from that state. Messages and fields are shown in the order they were added. Each
 * field is kept in a LinkedHashMap under a prefixed key, and that same key is put in the content
 * list so rendering can tell fields from text. On a button click the optional delegate is asked
 * first and may keep the alert open; otherwise the popup closes and then the button's listener
 * runs. The static activity is used by the no-argument constructor and by show().
 */
package com.evmemex.app.framework.alertview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.framework.Global.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A popup-based AlertView control.
 */
public class SingolAlertView extends PopupWindow {

    /**
     * Prefix that marks a content entry as an input field. Entries are matched against the field
     * map, so a plain message containing this text is still shown as text.
     */
    private static String Flag_InputText = "InputText_";
    // Store Activity
    public static Activity sActivity;
    // Delegate
    public SingolAlertViewDelegate mDelegate;
    /**
     * Used to inflate the layout, build the text views and buttons, and look up string resources;
     * if it is null, show logs an error and returns.
     */
    private Context mContext;
    private CharSequence mTitle;
    /**
     * Holds message strings and prefixed field keys in the order they are displayed.
     */
    private ArrayList<CharSequence> mContents;
    /**
     * Button labels in display order; the index given to the delegate is a position in this list,
     * and for a repeated label indexOf yields the first one.
     */
    private ArrayList<CharSequence> mActions;
    /**
     * Keyed by label, so two buttons with equal labels share the listener added last.
     */
    private Map<CharSequence, View.OnClickListener> mActionDict;
    private Map<String, EditText> mEditText;
    private boolean mCancelable;
    private boolean mIsList;

    public static void setsActivity(Activity activity) {
        sActivity = activity;
    }

    /**
     * Takes sActivity as its context, so setsActivity must be called first or show will log an
     * error and show nothing.
     */
    public SingolAlertView() {
        this(sActivity);
    }

    public void show() {
        // Shows nothing when no activity has been stored.
        if (sActivity != null)
            show(sActivity);
    }

    public SingolAlertView(Context context) {
        super();

        mContext = context;
        mTitle = "";
        mActions = new ArrayList<CharSequence>();
        mActionDict = new HashMap<CharSequence, View.OnClickListener>();
        mContents = new ArrayList<CharSequence>();
        mEditText = new LinkedHashMap<String, EditText>();
        mCancelable = false;
        mIsList = false;
    }

    public SingolAlertView setIsList(boolean isList) {
        mIsList = isList;
        return this;
    }

    public SingolAlertView setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    /**
     * The popup's own back key and outside touch close it through this as well, so an alert that
     * is not cancelable stays up for them.
     */
    @Override
    public void dismiss() {
        if (mCancelable) super.dismiss();
    }

    public SingolAlertView setTitle(final @StringRes int id) {
        return setTitle(mContext.getText(id));
    }

    public SingolAlertView setTitle(CharSequence title) {
        if (title != null) {
            mTitle = title;
        }
        return this;
    }

    public SingolAlertView addMessage(final @StringRes int id) {
        return addMessage(mContext.getText(id));
    }

    public SingolAlertView addMessage(CharSequence message) {
        if (message != null) {
            // Turns literal backslash-n pairs into real line breaks, so "a\\nb" shows on two
            // lines; the message is stored as a String, so any styling spans are lost.
            message = message.toString().replace("\\n", "\n");
            mContents.add(message.toString());
        }
        return this;
    }

    public SingolAlertView addEditText(String fieldName) {
        // A null or empty name is ignored. A name such as "email" is stored under
        // "InputText_email" in both the map and the content list.
        if (fieldName != null && fieldName.length() > 0) {
            fieldName = Flag_InputText + fieldName;
            // Built on the application context rather than mContext, so the field can outlive one
            // popup and be moved into a new layout by show.
            final EditText editText = new EditText(MyApplication.getApplication());
            editText.setTextColor(Color.DKGRAY);
            editText.setHintTextColor(Color.GRAY);
            editText.setTextSize(16);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                String deviceName = DeviceInfo.getDeviceName();
                if (deviceName != null && deviceName.toLowerCase().contains("Xiaomi".toLowerCase())) {
                    // Remove the cursor drawable on Xiaomi devices
                    editText.setTextCursorDrawable(null);
                }
            }

            // Any editor action clears the field's error and is consumed by returning true, so the
            // keyboard's default action does not run.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    editText.setError(null);
                    return true;
                }
            });
            mEditText.put(fieldName, editText);
            mContents.add(fieldName);
        }
        return this;
    }

    /**
     * Counts fields only, in the order they were added: after a message, a field "a" and a field
     * "b", getEditText(1) returns field "b".
     */
    public EditText getEditText(int id) {
        if (mEditText.size() > id)
            return new ArrayList<EditText>(mEditText.values()).get(id);
        else
            return null;
    }

    public EditText getEditText(String fieldName) {
        if (fieldName != null && fieldName.length() > 0) {
            // Callers pass the name without the prefix, the same name they gave addEditText.
            fieldName = Flag_InputText + fieldName;
            if (mEditText.containsKey(fieldName))
                return mEditText.get(fieldName);
        }
        return null;
    }

    public SingolAlertView addButton(final @StringRes int id, View.OnClickListener click) {
        return addButton(mContext.getText(id), click);
    }

    public SingolAlertView addButton(CharSequence action, View.OnClickListener click) {
        // A null label is ignored; a button added with a null listener still shows and only closes
        // the alert.
        if (action != null) {
            mActions.add(action);

            if (click != null) {
                mActionDict.put(action, click);
            }
        }
        return this;
    }

    public SingolAlertView removeButton(final @StringRes int id) {
        return removeButton(mContext.getText(id));
    }

    public SingolAlertView removeButton(CharSequence action) {
        if (action != null) {
            // Removes only the first button with this label, but drops the shared listener entry
            // for every button with that label.
            mActions.remove(action);
            if (mActionDict.containsKey(action)) {
                mActionDict.remove(action);
            }
        }

        return this;
    }

    public void show(Activity activity) {
        // The activity argument is not used; the popup is anchored to the content view of the
        // application's current activity.
        show(MyApplication.getApplication().mCurrentActivity.findViewById(android.R.id.content));
    }

    /**
     * Builds a new view tree on each call from the current title, contents and buttons; any
     * exception is printed and no popup appears.
     */
    public void show(View content) {
        if (mContext == null) {
            Log.e("SingolAlertView", "No Context Can be use.");
            return;
        }
        try {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(R.layout.alert_view, null);
            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            RelativeLayout llTitleView = (RelativeLayout) v.findViewById(R.id.llTitleView);

            // Hides both the title text and its row when there is no title, so no empty header is
            // left.
            if (mTitle == null || mTitle.length() == 0) {
                tvTitle.setVisibility(View.GONE);
                llTitleView.setVisibility(View.GONE);
            } else {
                tvTitle.setText(mTitle);
            }

            LinearLayout llTextViews = (LinearLayout) v.findViewById(R.id.llTextViews);

            if (mContents.size() == 0) {
                ((LinearLayout) v.findViewById(R.id.llTextViewLine)).setVisibility(View.GONE);
                llTextViews.setVisibility(View.GONE);
            } else {
                for (CharSequence text : mContents) {
                    if (mEditText.containsKey(text.toString())) {
                        EditText editText = mEditText.get(text.toString());
                        // Detaches the field from any earlier popup's layout, so showing the same
                        // alert again reuses the same field and keeps its text.
                        if (editText.getParent() != null)
                            ((ViewGroup) editText.getParent()).removeView(editText);
                        llTextViews.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        TextView tmpTextMessage = new TextView(mContext);
                        tmpTextMessage.setText(text);
                        tmpTextMessage.setTextColor(Color.DKGRAY);
                        tmpTextMessage.setTextSize(16);
                        tmpTextMessage.setGravity(Gravity.CENTER);
                        llTextViews.addView(tmpTextMessage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
            }

            // The integer division runs before the float math: 2 buttons give 1 - 0.1 = 0.9, 3
            // give 1 - 0.2 = 0.8, and 1 gives 0. Every button gets the same weight, so they split
            // the row evenly.
            float ButtonWeight = mActions.size() / 2 - (mActions.size() - 1)
                    * 0.1F;
            final LinearLayout llButtons = (LinearLayout) v.findViewById(R.id.llButtons);

            if (mIsList)
                llButtons.setOrientation(LinearLayout.VERTICAL);

            for (final CharSequence action : mActions) {
                // Puts a separator before every button except the first: a 1-pixel-high line in
                // list mode, a 1-pixel-wide one otherwise.
                if (llButtons.getChildCount() > 0) {
                    if (mIsList) {
                        // Add Cut line
                        LinearLayout Line = new LinearLayout(mContext);
                        Line.setBackgroundColor(Color.DKGRAY);
                        llButtons.addView(Line, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    } else {
                        // Add Cut line
                        LinearLayout Line = new LinearLayout(mContext);
                        Line.setBackgroundColor(Color.DKGRAY);
                        llButtons.addView(Line, new LinearLayout.LayoutParams(1,
                                LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                }

                // Add Button
                Button button = new Button(mContext);
                button.setText(action);
                button.setTextColor(ContextCompat.getColor(mContext, R.color.alert_view_button));
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Without a delegate, every button click closes the alert.
                        boolean enableDismiss = true;
                        if (mDelegate != null)
                            enableDismiss = mDelegate.didSingolAlertViewOnButtonClick(SingolAlertView.this,
                                    mActions.indexOf(action));

                        if (enableDismiss) {
                            // The click listener runs only after dismissal, and never when the
                            // delegate vetoes. A button closes the alert even when it is not
                            // cancelable.
                            SingolAlertView.super.dismiss();

                            // A button added without a listener only closes the alert.
                            if (mActionDict.containsKey(action)) {
                                View.OnClickListener clickAction = mActionDict
                                        .get(action);
                                clickAction.onClick(v);
                            }
                        }
                    }
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = ButtonWeight;
                llButtons.addView(button, params);
            }

            setContentView(v);
            // The popup fills the window with a translucent dark background, which dims the whole
            // screen behind the alert.
            setBackgroundDrawable(new ColorDrawable(0x66333333));
            setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            setHeight(WindowManager.LayoutParams.MATCH_PARENT);

            // The popup is shown before it is made touchable outside and focusable, so update() is
            // called afterwards to apply those settings to the window already on screen.
            showAtLocation(content, Gravity.CENTER, 0, 0);

            /** 设置点击屏幕其他地方弹出框消失 */
            setOutsideTouchable(true);

            setFocusable(true);
            update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface SingolAlertViewDelegate {
        /**
         * Returning false keeps the alert open and skips the button's listener; index is the
         * clicked label's position among the buttons.
         */
        Boolean didSingolAlertViewOnButtonClick(SingolAlertView alertView, int index);
    }
}
