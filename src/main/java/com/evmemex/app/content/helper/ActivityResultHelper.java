package com.evmemex.app.content.helper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Headless fragment added to an activity so that activity results can be delivered to a callback,
 * without the activity overriding onActivityResult.
 */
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
        // Allowing state loss lets init run after onSaveInstanceState. executePendingTransactions
        // attaches the fragment at once, so startForResult can be called straight away.
        manager.beginTransaction().add(result, TAG).commitAllowingStateLoss();
        manager.executePendingTransactions();
        return result;
    }

    public void removeFragment() {
        if (mActivity == null)
            return;
        // The transaction is never committed, so the fragment stays attached after this call.
        mActivity.getFragmentManager().beginTransaction().remove(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mCallBack across configuration changes while the started
        // activity is open.
        setRetainInstance(true);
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
