/*
 * Serves one day's stuck-thread log as a JSON array, after checking that the "token" header
 * decrypts with the access key to this instance's name. The last URI segment is the date, which
 * selects stucklog.<date>.log in the fixed inforsuite-stuckthread directory; no instance parameter
 * is read. The file's lines are joined into one string, and detailOfStuckThread cuts it into
 * per-thread records. formatDate reorders each record's since value. POST requests run through
 * doGet.
 */
package com.pelletia.bixi.servlets;

import com.pelletia.inforsuite.util.platform.AESUtil;
import com.pelletia.inforsuite.util.platform.ConfigAndRegisterService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadInforsuiteStuckThreadServlet extends HttpServlet {
	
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
		// The returned string "decryptError" is handled as a failed decryption and answered with a
		// plain-text error.
		if(validateString.equals("decryptError")) {
			try {
				resp.getWriter().println("token is error!");
			} catch (IOException e) {
				e.printStackTrace();	
			}
			return;
		}
		// A token for another instance is rejected with the same text.
		if(!validateString.equals(ConfigAndRegisterService.getInstanceName())) {
			try {
				resp.getWriter().println("token is error!");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		StringBuffer stuckThreadThreadDump = new StringBuffer();
		
		// A URI ending in "/abc" selects stucklog.abc.log.
		String date = req.getRequestURI().substring(req.getRequestURI().lastIndexOf("/") + 1);
		
		// Null means the name would escape the directory; that case and a missing file get one
		// shared reply.
		File stuckThreadLogFile = resolveLogFile("inforsuite-stuckthread", "stucklog." + date + ".log");
		if (stuckThreadLogFile == null || !stuckThreadLogFile.exists()) {
			try {
				resp.getWriter().println("There is no log file of " + date);
			} catch (Exception e) {
				return;
			}
			return;
		}
		
		// Lines are concatenated without separators, and after a read error the partial text is
		// still parsed.
		try (BufferedReader reader = new BufferedReader(new FileReader(stuckThreadLogFile));) {
			String line;
			while ((line = reader.readLine()) != null) {
				stuckThreadThreadDump.append(line);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			resp.getWriter().println(detailOfStuckThread(stuckThreadThreadDump.toString()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
		doGet(req,resp);
	}
	
	@Override
	public void destroy() {
		super.destroy();
	}
	
	/**
	 * Returns a file only if it sits directly in dirName, and dirName sits directly in the
	 * absolute working directory. Names that normalize elsewhere, and an InvalidPathException,
	 * give null.
	 */
	private static File resolveLogFile(String dirName, String fileName) {
		try {
			Path base = Paths.get("").toAbsolutePath().normalize();
			Path dir = base.resolve(dirName).normalize();
			Path file = dir.resolve(fileName).normalize();
			if (!base.equals(dir.getParent()) || !dir.equals(file.getParent())) {
				return null;
			}
			return file.toFile();
		} catch (InvalidPathException e) {
			return null;
		}
	}
	
	/**
	 * Splits the text on "Thread [" and reads each field between fixed markers. Start offsets
	 * equal the marker lengths: 12 for "active for [", 8 for "(since [", 13 for "request for [",
	 * 10 for "Valve is [" and 14 for "There is/are [".
	 */
	private String detailOfStuckThread(String threadDump) {
		StringBuffer json = new StringBuffer();
		json.append("[");
		
		String[] details = threadDump.split("Thread \\[");
		// Empty chunks, such as text before a leading "Thread [", are discarded.
		List<String> threads = Arrays.stream(details)
									.filter(s -> !s.isEmpty())
									.collect(Collectors.toList());
									
		for (String detail : threads) {
			// A chunk beginning "exec-3] (id=[57])" yields threadName "exec-3" and threadId "57".
			String threadName = detail.substring(0, 
						detail.indexOf("] ("));
			String threadId = detail.substring(detail.indexOf("id=[") + 4, 
					detail.indexOf("])"));
			String activeTime = detail.substring(detail.indexOf("active for [") + 12,
					detail.indexOf("] milliseconds"));
			String sinceDate = detail.substring(detail.indexOf("(since [") + 8, 
					detail.indexOf("]) to serve"));
			// The since text is rearranged by formatDate before output.
			sinceDate = formatDate(sinceDate);
			String reqUrl = detail.substring(detail.indexOf("request for [") + 13, 
					detail.indexOf("] and may be stuck"));
			String confTime = detail.substring(detail.indexOf("Valve is [") + 10, 
					detail.indexOf("] seconds)."));
			String totalThreads = detail.substring(detail.indexOf("There is/are [") + 14, 
					detail.indexOf("] thread(s) in total"));
			// The text from java.lang.Throwable on is split at each tab-plus-"at " into frames;
			// the first element is the Throwable line.
			String stackDetail = detail.substring(detail.indexOf("java.lang.Throwable"));
			List<String> stackList = Arrays.stream(stackDetail.split("\tat "))
										  .collect(Collectors.toList());
			
			json.append("\n\t{");
			json.append("\n\t\t\"threadName\": \"" + threadName + "\",");
			json.append("\n\t\t\"threadId\": \"" + threadId + "\",");
			json.append("\n\t\t\"activeTime\": \"" + activeTime + "\",");
			json.append("\n\t\t\"since\": \"" + sinceDate + "\",");
			json.append("\n\t\t\"requestURI\": \"" + reqUrl + "\",");
			json.append("\n\t\t\"configuredTime\": \"" + confTime + "\",");
			json.append("\n\t\t\"totalThreads\": \"" + totalThreads + "\",");
			json.append("\n\t\t\"threadStackDetail\": [");
			for(String stack: stackList) {
				json.append("\n\t\t\t\"" + stack + "\",");
			}
			// Strips the comma after the final frame; there is always at least one frame element,
			// so a comma is present.
			json.deleteCharAt(json.length() - 1);
			json.append("\n\t\t]");
			json.append("\n\t},");
		}
		// Drops the comma after the last object, when there is one.
		if (!threads.isEmpty()) {
			json.deleteCharAt(json.length() - 1);
		}
		json.append("\n]");
		return json.toString();
	}
	
	/**
	 * Needs at least three space-separated parts, the first having at least three slash-separated
	 * pieces, or an array index fails. The last slash piece moves to the front and the first two
	 * shift right, so "p/q/r h m" becomes "r/p/q h m". Space-separated parts after the third are
	 * dropped.
	 */
	private String formatDate(String date) {
		String[] dates = date.split(" ");
		String day = dates[0];
		String[] ds = day.split("/");
		String tmp = ds[ds.length - 1];
		ds[2] = ds[1];
		ds[1] = ds[0];
		ds[0] = tmp;
		return ds[0] + "/" + ds[1] + "/" + ds[2] + " " + dates[1] + " " + dates[2];
	}
}
