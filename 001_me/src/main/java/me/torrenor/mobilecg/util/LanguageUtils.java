/*
 * Applies the app's chosen language to the application Resources, using the saved choice from the
 * config handler. It also reports the language and country in effect. When a language is saved,
 * initContextLocale uses the saved language and country. Otherwise it follows the system default
 * locale and can optionally record that the default's language has changed since the last stored
 * value. The two getters make the same choice, based on whether a language is saved.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.util.interfaces.ILanguageUtils;

/**
 * Language and locale utilities.
 *
 */
public class LanguageUtils implements ILanguageUtils{

	// ////////////////////////////////////////////////////////////////////////////////
	// singleton
	private static LanguageUtils instance_;
	Context context;

	// private constructor : singleton
	private LanguageUtils(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * @return singleton instance
	 */
	public static LanguageUtils getInstance_(Context context) {
		if (instance_ == null) {
			return newInstance_(context);
		}
		return instance_;
	}

	public static synchronized LanguageUtils newInstance_(Context context) {
		if (instance_ == null) {
			instance_ = new LanguageUtils(context.getApplicationContext());
			instance_.init();
		}
		return instance_;
	}

	void init(){
		config = ConfigHandler.getInstance_(this.context);
	}
	
	@Override
	public void setContextLocale(Locale selectedLocale) {
		Configuration configuration = this.context.getResources().getConfiguration();
		
		// Updating only on a difference avoids a needless configuration refresh when the locale
		// already matches.
		if(!configuration.locale.equals(selectedLocale)){
			configuration.locale = selectedLocale;
			this.context.getResources().updateConfiguration(configuration,
					this.context.getResources().getDisplayMetrics());
		}
	}
	
	IConfig config;
	/**
	 * config language
	 */
	@Override
	public void initContextLocale(boolean checkLast) {

		String languageCode = config.getSelectedLanguage();
		String countryCode = config.getSelectedLanguageCountry();

		Utils.debug("initContextLocale enter : " + languageCode + ", "
				+ countryCode);

		if (Utils.isNull(languageCode)) {
			Utils.debug("initContextLocale follow system : " + Locale.getDefault().toString());
			setContextLocale(Locale.getDefault());
			
			// Only the language is compared. A last value of zh against a default of en_US sets
			// the changed and needs-update flags and stores en and US as the new last values. A
			// change of country alone, such as en_GB to en_US, does nothing.
			if(checkLast){
				String lastLanguage = config.getLanguageLast();
				String lastCountry = config.getLastLanguageCountry();

				if (!lastLanguage.equals(Locale.getDefault().getLanguage())) {

					Utils.debug("initContextLocale follow system changed from : " 
							+ lastLanguage + ", " + lastCountry);
					
	                // 标记语言变化，需要更新secretary信息
	                config.setLanguageLocaleChanged(true);
	                config.setLanguageLast(Locale.getDefault().getLanguage());
	                config.setLastLanguageCountry(Locale.getDefault().getCountry());
	                config.setNeedUpdateSecretary(true);
				}
			}

		} else {
			// A saved zh and CN become the locale zh_CN.
			setContextLocale(new Locale(languageCode, countryCode));
		}
	}
	
	@Override
	public String getCurrentLanguage() {
		String currentLanguage = null;
		if (Utils.isNotNull(config.getSelectedLanguage())) {
			currentLanguage = config.getSelectedLanguage();
		}
		else {
			currentLanguage = Locale.getDefault().getLanguage();
		}
		
		return currentLanguage.toLowerCase();
	}

	@Override
	public String getCurrentCountry() {
		String currentCountry = null;
		// The branch checks the saved language, not the country, so a saved language is always
		// paired with the saved country value as it is stored.
		if (Utils.isNotNull(config.getSelectedLanguage())) {
			currentCountry = config.getSelectedLanguageCountry();
		}
		else {
			currentCountry = Locale.getDefault().getCountry();
		}

		return currentCountry;
	}
	
}
