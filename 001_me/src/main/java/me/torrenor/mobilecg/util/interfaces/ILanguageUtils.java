/*
 * Declares setting or initialising the app locale and reading back the current language and
 * country as strings.
 */
package me.torrenor.mobilecg.util.interfaces;

import java.util.Locale;

public interface ILanguageUtils {

    /**
     * 设置语言
     * @param l 语言
     */
    public void setContextLocale(Locale l);

    public void initContextLocale(boolean isInit);

    public String getCurrentLanguage();

    public String getCurrentCountry();

}
