package com.pelletia.bixi.servlets;

import com.pelletia.bixi.util.ServerInfo;
import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.Diagnostics;
import com.pelletia.inforsuite.util.res.StringManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Java虚拟机基本信息保存servlet。 保存JVM信息和线程堆栈信息。
 */

public class SaveJVMInfoServlet extends HttpServlet {

	private static final StringManager sm = StringManager.getManager("com.pelletia.bixi.servlets");

	private static final Log log = LogFactory.getLog(SaveJVMInfoServlet.class);

	protected SimpleDateFormat fileDateFormatter = null;
	private volatile String dateStamp = "";

	/**
	 * Initializes the servlet.
	 */
	@Override
	public void init() throws ServletException {
		super.init();
	}

	/**
	 * Dispatches the request to the matching handler method.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		super.service(req, resp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {

		String vmInfo = "vminfo: " + Diagnostics.getVMInfo();

		// The thread dump is generated before the PrintWriter below opens the file. Opening it
		// truncates the file, so the file ends up holding only the VM info line and the returned
		// dump text.
		File file = createNewFile();

		StringBuffer threadDumpInfo = Diagnostics.generateThreadDump(file);

		boolean written = false;
		try (PrintWriter writer = new PrintWriter(file)) {
			writer.write(vmInfo);
			writer.write(System.lineSeparator());
			writer.write(String.valueOf(threadDumpInfo));
			// PrintWriter keeps its write errors, such as a full disk, until asked.
			if (writer.checkError()) {
				throw new IOException(file.getPath());
			}
			written = true;
		} catch (Exception e) {
			// A write failure is logged, and the response below reports it instead of success and
			// the path.
			log.warn(sm.getString("saveJVMInfoServlet.IOWriterFail") + e);
		}

		String inforsuiteInfo = "inforsuite.info: \n";
		inforsuiteInfo += "\tinforsuite.serverInfo: " + ServerInfo.getServerInfo() + "\n";
		inforsuiteInfo += "\tinforsuite.serverNumber: " + ServerInfo.getServerNumber() + "\n";
		String success = "\n" + "VMInfo print success!!!" + "\n" + "ThreadDumpInfo print success!!!"
				+ "\n";

		String path = "Log file's path: ";

		// The file is created relative to the working directory, and shown with its absolute path.
		path += file.getAbsolutePath();

		if (!written) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			success = "\n" + sm.getString("saveJVMInfoServlet.IOWriterFail") + file.getPath() + "\n";
			path = "";
		}

		// Write server info to the response.
		try {
			PrintWriter out = resp.getWriter();
			out.println(inforsuiteInfo);
			out.println("\tOS Name:        " + System.getProperty("os.name"));
			out.println("\tOS Version:     " + System.getProperty("os.version"));
			out.println("\tArchitecture:   " + System.getProperty("os.arch"));
			out.println("\tJVM Version:    " + System.getProperty("java.runtime.version"));
			out.println("\tJVM Vendor:     " + System.getProperty("java.vm.vendor"));
			out.println(success);
			out.println(path);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @return：根据当前时间戳创建日志文件。日志文件路径"inforsuite-JVMInfo/jvmInfolog.*.log"。
	 */
	protected synchronized File createNewFile() {
		// The stamp has one-second resolution. Requests within the same second share one file
		// name, and the later writer overwrites it. Synchronized, as the formatter and stamp are
		// fields.
		fileDateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		dateStamp = fileDateFormatter.format(new Date(System.currentTimeMillis()));

		// This is a relative path, resolved against the process working directory.
		File file = new File("inforsuite-JVMInfo/jvmInfolog." + dateStamp + ".log");
		File fileParent = file.getParentFile();

		// A mkdirs failure is only logged. createNewFile then throws, which is caught and logged
		// below.
		if (!fileParent.exists() && !fileParent.mkdirs()) {
			log.warn(sm.getString("saveJVMInfoServlet.mkdirFail"));
		}
		// An existing file with the same stamp is reused rather than recreated.
		if (!file.exists()) {

			try {
				if (!file.createNewFile()) {
					log.warn(sm.getString("saveJVMInfoServlet.createNewFileFail"));
				}
			} catch (IOException e) {
				log.error(sm.getString("saveJVMInfoServlet.createNewFileFail", e.getMessage()));
			}
		}

		// 清理日志，默认为30天
		long deleteIfLastModifiedBefore = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30;
		// Every file in the directory is checked against the cutoff. The cutoff is 30 days =
		// 2,592,000,000 ms, which exceeds int range, so the 1000L keeps the product in long.
		File[] logs = fileParent.listFiles();
		for (File old : logs != null ? logs : new File[0]) {
			if (old.isFile() && old.lastModified() < deleteIfLastModifiedBefore && !old.delete()) {
				log.warn(sm.getString("saveJVMInfoServlet.deleteFileFail"));
			}
		}

		return file;
	}

	/**
	 * Methode去处理Http post请求
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(req, resp);
	}

	/**
	 * 关闭Servlet。
	 */
	@Override
	public void destroy() {
		super.destroy();
	}

}
