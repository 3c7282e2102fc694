package com.evmemex.app.request;

import android.content.Context;
import android.text.TextUtils;

import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;

import java.util.ArrayList;
import java.util.Map;

/**
 * One row of the yes/no search criteria: either a range slider (age, height) or an option
 * selection (location, occupation, ...).
 *
 * The value saved to preferences ("YesNoSearch_" + key) is what AppGlobal.getSharedSearchCriteria
 * sends to the server: a slider range as "from#//-//#to", a selection as its option key(s)
 * joined by ",", and "" for no filter.
 */
public class YesNoSearch {

    public static final int Type_Text = 1;
    public static final int Type_Slider = 2;

    private int type;
    private String key;
    private String title;

    // Slider rows
    private int sliderMax;
    private int sliderMin;
    private int sliderValueFrom;
    private int sliderValueTo;

    // Text rows: shown label(s) and the matching option key(s)
    private String txtValue = "";
    private String txtValueKey = "";

    /**
     * Slider row; note the order max before min.
     */
    public YesNoSearch(String key, String title, int sliderMax, int sliderMin, int valueFrom, int valueTo) {
        this.type = Type_Slider;
        this.key = key;
        this.title = title;
        this.sliderMax = sliderMax;
        this.sliderMin = sliderMin;
        this.sliderValueFrom = valueFrom;
        this.sliderValueTo = valueTo;
    }

    /**
     * Option row.
     */
    public YesNoSearch(String key, String title, String txtValue, String txtValueKey) {
        this.type = Type_Text;
        this.key = key;
        this.title = title;
        setTxtValue(txtValue);
        setTxtValueKey(txtValueKey);
    }

    public int getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getTxtValue() {
        return txtValue;
    }

    public void setTxtValue(String txtValue) {
        this.txtValue = txtValue == null ? "" : txtValue;
    }

    public String getTxtValueKey() {
        return txtValueKey;
    }

    public void setTxtValueKey(String txtValueKey) {
        this.txtValueKey = txtValueKey == null ? "" : txtValueKey;
    }

    public int getSliderMin() {
        return sliderMin;
    }

    public int getSliderMax() {
        return sliderMax;
    }

    public int getSliderValueFrom() {
        return sliderValueFrom;
    }

    public void setSliderValueFrom(int sliderValueFrom) {
        this.sliderValueFrom = sliderValueFrom;
    }

    public int getSliderValueTo() {
        return sliderValueTo;
    }

    public void setSliderValueTo(int sliderValueTo) {
        this.sliderValueTo = sliderValueTo;
    }

    /**
     * The selected range as shown beside the slider, e.g. "18 - 70".
     */
    public String getFormattedSliderValue(Context context) {
        return sliderValueFrom + " - " + sliderValueTo;
    }

    /**
     * Back to no filter: the full slider range, or no selected option.
     */
    public void reset() {
        if (type == Type_Slider) {
            sliderValueFrom = sliderMin;
            sliderValueTo = sliderMax;
        } else {
            txtValue = "";
            txtValueKey = "";
        }
    }

    public String getValueForSaveToSP() {
        if (type == Type_Slider) {
            return sliderValueFrom + AppGlobal.YesNoSearchSliderValueSplit + sliderValueTo;
        }

        // A label without a key is no selection.
        return txtValueKey;
    }

    /**
     * Restores a value written by getValueForSaveToSP. An empty or unreadable slider value gives
     * the full range; for a selection the label(s) are looked up again in the server's option
     * list of this key (a key without a known label is shown as the key itself).
     */
    public void setValueFromSP(String value) {
        if (value == null) value = "";

        if (type == Type_Slider) {
            reset();

            String[] parts = value.split(AppGlobal.YesNoSearchSliderValueSplit);
            if (parts.length == 2) {
                try {
                    int from = Integer.parseInt(parts[0].trim());
                    int to = Integer.parseInt(parts[1].trim());
                    sliderValueFrom = Math.max(sliderMin, Math.min(from, sliderMax));
                    sliderValueTo = Math.max(sliderValueFrom, Math.min(to, sliderMax));
                } catch (NumberFormatException e) {
                    reset();
                }
            }
            return;
        }

        if (value.trim().isEmpty()) {
            reset();
            return;
        }

        Map<String, String> selection = AppBuildInType.SharedBuildType().getMapValue(key);

        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (String optionKey : value.split(",")) {
            optionKey = optionKey.trim();
            if (optionKey.isEmpty()) continue;

            String label = selection != null ? selection.get(optionKey) : null;
            keys.add(optionKey);
            labels.add(label != null ? label : optionKey);
        }

        txtValueKey = TextUtils.join(",", keys);
        txtValue = TextUtils.join(",", labels);
    }
}
