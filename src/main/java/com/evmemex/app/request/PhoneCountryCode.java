/*
 * Models a phone country entry with an id, a country name and a code kept in description. It can
 * be built from JSON or parceled between Android components. convertFromJsonString parses a JSON
 * array string into a list of entries, and getCountryCodeArray turns that list into the parallel
 * list of country names for display.
 */
package com.evmemex.app.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCountryCode implements Parcelable {

    private String id;
    private String country;
    private String description;

    public PhoneCountryCode(String id, String country, String description){
        this.id = id;
        this.country = country;
        this.description = description;
    }

    public PhoneCountryCode(JSONObject json){
        // Missing keys become "", so getters never return null for JSON-built entries.
        id = json.optString("id", "");
        country = json.optString("country", "");
        description = json.optString("description", "");
    }

    /**
     * On a parse error the entries read before the failing one are kept; a malformed string gives
     * an empty list instead of throwing.
     */
    public static ArrayList<PhoneCountryCode> convertFromJsonString(String jsonString){
        ArrayList<PhoneCountryCode> phoneCountryCodes = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            for(int idx=0; idx<jsonArray.length(); idx++){
                JSONObject object = jsonArray.getJSONObject(idx);

                PhoneCountryCode phoneCountryCode = new PhoneCountryCode(object);

                phoneCountryCodes.add(phoneCountryCode);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return phoneCountryCodes;
    }

    /**
     * Keeps input order, so position i in the result matches position i in the given list; a null
     * list throws.
     */
    public static ArrayList<String> getCountryCodeArray(ArrayList<PhoneCountryCode> phoneCountryCodes){

        ArrayList<String> countryNames = new ArrayList<>();

        for(PhoneCountryCode code:phoneCountryCodes){
            countryNames.add(code.getCountry());
        }

        return countryNames;
    }

    public String getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    // Country followed by "+" and its code
    public String getCountryWithCode(){
        // For example, country "X" with description "1" gives "X +1".
        return getCountry() + " " + "+" + getDescription();
    }

    /**
     * Raw Creator; the call below reads the three strings in the same order writeToParcel writes
     * them, which Java's left-to-right argument order keeps.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public PhoneCountryCode createFromParcel(Parcel in) {
            return new PhoneCountryCode(in.readString(), in.readString(), in.readString());
        }

        @Override
        public PhoneCountryCode[] newArray(int size) { return new PhoneCountryCode[size]; }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match createFromParcel: id, country, description; swapping any two mixes up
        // the fields on the receiving side.
        dest.writeString(id);
        dest.writeString(country);
        dest.writeString(description);
    }
}
