package com.calletro.ocvpnaio;

/**
 * One points-to-VIP exchange plan of the server config.
 */
public class TapjoyExchangeConfig {
    /**
     * Filled by Gson from the server config. Missing keys stay 0.
     */
    public int points;
    public int vipDays;
    public int exchangeType;
}
