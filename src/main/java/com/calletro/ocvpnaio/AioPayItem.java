/*
 * Holds one purchasable item's prices per currency code and, once init is called, derives display
 * strings and discounted prices for the device locale's currency, USD and CNY. The prices map must
 * be filled before init, since init reads it and the getters only return what init stored.
 */
package com.calletro.ocvpnaio;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AioPayItem implements Serializable {
	private static final long serialVersionUID = 123987264222L;
	String sku, desc;
	Set<String> paypalSupportCurrencies = new HashSet<String>(Arrays.asList("AUD,BRL,CAD,CZK,DKK,EUR,HKD,HUF,ILS,JPY,MYR,MXN,TWD,NZD,NOK,PHP,PLN,GBP,SGD,SEK,CHF,THB,TRY,USD".split(",")));
	/**
	 * Keyed by ISO 4217 code; init requires entries for USD and CNY, because a missing entry
	 * cannot be unboxed into a float.
	 */
	Map<String, Float> prices = new HashMap<String, Float>();
	String currencyCode, paypalCurrency;
	float myPrice,wapsPrice, paypalPrice;
	String pricesString, displayPrice, priceOrg;

	
	public void init(String desc, float pricePercentage) {
		Currency currency = Currency.getInstance(Locale.getDefault());
		// Falls back to USD when the locale's currency has no price, so myPrice is read from the
		// map either way.
		if (!prices.containsKey(currency.getCurrencyCode()))
			currency =Currency.getInstance("USD");
		
		currencyCode = currency.getCurrencyCode();
		myPrice = prices.get(currencyCode);

		displayPrice = String.format("%s %s%.1f", currency.getDisplayName(),
				currency.getSymbol(), calPrice(myPrice, pricePercentage));
		
		// A percentage below 1 marks a discount, so the undiscounted price is kept to show next to
		// the reduced one.
		if (pricePercentage < 1)
			priceOrg = String.format("%s%.1f",currency.getSymbol(), myPrice);
		else 
			priceOrg = "";

		this.desc = desc;
		paypalCurrency =  "USD"; 
		paypalPrice = calPrice(prices.get(paypalCurrency), pricePercentage);
		wapsPrice = calPrice(prices.get("CNY"), pricePercentage);
	}

	private float calPrice(float originPrice, float pricePercentage) {
		// Rounds to one decimal: 9.99 at 0.5 gives 49.95, rounded to 50, then divided by 10 gives
		// 5.0.
		return (float) Math.round(originPrice * pricePercentage * 10) / 10;
	}
	

	public String getPriceForDisplay() {
		return displayPrice;
	}

	public String getPriceOrg() {
		return priceOrg;
	}

	public float getWapsPrice() {
		return wapsPrice;
	}
	

	/** What the later version's page hands over for a purchase (EmptyActivity.proceedPingPppPay). */
	public static class AiongBuyData {
		String paymentPlatformOrg, itemId, currency;
		float price;
	}

}
