package com.calletro.ocvpnaio;

import java.util.HashMap;
import java.util.Map;

/**
 * Localized resource values from the server config: country code -> names per locale
 * ("zh_CN" style keys).
 */
public class AioResServer {
    public Map<String, CountryValue> countryValues = new HashMap<String, CountryValue>();

    public static class CountryValue {
        public Map<String, String> localeValues = new HashMap<String, String>();
    }
}
