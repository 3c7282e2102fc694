package com.evmemex.app.framework.ui.id;

import android.view.View;

/**
 * Ids for views created in code, unique within the app and never clashing with R.id values.
 */
public class ViewIDGenerater {

    public static int generateViewId() {
        return View.generateViewId();
    }
}
