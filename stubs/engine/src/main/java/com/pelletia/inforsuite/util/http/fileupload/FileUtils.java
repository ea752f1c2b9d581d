// Stand-in for the engine: its file helpers are Tomcat's FileUtils.
package com.pelletia.inforsuite.util.http.fileupload;

public class FileUtils extends org.apache.tomcat.util.http.fileupload.FileUtils {
}
