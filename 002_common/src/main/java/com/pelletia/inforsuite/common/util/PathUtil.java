/*
 * Finds the web application's root directory from where the class loader locates a properties file
 * under WEB-INF.
 */
package com.pelletia.inforsuite.common.util;

import java.net.URL;

public class PathUtil {

	static Class cachedClass;
	/**
	 * 获取web服务器根目录的绝对路经
	 * <p>取资源URL中"file:"之后、"WEB-INF"之前的部分
	 * @return web根目录路径
	 */
	public static String getWebPath(){
		Class clazz;
		
		if ( cachedClass != null )
			clazz = cachedClass; 
		else
		{
			try {
				clazz = Class.forName("com.pelletia.inforsuite.common.util.PathUtil");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError( e.getMessage() );
			}
			cachedClass = clazz;
		}
		
		URL url = clazz.getClassLoader().getResource( "a2-acegi-client.properties" );
		// Drops the five-character "file:" prefix and everything from the first WEB-INF onward, so
		// file:/srv/app/WEB-INF/classes/x gives /srv/app/.
		return url.toString().substring( 5, url.toString().indexOf("WEB-INF") ); 
	}
}
