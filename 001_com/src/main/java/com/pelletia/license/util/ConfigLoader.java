/*
 * Reads a properties resource from the context class loader on every call, with no caching. It
 * answers lookups from that resource: either a trimmed value by key, or the class name configured
 * for the running operating system.
 */
package com.pelletia.license.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigLoader {

	private static String path = "com/pelletia/cviccpr/log/loadclass.properties";

	 private static Properties loadProperties(){

		 Properties props = new Properties();
		 // The resource is looked up through the thread's context class loader, so it must be on
		 // the classpath that loader sees.
		 InputStream  in =Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
		 try {
			props.load(in);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		 return props;
	 }

	 public static String getOsClassName( ){

		 Properties props = loadProperties();
		 // osnames is a semicolon-separated list of prefixes tried in order. Entries are neither
		 // trimmed nor lowercased, so they must be lowercase with no spaces around the semicolons.
		 String osNames = props.getProperty("osnames").trim();
		 String className = "";
		 String [] os = osNames.split(";");
		 String osName = System.getProperty("os.name");
		 
		 for (int i = 0; i < os.length; i++) {
			 // The first prefix match wins. For example, os.name "Windows 10" with osnames
			 // "linux;windows" returns the value stored under key "windows". With no match the
			 // result stays "".
			 if (osName.toLowerCase().startsWith(os[i])) {
				 className = props.getProperty(os[i]);
				 break;
			 }
		 }
		 return className;
	 }

	 public static String getConfigValue(String property){

		 Properties props = loadProperties();
		 String value = props.getProperty(property).trim();
		 return value;
	 }
}
