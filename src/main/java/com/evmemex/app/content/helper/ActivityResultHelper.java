/*
 * Runs startActivityForResult through a headless fragment, so the result goes to a Callback
 * instead of the host activity's onActivityResult. init attaches a new instance, startForResult
 * stores the callback and launches the intent, and when the result arrives the callback runs
 * before the fragment removes itself. Each instance therefore serves one request.
 */
package com.evmemex.app.content.helper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

public class ActivityResultHelper extends Fragment {
    private static final String TAG = "ActivityResultHelper";
    private Activity mActivity;
    private Callback mCallBack;

    public interface Callback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static ActivityResultHelper init(Activity activity) {
        ActivityResultHelper result = new ActivityResultHelper();
        result.mActivity = activity;
        FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(result, TAG).commitAllowingStateLoss();
        // Runs the add immediately so the fragment is attached and startForResult can be called on
        // the returned object straight away.
        manager.executePendingTransactions();
        return result;
    }

    public void removeFragment() {
        if (mActivity == null)
            return;
        // Allowing state loss lets the removal run after onSaveInstanceState.
        mActivity.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mCallBack, across configuration changes such as
        // rotation, while onAttach and onDetach keep mActivity pointing at the current host.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public ActivityResultHelper startForResult(Intent intent, int requestCode, Callback callback) {
        mCallBack = callback;
        startActivityForResult(intent, requestCode);
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallBack != null)
            mCallBack.onActivityResult(requestCode, resultCode, data);
        removeFragment();
    }
}
