/*
 * Reads one payment plan feature from JSON, where each absent field becomes an empty string, and
 * passes it between components as a Parcelable. writeToParcel writes the four strings, and CREATOR
 * rebuilds them through the Parcel constructor in the same order.
 */
package com.evmemex.app.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One entry of basicFunction in the payment plan listing: icon path, HTML title, description and
 * an optional member photo shown beside the icon.
 */
public class PaymentFeature implements Parcelable {

    private String icon;
    private String title;
    private String desc;
    private String memberPhoto;

    /**
     * optString gives "" for missing keys, so fields built here are not null for absent entries.
     */
    public PaymentFeature(JSONObject json){
        icon = json.optString("icon", "");
        title = json.optString("title", "");
        desc = json.optString("desc", "");
        memberPhoto = json.optString("memberPhoto", "");
    }

    protected PaymentFeature(Parcel in){
        // Read order must match writeToParcel.
        icon = in.readString();
        title = in.readString();
        desc = in.readString();
        memberPhoto = in.readString();
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getMemberPhoto() {
        return memberPhoto;
    }

    /**
     * Android finds this public static field by its name when unparcelling; it hands the work to
     * the protected constructor.
     */
    public static final Creator<PaymentFeature> CREATOR = new Creator<PaymentFeature>() {
        @Override
        public PaymentFeature createFromParcel(Parcel in) {
            return new PaymentFeature(in);
        }

        @Override
        public PaymentFeature[] newArray(int size) { return new PaymentFeature[size]; }
    };

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the contract the Parcel constructor reads back, so a new field must
        // go at the same position in both.
        dest.writeString(icon);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(memberPhoto);
    }
}
