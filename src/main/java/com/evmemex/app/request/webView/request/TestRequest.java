/*
 * Posts a probe to the account GetIP endpoint with an app flag and the version name. It then hands
 * the raw JSON reply, prefixed with "Finished:" and a newline, to a TestRequestDelegate.
 * Connection failures and bitmap replies produce no callback at all.
 */
package com.evmemex.app.request.webView.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Global.DeviceInfo;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;

import org.json.JSONObject;

public class TestRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    //REQUEST TYPE
    private static final int kRequestTest = 1;
    //VARIABLE
    private TestRequestDelegate _delegate;



    public TestRequest(TestRequestDelegate delegate) {
        _delegate = delegate;
    }

    public interface TestRequestDelegate {
        void didTestRequestFinish(TestRequest sender, String message);
    }

    public void doTestRequest(Context context) {

        ETKeyValuePairList postParams = new ETKeyValuePairList();
        // ByNewApp is true only when the package name equals the literal in this call, compared
        // ignoring case.
        postParams.add("ByNewApp", context.getPackageName().equalsIgnoreCase("PackageName"));
        postParams.add("AppVersion", DeviceInfo.getVersionName(context));

        String url = AppGlobal.Server_Api + "/api/Account/GetIP";
        this.postRequest(url, postParams, kRequestTest);
    }

    public void receiveResponse(JSONObject jsonObject, int tag) {

    }

    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {

    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
        // The delegate given to the constructor must be non-null here, and the whole reply object
        // is flattened with toString rather than parsed.
        _delegate.didTestRequestFinish(this, "Finished:\n" + jsonObject.toString());
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {

    }
}
