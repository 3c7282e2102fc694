/*
 * Plain holder for coupon and free-trial banner settings, which starts with no banner shown.
 */
package com.evmemex.app.request;

public class Coupon{

    /**
     * bannerType takes one of these three values.
     */
    public static final int BannerType_NoShow = -1;
    public static final int BannerType_Coupon = 0;
    public static final int BannerType_FreeTrial = 1;

    public int bannerType = BannerType_NoShow;
    public String couponAmount;
    public String freeTrialPlanProductID;
    public String bannerURL;
    public boolean showCoupon = false;
    public boolean showCouponBanner = false;
}
