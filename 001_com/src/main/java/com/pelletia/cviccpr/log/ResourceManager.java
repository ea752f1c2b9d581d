/*
 * Looks up message text in the LocalStrings bundle for the default locale. When the bundle or the
 * key is missing, it returns the key itself.
 */
package com.pelletia.cviccpr.log;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 授权模块的提示信息，取自 com/pelletia/cviccpr/log/LocalStrings.properties
 */
public class ResourceManager {

	private static final String BUNDLE = "com.pelletia.cviccpr.log.LocalStrings";

	/*
	 * 按关键字取提示信息；没有该关键字时返回关键字本身
	 */
	public static String getLocaleString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
