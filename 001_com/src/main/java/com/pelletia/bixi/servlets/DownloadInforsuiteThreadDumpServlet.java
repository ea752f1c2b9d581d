/*
 * Returns a live thread dump of the running JVM as plain text, behind a token check: the "token"
 * header must decrypt with the access key to this instance's name. doGet writes whatever
 * Diagnostics.getThreadDump returns, and POST takes the same path. The class also has a helper
 * that pulls a numeric item out of a composite-data string. A second helper, createNewFile, makes
 * a timestamped file under inforsuite-JVMInfo and prunes files there older than thirty days.
 */
package com.pelletia.bixi.servlets;

import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.Diagnostics;
import com.pelletia.inforsuite.util.platform.AESUtil;
import com.pelletia.inforsuite.util.platform.ConfigAndRegisterService;
import com.pelletia.inforsuite.util.res.StringManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadInforsuiteThreadDumpServlet extends HttpServlet {
	
	/**
	 * Message lookup keyed by this package; createNewFile reads its warning texts from it.
	 */
	private static final StringManager sm = StringManager.getManager(Constants.Package);
	
	/**
	 * Logger for createNewFile's warnings and errors.
	 */
	private static final Log log = LogFactory.getLog(SaveJVMInfoServlet.class);
	
	/**
	 * Null until createNewFile runs; each call replaces it with a new formatter.
	 */
	protected SimpleDateFormat fileDateFormatter = null;
	
	/**
	 * Stamp used in the most recent file name; volatile so a value written by one request thread
	 * is visible to others.
	 */
	private volatile String dateStamp = "";
	@Override
	public void init() throws ServletException {
		super.init();
	}
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		super.service(req,resp);
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		String token = req.getHeader("token");
		String validateString = AESUtil.decrypt(token, ConfigAndRegisterService.accessKey);
		// The string "decryptError" from the decrypt call marks a failed decryption and ends the
		// request.
		if(validateString.equals("decryptError")) {
			try {
				resp.getWriter().println("token is error!");
			} catch (IOException e) {
				e.printStackTrace();	
			}
			return;
		}
		if(!validateString.equals(ConfigAndRegisterService.getInstanceName())) {
			try {
				resp.getWriter().println("token is error!");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		
		String threadDumpInfo = Diagnostics.getThreadDump();
		try {
			resp.getWriter().println(threadDumpInfo);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Returns the digits after the first "itemName=" followed by digits, or null if there is none.
	 * For "count=12, max=40" with itemName "count" it returns "12".
	 */
	private static String getValueFromCompositeData(String compositeDataStr, String itemName) {
		Pattern regexPattern = Pattern.compile(itemName + "=\\d+");
		Matcher matcher = regexPattern.matcher(compositeDataStr);
		if (matcher.find()) {
			String matchedStr = matcher.group();
			return matchedStr.substring(matchedStr.indexOf('=') + 1);
		} 
		return null;
	}
	
	protected File createNewFile() {
		
		this.fileDateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		// The stamp has one-second resolution, so two calls within the same second produce the
		// same file name.
		this.dateStamp = this.fileDateFormatter.format(new Date(System.currentTimeMillis()));

		File file = new File("inforsuite-JVMInfo/jvmInfolog." + dateStamp + ".log");

		// Convert to a directory object
		File fileParent = file.getParentFile();
		if (!fileParent.exists()) {
			// Calling 'mkdirs' to create the required directory
			if (!fileParent.mkdirs()) {
				log.warn(sm.getString("saveJVMInfoServlet.mkdirFail"));
			}
		}

		// An existing file, such as one from an earlier call in the same second, is left as is and
		// returned.
		if (!file.exists()) {
			try {
				if (!file.createNewFile()) {
					log.warn(sm.getString("saveJVMInfoServlet.createNewFileFail"));
				}
			} catch (IOException e) {
				log.error(sm.getString("saveJVMInfoServlet.createNewFileFail", e.getMessage()));
			}
		}
		// Delete the files of the directory last modified more than 30 days ago
		long deleteIfLastModifiedBefore = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30;
		// The cutoff above uses 1000L so the arithmetic stays in long: 30 days is 2,592,000,000
		// ms, beyond the int maximum of 2,147,483,647. listFiles may return null, hence the
		// empty-array fallback. The file just created has a current modification time, so it is
		// kept.
		File[] logs = fileParent.listFiles();
		for (File old : logs != null ? logs : new File[0]) {
			if (old.isFile()) {
				if (old.lastModified() < deleteIfLastModifiedBefore) {
					if (!old.delete()) {
						log.warn(sm.getString("saveJVMInfoServlet.deleteFileFail"));
					}
				}
			}
		}
		// The file is returned even when creating it failed; failures are only logged.
		return file;
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
		doGet(req,resp);
	}
	
	@Override
	public void destroy() {
		super.destroy();
	}
	
}
