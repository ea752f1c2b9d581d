/*
 * Runs the embedded server's license check at startup and records details of it. verify works out
 * the license directory and loads the license through LicenseManagerUtils. It then checks the
 * signature for the licensee type and logs the edition and where the license file was found. It
 * can also write a one-line JSON audit file. Results are kept in static fields (finalPath, date,
 * license), and the audit log depends on setIsCreate having been called with server properties
 * before verify runs.
 */
package com.pelletia.cviccpr.util;

import com.pelletia.bixi.util.InforSuiteLicenseInfo;
import com.pelletia.bixi.util.ServerInfo;
import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.exception.LicenseExtendsException;
import com.pelletia.cviccpr.license.License;
import com.pelletia.cviccpr.license.LicenseFileQO;
import com.pelletia.cviccpr.license.LicenseManagerUtils;
import com.pelletia.cviccpr.license.SignatureManagerUtils;
import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.platform.ConfigAndRegisterService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.boot.autoconfigure.web.embedded.InforsuiteServerProperties;
import org.springframework.boot.system.ApplicationHome;

public class EmVerifyUtil {

	private static Log log = LogFactory.getLog(EmVerifyUtil.class);

	/**
	 * Directory holding license.infor as resolved by the last verify call; static and shared by
	 * every caller.
	 */
	public static String finalPath;

	/**
	 * Time of the last check that got past loading the license; stays null if verify returned
	 * early.
	 */
	public static Date date;
	
	/**
	 * Set only through setIsCreate; while it is null the audit log step is skipped.
	 */
	private static InforsuiteServerProperties inforsuiteServerProperties;
	
	private static License license;
	
	public static void setIsCreate(InforsuiteServerProperties properties) {
		inforsuiteServerProperties = properties;
	}
	
