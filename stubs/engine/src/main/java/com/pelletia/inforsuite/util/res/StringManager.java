// Stand-in for the engine: its message lookup, one manager per package, reading the package's
// LocalStrings resource bundle (as Tomcat's StringManager does).
package com.pelletia.inforsuite.util.res;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class StringManager {

	private static final Map<String, StringManager> managers = new ConcurrentHashMap<>();

	private final ResourceBundle bundle;

	private final Locale locale;

	private StringManager(String packageName) {
		String bundleName = packageName + ".LocalStrings";
		ResourceBundle found = null;
		try {
			found = ResourceBundle.getBundle(bundleName, Locale.getDefault(), StringManager.class.getClassLoader());
		} catch (MissingResourceException e) {
			ClassLoader tccl = Thread.currentThread().getContextClassLoader();
			if (tccl != null) {
				try {
					found = ResourceBundle.getBundle(bundleName, Locale.getDefault(), tccl);
				} catch (MissingResourceException ignored) {
					// no bundle: every key gives itself
				}
			}
		}
		bundle = found;
		locale = found == null ? Locale.getDefault() : found.getLocale();
	}

	/**
	 * @param packageName the package whose {@code LocalStrings} bundle holds the messages
	 */
	public static StringManager getManager(String packageName) {
		return managers.computeIfAbsent(packageName, StringManager::new);
	}

	/**
	 * @return the text of the key formatted with {@link MessageFormat} when there are arguments;
	 *         the key itself when the bundle has no such key
	 */
	public String getString(String key, Object... args) {
		String value = null;
		if (bundle != null) {
			try {
				value = bundle.getString(key);
			} catch (MissingResourceException e) {
				value = null;
			}
		}
		if (value == null) {
			value = key;
		}
		if (args == null || args.length == 0) {
			return value;
		}
		MessageFormat format = new MessageFormat(value, locale);
		return format.format(args, new StringBuffer(), null).toString();
	}
}
