// Stand-in for the AdWords conversion tracking SDK's AdWordsConversionReporter (not reachable here): logs conversions locally.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.d("AdWordsConversion", "report id=" + conversionId + " label=" + label + " value=" + value + " repeatable=" + isRepeatable);
    }
}
