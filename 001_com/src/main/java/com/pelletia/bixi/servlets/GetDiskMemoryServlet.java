/*
 * Reports disk capacity, summed over every file-system root, as a small JSON object, after
 * checking that the "token" header decrypts to this instance's name. doGet adds up the total and
 * usable bytes of each root and derives used space and a percentage. It writes whole gibibytes and
 * a rate with up to two decimals; POST follows the same path.
 */
package com.pelletia.bixi.servlets;

import com.pelletia.inforsuite.util.platform.AESUtil;
import com.pelletia.inforsuite.util.platform.ConfigAndRegisterService;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetDiskMemoryServlet extends HttpServlet {
	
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
		try {
			DecimalFormat df = new DecimalFormat("#.##");
			File[] disks = File.listRoots();
			long totalSpace = 0;
			long usableSpace = 0;
			// Every root returned by listRoots is added up, so the figures cover all roots
			// together.
			for (File file : disks)
			{
				totalSpace += file.getTotalSpace();
				usableSpace += file.getUsableSpace();
			}
			
			long usedSpace = totalSpace - usableSpace;
			// When no root reports any space, an empty line is written instead, which avoids 0/0
			// producing NaN in the rate.
			if(totalSpace == 0) {
				resp.getWriter().println("");
				return;
			}
			// Multiplying by 1.0 forces floating division; long division would give 0 for any
			// partial use. For example, 250 used of 1000 total gives 25.0.
			float useRate = (float) (((usedSpace * 1.0) / totalSpace) * 100);
			
			// Three divisions by 1024 truncate to whole GiB, so 536,870,912,000 bytes gives 500
			// and anything under 1 GiB gives 0. "#.##" drops trailing zeros, so 25.0 prints as
			// "25" and 33.333 as "33.33".
			String returnValue = "{\"DiskTotalSpace\":" + "\"" + totalSpace / 1024 / 1024 / 1024 + "\","
			+ "\"DiskUsedSpace\":" + "\"" + usedSpace / 1024 / 1024 / 1024 + "\"," 
			+ "\"DiskUseRate\":" + "\"" + df.format(useRate) + "\"}";
			resp.getWriter().println(returnValue);

		} catch (Exception e) {
			// Any failure is only printed, and the response body stays empty.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req,resp);
	}
	
	@Override
	public void destroy() {
		super.destroy();
	}

}
