package com.evmemex.app.content.activity.Dialog;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/******************
 * Add DialogBaseActivity in a Activity for auto manage Mutiple&Ordering Dialog Popup Activities
 */
public abstract class DialogBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers before any subclass code runs, so the helper can link this popup activity to
        // the queued DialogData whose intent launched it.
        DialogHelper.SharedHelper().addMatchedActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Subclasses decide whether the popup finishes itself when resumed.
     */
    abstract boolean closeActivityOnResume();
    abstract void finishAct(); //finished task in here
}
