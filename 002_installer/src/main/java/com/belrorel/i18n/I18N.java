package com.belrorel.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the plug-ins, from the bundle com/belrorel/i18n/messages.
 */
public class I18N {

	public static String message(String key) {
		return message(key, Locale.getDefault(), new String[0]);
	}

	/**
	 * The text of the key in the locale with {0}, {1}, ... filled from the arguments; the key
	 * itself when the bundle lacks it.
	 */
	public static String message(String key, Locale locale, String[] args) {
		try {
			String pattern = ResourceBundle.getBundle("com.belrorel.i18n.messages", locale).getString(key);
			return new MessageFormat(pattern, locale).format(args);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
