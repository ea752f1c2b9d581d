/*
 * Serves one day's slow-request log as a JSON array, after a token check. doGet decrypts the
 * "token" header with the shared access key and requires the result to equal the instance name. It
 * then takes the date from the last URI segment and the instance from a query parameter.
 * resolveLogFile maps these to a file one directory below the working directory. The file's lines
 * are joined into one string, and detailOfSlowRequest cuts that string into per-thread records.
 * POST requests take the same path through doGet.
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

public class DownloadInforsuiteSlowRequestServlet extends HttpServlet {
	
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
		// The code treats the string "decryptError" as a failed decryption and ends the request
		// with a plain-text error.
		if(validateString.equals("decryptError")) {
			try {
				resp.getWriter().println("token is error!");
			} catch (IOException e) {
				e.printStackTrace();	
			}
			return;
		}
		// A token that decrypts but names a different instance gets the same message.
		if(!validateString.equals(ConfigAndRegisterService.getInstanceName())) {
			try {
				resp.getWriter().println("token is error!");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		StringBuffer slowRequestThreadDump = new StringBuffer();
		
		// Everything after the last slash is the date, so a URI ending in "/abc" selects
		// slowRequestlog.abc.log.
		String date = req.getRequestURI().substring(req.getRequestURI().lastIndexOf("/") + 1);
		String instanceName = req.getParameter("instanceName");
		
		if (instanceName == null || "".equals(instanceName)) {
			try {
				resp.getWriter().println("Incorrect parameter was not carried: instanceName");
			} catch (Exception e) {
				return;
			}
			return;
		}
		
		// A null result, meaning a name would leave its expected directory, gets the same reply as
		// a file that does not exist.
		File slowRequestLogFile = resolveLogFile("inforsuite-slowRequest-" + instanceName, "slowRequestlog." + date + ".log");
		if (slowRequestLogFile == null || !slowRequestLogFile.exists()) {
			try {
				resp.getWriter().println("There is no log file of " + date);
			} catch (Exception e) {
				return;
			}
			return;
		}
		
		// Lines are appended with no separator, so parsing depends on text markers rather than
		// line breaks. If reading fails partway, whatever was already read is still parsed.
		try (BufferedReader reader = new BufferedReader(new FileReader(slowRequestLogFile));) {
			String line;
			while ((line = reader.readLine()) != null) {
				slowRequestThreadDump.append(line);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			resp.getWriter().println(detailOfSlowRequest(slowRequestThreadDump.toString()));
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
	 * Accepts a name only when dir is a direct child of the absolute working directory and file is
	 * a direct child of dir. For example, dirName "inforsuite-slowRequest-../x" gives a dir whose
	 * parent is base/inforsuite-slowRequest-.. rather than base, so it returns null. An
	 * InvalidPathException also yields null.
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
	 * Builds the JSON by hand. Splitting on "Thread [" gives one chunk per record, and each field
	 * is the text between a fixed marker and its closing bracket. Each start offset is the
	 * marker's length: 7 for "since [", 8 for "lasted [" and for "URL is [".
	 */
	private String detailOfSlowRequest(String threadDump) {
		StringBuffer json = new StringBuffer();
		json.append("[");

		String[] details = threadDump.split("Thread \\[");
		// Drops empty chunks, such as the one before a leading "Thread [", so they are never
		// parsed as records.
		List<String> threads = Arrays.stream(details)
									.filter(s -> !s.isEmpty())
									.collect(Collectors.toList());
									
		for (String detail : threads) {
			String sinceDate = detail.substring(detail.indexOf("since [") + 7, 
					detail.indexOf("],URL"));
			// The name runs from the chunk start to the first "] (". A chunk beginning "exec-3]
			// (id=[57])" gives threadName "exec-3" and threadId "57".
			String threadName = detail.substring(0, 
						detail.indexOf("] ("));
			String threadId = detail.substring(detail.indexOf("id=[") + 4, 
					detail.indexOf("])"));
			String activeTime = detail.substring(detail.indexOf("lasted [") + 8,
					detail.indexOf("]ms"));
			String reqUrl = detail.substring(detail.indexOf("URL is [") + 8, 
					detail.indexOf("]java.lang.Throwable"));
			// The lines were joined, so splitting on a tab followed by "at " separates the frames.
			// The first element holds the Throwable line itself.
			String stackDetail = detail.substring(detail.indexOf("java.lang.Throwable"));
			List<String> stackList = Arrays.stream(stackDetail.split("\tat "))
										  .collect(Collectors.toList());
			
			json.append("\n\t{");
			json.append("\n\t\t\"threadName\": \"" + threadName + "\",");
			json.append("\n\t\t\"threadId\": \"" + threadId + "\",");
			json.append("\n\t\t\"activeTime\": \"" + activeTime + "\",");
			json.append("\n\t\t\"since\": \"" + sinceDate + "\",");
			json.append("\n\t\t\"requestURI\": \"" + reqUrl + "\",");
			json.append("\n\t\t\"threadStackDetail\": [");
			for(String stack: stackList) {
				json.append("\n\t\t\t\"" + stack + "\",");
			}
			// Removes the comma after the last frame. The split always yields at least the
			// Throwable element, so a comma is always there.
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
	
	
}
