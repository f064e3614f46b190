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
	Map<String, Float> prices = new HashMap<String, Float>();
	String currencyCode, paypalCurrency;
	float myPrice,wapsPrice, paypalPrice;
	String pricesString, displayPrice, priceOrg;

	
	public void init(String desc, float currencyExchange) {
		Currency xc = Currency.getInstance(Locale.getDefault());
		if (!prices.containsKey(xc.getCurrencyCode()))
			xc =Currency.getInstance("USD");
		
		currencyCode = xc.getCurrencyCode();
		myPrice = prices.get(currencyCode);

		displayPrice = String.format("%s %s%.1f", xc.getDisplayName(),
				xc.getSymbol(), calPrice(myPrice, currencyExchange));
		
		if (currencyExchange < 1)
			priceOrg = String.format("%s%.1f",xc.getSymbol(), myPrice);
		else 
			priceOrg = "";

		this.desc = desc;
		paypalCurrency =  "USD"; 
		paypalPrice = calPrice(prices.get(paypalCurrency), currencyExchange);
		wapsPrice = calPrice(prices.get("CNY"), currencyExchange);
	}

	private float calPrice(float originPrice, float currencyExchange) {
		return (float) Math.round(originPrice * currencyExchange * 10) / 10;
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
