/*
 * Holds the country code as a public field bound to the country_code key; it stays null when the
 * key is absent.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of the country code request; PushHandler reads the public field.
 */
@KeepAll
public class CountryCodeResult extends BaseResult {
    @JSONField(name = "country_code")
    public String countryCode;

    @Override
    public String toString() {
        return "CountryCodeResult{resultCode=" + getResultCode() + ", countryCode='" + countryCode + "'}";
    }
}
