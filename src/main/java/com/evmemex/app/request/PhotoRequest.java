/*
 * Sends the member's photo calls, all of them authenticated: list, public visibility, main photo,
 * delete, reading a saved crop box and saving a new one. didConnectionFinished reads resultDict
 * and treats only a result of "1" as success. It then dispatches on the connection's type. List,
 * set-main and delete share one photoDatas parser and one callback. Visibility and crop saving
 * return only the server message, and reading the crop box returns its four parts as strings.
 * Every other reply, and every connection failure, ends in didPhotoRequest_Error.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The member's photo calls: list, show/hide to the public, set the main photo, delete, and the
 * saved crop box of one photo. Set-main and delete answer with the updated photo list, which is
 * delivered through didPhotoRequest_GetListFinished.
 */
public class PhotoRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * These ids travel on the connection as connectionType. CropPhotoActivity closes itself on an
     * error of type 5 (it cannot work without the crop data).
     */
    public static final int PhotoRequestType_GetList = 1;
    /**
     * No photo key is sent with this request, so it sets one visibility flag for the member's
     * photos as a whole.
     */
    public static final int PhotoRequestType_SetHideOrShowPhoto = 2;
    /**
     * The reply carries the whole updated photo list, parsed exactly like GetList.
     */
    public static final int PhotoRequestType_SetMainPhoto = 3;
    /**
     * The reply is handled like SetMainPhoto, so the delegate gets the list without the deleted
     * photo.
     */
    public static final int PhotoRequestType_DeletePhoto = 4;
    /**
     * Reads the saved box, returned as strings.
     */
    public static final int PhotoRequestType_GetCropData = 5;
    /**
     * Saves a box; the reply carries only a message.
     */
    public static final int PhotoRequestType_Cropper = 6;

    /**
     * Used only to load the fallback failure string.
     */
    private Context mContext;

    /**
     * Read when the reply arrives; when it is null, results and errors are dropped.
     */
    public Delegate mDelegate;

    public PhotoRequest(Context context) {
        mContext = context;
    }

    /**
     * The member is named explicitly here, while the other calls identify no member.
     */
    public void getPhotoList(String memberPkey) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("memberPkey", memberPkey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/Listing", data, PhotoRequestType_GetList);
    }

    /**
     * A single flag, true for public and false for hidden.
     */
    public void setHideOrShowPhoto(boolean showToPublic) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("photoShowToPublic", showToPublic);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/SetHideOrShow", data, PhotoRequestType_SetHideOrShowPhoto);
    }

    /**
     * The key comes from Photo.mPkey of a listed photo.
     */
    public void setMainPhoto(String photoKey) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("photoKey", photoKey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/SetMain", data, PhotoRequestType_SetMainPhoto);
    }

    public void deletePhoto(String photoKey) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("photoKey", photoKey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/Delete", data, PhotoRequestType_DeletePhoto);
    }

    public void getCropData(String photoKey) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("photoKey", photoKey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/GetCropData", data, PhotoRequestType_GetCropData);
    }

    /**
     * The box is in the coordinates of the unrotated original; rotation is 0, 90, 180 or 270.
     */
    public void cropper(String photoKey, String x, String y, String width, String height, String rotation) {
        // The box values are sent as given, so the caller formats the numbers; nothing here checks
        // the ranges or the allowed rotations.
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("photoKey", photoKey);
        data.add("x", x);
        data.add("y", y);
        data.add("width", width);
        data.add("height", height);
        data.add("rotation", rotation);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/Cropper", data, PhotoRequestType_Cropper);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        // The type set when the request was posted decides which branch parses the reply.
        int requestType = ((ETUrlConnection) connection).connectionType;
        // Kept only when resultDict is missing; otherwise the server's message, possibly "",
        // replaces it.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        int redirectActionType = 0;
        int showPopUpType = 0;

        try {
            if (response.has("resultDict")) {
                JSONObject resultDict = response.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                // optString maps a numeric 1 to "1", so both forms succeed.
                if (result.equals("1")) {
                    switch (requestType) {
                        // These three cases share one parser and one callback, so the delegate
                        // cannot tell from the call which request produced the list.
                        case PhotoRequestType_GetList:
                        case PhotoRequestType_SetMainPhoto:
                        case PhotoRequestType_DeletePhoto: {
                            ArrayList<Photo> photos = new ArrayList<>();
                            // getJSONArray throws when photoDatas is missing, so a set-main or
                            // delete reply without a list reports an error even though the server
                            // said "1".
                            JSONArray photoDatas = resultDict.getJSONArray("photoDatas");
                            for (int i = 0; i < photoDatas.length(); i++) {
                                // A missing photo key leaves mPhotoURL null, and the check below
                                // drops that entry.
                                Photo photo = new Photo(photoDatas.getJSONObject(i));

                                // Entries without a photo URL are dropped, as in the profile
                                // reply.
                                if (photo.mPhotoURL != null && !photo.mPhotoURL.trim().isEmpty()) {
                                    // For example, three entries with URLs "a.jpg", "  " and none
                                    // give a list of one photo.
                                    photos.add(photo);
                                }
                            }

                            if (mDelegate != null)
                                mDelegate.didPhotoRequest_GetListFinished(photos);
                            break;
                        }
                        case PhotoRequestType_SetHideOrShowPhoto:
                            if (mDelegate != null)
                                mDelegate.didPhotoRequest_SetHideOrShowPhotoFinished(message);
                            break;
                        case PhotoRequestType_GetCropData:
                            // "" (or "null") for a part means no saved box.
                            if (mDelegate != null)
                                mDelegate.didPhotoRequest_GetCropDataFinished(resultDict.optString("x", ""), resultDict.optString("y", ""),
                                        resultDict.optString("width", ""), resultDict.optString("height", ""), message);
                            break;
                        case PhotoRequestType_Cropper:
                            if (mDelegate != null)
                                mDelegate.didPhotoRequest_CropperFinished(message);
                            break;
                    }
                    // This return keeps a success reply from also reaching the error callback; a
                    // success with an unknown type is silently ignored.
                    return;
                }
            }
        } catch (JSONException e) {
            // Only logged; control falls through to the error callback.
            e.printStackTrace();
        }

        // Reached for a non-"1" result, a missing resultDict or a JSONException.
        if (mDelegate != null)
            mDelegate.didPhotoRequest_Error(this, requestType, message, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        // Both hints are 0 because no server reply was read.
        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if (mDelegate != null)
            mDelegate.didPhotoRequest_Error(this, requestType, message, 0, 0, errorType, connection.connectionResponseCode);
    }

    /**
     * Three methods are abstract; the two crop callbacks have empty defaults, so screens that
     * never crop need not implement them.
     */
    public interface Delegate {
        void didPhotoRequest_GetListFinished(ArrayList<Photo> photos);

        void didPhotoRequest_SetHideOrShowPhotoFinished(String message);

        /**
         * errorType is DataReturnZero for refused or unreadable replies, and the transport's type
         * otherwise.
         */
        void didPhotoRequest_Error(PhotoRequest request, int requestType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode);

        /**
         * A non-empty message is shown before the crop screen closes.
         */
        default void didPhotoRequest_CropperFinished(String message) {}

        /**
         * x, y, width, height of the saved box ("" when none); a non-empty message is shown first.
         */
        default void didPhotoRequest_GetCropDataFinished(String x, String y, String width, String height, String message) {}
    }
}
