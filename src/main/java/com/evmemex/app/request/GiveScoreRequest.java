/*
 * Posts two authorized calls to the server's AndroidCampaign score API and reports the outcome to
 * a Delegate: one fetches a code, comment and comment key, and the other saves a Google user name
 * with them. Both share one finished handler that reads resultDict, treats result "1" as success
 * and then switches on the request's type code. Any other result, a missing resultDict or a JSON
 * error becomes didGiveScoreRequest_Error with DataReturnZero. Transport failures go straight to
 * the same error callback with the localized connection-failure message.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GiveScoreRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    /**
     * Success callbacks carry no sender, while the error callback carries the sender and the type
     * code.
     */
    public interface Delegate {
        void didGiveScoreRequest_GetCodeOrCMFinished(String code, String comment, String commentPkey);
        void didGiveScoreRequest_SaveGoogleUserNameFinished();
        void	didGiveScoreRequest_Error(GiveScoreRequest sender, int connectionType, String failMessage, ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    // ======_Definitions_================================================================
    public static final int GiveScoreRequestType_GetCodeOrCM = 1;
    public static final int GiveScoreRequestType_SaveGoogleUserName    = 2;
    // ======_Variables_==================================================================
    public  Delegate mDelegate; //請設為接收端的Class(ex: Activity)
    private Context mContext;
    // ======_Methods_====================================================================
    public GiveScoreRequest (Context context){
        this.mContext=context;
    }

    /**
     * Sends an empty parameter list through the authorized post.
     */
    public void getCodeOrCM(){
        ETKeyValuePairList paraList=new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api+"/api/AndroidCampaign/GiveScore", paraList, GiveScoreRequestType_GetCodeOrCM);
    }

    /**
     * giftName is sent as the GoogleUsername field alongside the code, comment and comment key.
     */
    public void saveGoogleUserName(String code,String comment,String commentPKey,String giftName){
        ETKeyValuePairList paraList=new ETKeyValuePairList();
        paraList.add("Code",code);
        paraList.add("Comment",comment);
        paraList.add("CommentPkey",commentPKey);
        paraList.add("GoogleUsername",giftName);
        postRequestWithAuth(AppGlobal.Server_Api+"/api/AndroidCampaign/SaveGoogleUserName", paraList, GiveScoreRequestType_SaveGoogleUserName);
    }

    /**
     * failMessage starts as the localized failure text and is replaced by the reply's message,
     * possibly empty, once resultDict is read.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject dataJson) {
        ETUrlConnection urlConnection=(ETUrlConnection)connection;
        int connectionType = urlConnection.connectionType;
        String failMessage= mContext.getResources().getString(R.string.Connection_Fail_Message);

        try
        {
            if(dataJson.has("resultDict")){
                JSONObject resultDict = dataJson.getJSONObject("resultDict");
                String Result = resultDict.optString("result","");
                failMessage           = resultDict.optString("message","");

                if(Result.equals("1")){
                    // mDelegate must be set before a success reply arrives, since the success
                    // callbacks here are called without a null check.
                    switch (connectionType){
                        case GiveScoreRequestType_GetCodeOrCM:{
                            String code=resultDict.optString("code","");
                            String comment=resultDict.optString("comment","");
                            String commentPkey=resultDict.optString("commentPkey","");
                            mDelegate.didGiveScoreRequest_GetCodeOrCMFinished(code,comment,commentPkey);
                            break;
                        }
                        case GiveScoreRequestType_SaveGoogleUserName:{
                            mDelegate.didGiveScoreRequest_SaveGoogleUserNameFinished();
                            break;
                        }
                    }
                    // Also returns for an unknown type code with result "1", so no callback is
                    // made then.
                    return;
                }
            }
        }catch (JSONException e){
            // After the stack trace is printed, the method falls through to the error callback.
            e.printStackTrace();

        }
        if(mDelegate!=null){
            mDelegate.didGiveScoreRequest_Error(this,connectionType,failMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    /**
     * Every transport failure is reported with the localized message plus the connection's error
     * type and response code.
     */
    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType error) {
        ETUrlConnection urlConnection=(ETUrlConnection)connection;
        int connectionType = urlConnection.connectionType;
        String failMessage= mContext.getResources().getString(R.string.Connection_Fail_Message);
        if(mDelegate!=null) {
            mDelegate.didGiveScoreRequest_Error(this,connectionType,failMessage,error, connection.connectionResponseCode);
        }
    }
}
