package com.evmemex.app.request;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * Dialling entry used by the coupon / free-trial SMS forms. It is the same thing as
 * PhoneCountryCode (description holds the numeric code shown after "+") and shares its code;
 * only the Parcelable CREATOR is its own, so lists read back as CountryCode objects.
 */
public class CountryCode extends PhoneCountryCode {

    public CountryCode(String id, String country, String description){
        super(id, country, description);
    }

    public CountryCode(JSONObject json){
        super(json);
    }

    public static final Creator<CountryCode> CREATOR = new Creator<CountryCode>() {
        @Override
        public CountryCode createFromParcel(Parcel in) {
            // Same order as PhoneCountryCode.writeToParcel: id, country, description.
            return new CountryCode(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CountryCode[] newArray(int size) { return new CountryCode[size]; }
    };
}
