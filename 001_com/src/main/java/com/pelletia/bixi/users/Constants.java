/*
 * Holds this package's name as a shared string constant.
 */
package com.pelletia.bixi.users;

public final class Constants {

	public static final String Package = "com.pelletia.bixi.users";

}
