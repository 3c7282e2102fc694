/*
 * Mutable row model for one payment option, filled in by PaymentMethodActivity and drawn by
 * PaymentMethodAdapter. The texts default to empty and both colours to opaque white.
 */
package com.evmemex.app.content.activity.payment.PaymentMethod;

import android.graphics.Color;

public class PaymentMethod {
    static public final int TextColor_NormalText = Color.parseColor("#FFFFFF");

    public String name = "";
    public int nameTextColor = TextColor_NormalText;
    public String method = "";
    public String promoSentence = "";
    public int promoTextColor = TextColor_NormalText;
    public String extraPeriod;
    public boolean isSelected = false;
}
