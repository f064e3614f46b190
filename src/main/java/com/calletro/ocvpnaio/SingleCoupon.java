package com.calletro.ocvpnaio;

/**
 * The coupon from /coupon (Gson): its code, the price factor it gives, and when its dialog and
 * notification show.
 */
public class SingleCoupon {
    /**
     * Gson fills these by JSON key. Absent keys leave 0 or null.
     */
    public String couponCode;
    public float pricePercentage;
    public int durationHours;
    public int delayShowSeconds;
    public String desc;

    public String getDesc() {
        return desc;
    }
}