	public static boolean verify(String path) throws LicenseCommonException {
		// 获取布尔值标示授权校验是否通过
		boolean isVrify = false;
		// 判断读取的路径是否是license路径(file+/+../inforsuiteEmbeddedAs/license/license.infor)
		if (path != null && path.endsWith("license.infor")) {
			// 是,获取file+/+../inforsuiteEmbeddedAs/license
			path = path.substring(0, path.lastIndexOf("license.infor") - 1);
		}
		if (path != null || !"".equals(path)) {
			finalPath = path;
		}
		// 判断包环境
		File jarF = null;
		try {
			// 若ApplicationHome类不存在,下面的语句会抛出异常
			Class.forName("org.springframework.boot.system.ApplicationHome");
			// 如果使用jar包启动,就可以读取jar包路径
			ApplicationHome p = new ApplicationHome(EmVerifyUtil.class);
			jarF = p.getSource();
		} catch (Exception e) {
			// 如果使用war包启动,jarF为空
		}
		// By this point a path such as "/opt/app/license/license.infor" has become
		// "/opt/app/license", because the -1 also drops the separator. A null or empty path falls
		// back to the relative directory below.
		if (path == null || "".equals(path)) {
			path = "inforSuiteEmbeddedAs";
			finalPath = path;
		}

		// 定义授权的类路由
		LicenseFileQO iasLicenseQo = new LicenseFileQO("Server", "V10");

		// 创建嵌入式版lic对象
		LicenseManagerUtils embeddediasLicenseManager = null;
		try {
			// The manager is built for the "Server"/"V10" license type from finalPath, and verify
			// reads all later license data through it.
			embeddediasLicenseManager = LicenseManagerUtils.getLicenseInstance(iasLicenseQo, finalPath);
			new InforSuiteLicenseInfo(embeddediasLicenseManager);
			if(embeddediasLicenseManager == null){
				throw new RuntimeException("The license does not exist!");
			} else if(!embeddediasLicenseManager.getLicense().isLicenExist()) {
				// A license that reports it does not exist ends the check with false before any
				// signature work.
				return false;
			}
		} catch (LicenseCommonException e1) {
			// A load failure is only printed; the manager then stays null, the next block is
			// skipped and false is returned.
			e1.printStackTrace();
		}
		try {
			if (embeddediasLicenseManager != null) {
				// Only the Embedded, Standard and Enterprise licensees have their signature
				// checked; any other licensee leaves the result false but still goes through the
				// logging below.
				if ("Embedded".equals(embeddediasLicenseManager.getLicense().getLicensee())) {
					// 校验license是否合法
					if (SignatureManagerUtils.verifyLicense(iasLicenseQo, "Embedded", finalPath)) {
						isVrify = true;
					}
				} else if ("Standard".equals(embeddediasLicenseManager.getLicense().getLicensee())) {
					// 校验license是否合法
					if (SignatureManagerUtils.verifyLicense(iasLicenseQo, "Standard", finalPath)) {
						isVrify = true;
					}
				} else if ("Enterprise".equals(embeddediasLicenseManager.getLicense().getLicensee())) {
					// 校验license是否合法
					if (SignatureManagerUtils.verifyLicense(iasLicenseQo, "Enterprise", finalPath)) {
						isVrify = true;
					}
				}

				// 获取根目录下的license.infor
				URL embedLicense = EmVerifyUtil.class.getClassLoader().getResource("license.infor");
				// 获取finalPath下license.infor
				File file = null;
				if (finalPath != null || !"".equals(finalPath)) {
					file = new File(finalPath + File.separator + "license.infor");
				}
				// 获取finalPath下license.infor的完整路径
				String path1 = finalPath + (finalPath.endsWith(File.separator)?"":File.separator) + "license.infor";
				path1 = path1.replace("\\", "/");
				String licPath = "";
				// 是否是正式版
				String formal = embeddediasLicenseManager.getFeature("formal");
				// A license without formal=true is logged as an evaluation copy. A formal one with
				// daysLeft of -1 is logged as a full edition. A formal one with any other count is
				// logged with its remaining days.
				if (!("true").equals(formal)) {
					// 是否是试用版
					log.info("This is an unregistered version ,you have " + embeddediasLicenseManager.daysLeft()
							+ " days left for evaluation");
					// The file under finalPath takes precedence. Otherwise a license.infor on the
					// classpath is located and its URL returned by logPath. If neither exists, the
					// expected path is still logged.
					if (file.exists()) {
						// 开发环境
						log.info("License's Path is: " + path1);
					} else if (embedLicense != null) {
						// 打包环境,获取licence路径
						licPath = logPath();
					} else {
						log.info("License's Path is: " + path1);
					}

				} else if (-1 == embeddediasLicenseManager.daysLeft()) {
					// 是否是正式
					log.info("This is " + embeddediasLicenseManager.getFeature("licensee") + " version , please enjoy!");
					if (file.exists()) {
						// 开发环境
						log.info("License's Path is: " + path1);
					} else if (embedLicense != null) {
						// 打包环境,获取licence路径
						licPath = logPath();
					} else {
						log.info("License's Path is: " + path1);
					}
				} else {
					// 是否是试用
					log.info("This is " + embeddediasLicenseManager.getFeature("licensee") + " version , you have "
							+ embeddediasLicenseManager.daysLeft() + " days left for evaluation");
					if (file.exists()) {
						log.info("License's Path is: " + path1);
					} else if (embedLicense != null) {
						// 打包环境,获取licence路径
						licPath = logPath();
					} else {
						log.info("License's Path is: " + path1);
					}
				}
				// 获取日期
				date = new Date();
				
				license = embeddediasLicenseManager.getLicense();
				log.info("User Information: " + license.getUserInfor());
				
				log.info("Project Name: " + license.getProname());
				
				
				// start audit log
				if ((inforsuiteServerProperties != null) && (inforsuiteServerProperties.isCreateAuditLog())) {
					Map<String,String> startInfo = new LinkedHashMap<>();
					startInfo.put("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					startInfo.put("appName", "".equals(inforsuiteServerProperties.getApplicationName()) ? "Default-Application" : inforsuiteServerProperties.getApplicationName());
					startInfo.put("serviceName", getServiceName());
					startInfo.put("serverVersion", ServerInfo.getServerInfo());
					startInfo.put("userInfor", license.getUserInfor());
					startInfo.put("serial", license.getSerial());
					startInfo.put("proName", license.getProname());
					startInfo.put("licenseTypes", license.isFormal() ? "formal" : "informal");
					// A "file:/" prefix is removed as six characters; any other URL loses ten
					// characters, which is the length of a "jar:file:/" prefix.
					if(licPath != "") {
						if (licPath.startsWith("file:/")) {
							licPath = licPath.substring(6);
						} else {
							licPath = licPath.substring(10);
						}
					}
					startInfo.put("licensePath", licPath==""?path1:licPath.replace("\\", "/"));
					startInfo.put("expirationDate", license.getExpiration());
					
					// Without a configured audit path, the directory containing the running jar or
					// class source is used, and the file is always named audit.log.
					String logPath = (inforsuiteServerProperties.getAuditLogPath() == null) ? getAudiLogPath() : inforsuiteServerProperties.getAuditLogPath();
					logPath = logPath + (logPath.endsWith(File.separator)?"":File.separator) + "audit.log" ;
					File logFile = new File(logPath);
					// Any earlier audit file is deleted and recreated, so it holds only the latest
					// startup record.
					if(logFile.exists()) {
						logFile.delete();
					}
					Path dir = Paths.get(logPath).getParent();
					if(!Files.exists(dir)){
						try {
							Files.createDirectories(dir);
						} catch (IOException e1) {
							log.error("can not create directory and File: " + logPath);
						}
					}
					logFile.createNewFile();
					StringJoiner joiner = new StringJoiner(",","{","}");
					// Produces {"startTime":"...","appName":"...",...}, one quoted pair per map
					// entry.
					startInfo.forEach((key,value)-> joiner.add("\""+key+"\"" + ":" + "\""+ value + "\""));
					try (BufferedWriter bw =
							 new BufferedWriter(
									 new OutputStreamWriter(
											 new FileOutputStream(logFile),"UTF-8"))) {
											 bw.write(joiner.toString());
					}
				}
			}
		} catch (LicenseCommonException e) {
			// A license error here still returns the result reached so far. Other exceptions are
			// printed and also fall through to the same return, so a signature already accepted
			// stays true even if the audit write fails.
			e.printStackTrace();
			log.info("license error !");
			return isVrify;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (LicenseExtendsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 返回授权校验标示结果
		return isVrify;
	}
	
	private static String getAudiLogPath() {
		ApplicationHome home = new ApplicationHome(EmVerifyUtil.class);
		// getSource resolves the jar file (or class directory) that loaded this class, and its
		// parent directory is returned.
		File jar = home.getSource();
		return jar.getParentFile().toString();
	}
	
	private static String getServiceName() {
		// The Spring environment's application name wins; otherwise the server property is used,
		// with an empty value replaced by "Default-Service".
		String servName = ConfigAndRegisterService.environment.getProperty("spring.application.name");
		if(servName==null) {
			return "".equals(inforsuiteServerProperties.getServiceName()) ? "Default-Service" : inforsuiteServerProperties.getServiceName();
		}
		return servName;
	}

	private static String logPath() {
		try {
			// Returns the full URL-decoded resource URL including its scheme prefix, while only
			// the log line has the prefix stripped. If decoding fails, the undecoded URL string is
			// used instead.
			String licPath = URLDecoder
					.decode(EmVerifyUtil.class.getClassLoader().getResource("license.infor").toString(), "UTF-8");
			if (licPath.startsWith("file:/")) {
				log.info("License's Path is: " + licPath.substring(6));
			} else {
				log.info("License's Path is: " + licPath.substring(10));
			}
			return licPath;
		} catch (Exception e) {
			String licPath = EmVerifyUtil.class.getClassLoader().getResource("license.infor").toString();
			if (licPath.startsWith("file:/")) {
				log.info("License's Path is: " + licPath.substring(6));
			} else {
				log.info("License's Path is: " + licPath.substring(10));
			}
			return licPath;
		}

	}
}
