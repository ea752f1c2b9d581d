/*
 * Registers this server instance with a central management server over HTTPS, then checks its
 * status with that server on a schedule. register fills a RegisterInfo through setConfig with
 * names, local IP, instance name, an encrypted instance token, OS details and license data, posts
 * it, and stores the returned number in frequency. startHeartBeat reads frequency as the hours
 * between checks, so it must run after a successful register. The static token, frequency and
 * instanceName are shared by these calls; getServerStatus replaces token when the server rejects
 * it.
 */
package com.pelletia.inforsuite.platformnew;

import com.pelletia.bixi.util.ServerInfo;
import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.license.License;
import com.pelletia.cviccpr.license.LicenseFileQO;
import com.pelletia.cviccpr.license.LicenseManagerUtils;
import com.pelletia.cviccpr.util.EmVerifyUtil;
import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.compat.JrePlatform;
import com.pelletia.inforsuite.util.platform.AESUtil;
import com.pelletia.inforsuite.util.platform.ConfigAndRegisterService;
import com.pelletia.inforsuite.util.platform.MonitorData;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class NewRegisterService {
	private final static Log log = LogFactory.getLog(Log.class);
    /**
     * Set by setConfig and also handed to ConfigAndRegisterService, from which getServerStatus
     * reads it back for the query string.
     */
    private static String instanceName = null;
	private static final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
	/**
	 * Hours between status checks, taken from the register response body; stays 0 until a register
	 * call succeeds.
	 */
	private static int frequency=0;
	/**
	 * Read once at class load; later replaced by getServerStatus whenever the server reports a
	 * token failure or the check throws.
	 */
	private static String token = ConfigAndRegisterService.getVerifiedToken();
	/**
	 * Built once during class initialization from the inforsuite.central-server property, so that
	 * environment must already be available when this class loads.
	 */
	private static final String SERVER_STATUS_URL = "https://"+ConfigAndRegisterService.environment.getProperty("inforsuite.central-server")+"/management/metrics/statistics/getServerStatus";
    //register the service to platform 
	public static Boolean register(RestTemplate restTemplate,String scheme) {

        // construct the info to send
        RegisterInfo registerInfo = new RegisterInfo();
        // default the scheme to http
        if(scheme == null || scheme.isEmpty()){
            scheme = "http";
        }
        registerInfo.setScheme(scheme);
        setConfig(registerInfo);
        // set the header
        HttpHeaders headers = new HttpHeaders();
        // Registration asks for a freshly verified token rather than using the cached static
        // token.
        headers.set("x-api-token",ConfigAndRegisterService.getVerifiedToken());
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<RegisterInfo> request = new HttpEntity<>(registerInfo, headers);

        String server = ConfigAndRegisterService.environment.getProperty("inforsuite.central-server");
                    
        String url = "https://" + server + "/management/metrics/statistics/register";
        try {
            // send the info
            log.debug("begin to get /register method from platform server .");
            ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);
            // The body must parse as an integer; a non-numeric or null body throws, is caught
            // below, and the method returns false. A body of "2" gives status checks every 7200
            // seconds.
            frequency = Integer.parseInt(response.getBody());
            if (frequency != 0) {
                log.info("Successful registration with the server");
                return  true;
            } else {
                log.debug("response body not UP .");
            } 
        } catch (Exception e) {
            log.debug("Exception from /register method ." + e.getMessage());
        }
		return false;
   }
 //construct the registerInfo
	public static void setConfig(RegisterInfo registerInfo) {
		//add app name and service name
		registerInfo.setAppName(ConfigAndRegisterService.getAppName());
		registerInfo.setServiceName(ConfigAndRegisterService.getServiceName());
		
		String clientIP = "";
		// Windows takes the address the local host name resolves to; other platforms scan the
		// network interfaces.
		if (JrePlatform.IS_WINDOWS) {
			clientIP = getWindowsLocalIP();
		} else {
			clientIP = getLinuxLocalIp();
		}
		if (ConfigAndRegisterService.isRunningInKubernetes()) {
			try {
				instanceName = java.net.InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				log.debug("Error  is :" + e.getMessage());
				log.debug(e.getStackTrace());
			}
		} else {
			instanceName = clientIP + "_" + ConfigAndRegisterService.getPort();
		}
		
		// The instance name is encrypted with the access key and sent as this instance's token.
		String instanceToken = AESUtil.encrypt(instanceName, ConfigAndRegisterService.accessKey);
		registerInfo.setInstanceName(instanceName);
		ConfigAndRegisterService.setInstanceName(instanceName);
		registerInfo.setClientIp(clientIP);
        registerInfo.setPort(ConfigAndRegisterService.getPort());
        registerInfo.setContextPath(ConfigAndRegisterService.getContextPath());
        registerInfo.setToken(instanceToken);
        registerInfo.setCpuCores(Runtime.getRuntime().availableProcessors());
        registerInfo.setOsName(operatingSystemMXBean.getName());
        registerInfo.setOsArch(operatingSystemMXBean.getArch());
        // Only the text "true", in any letter case, adds the version; a missing property parses as
        // false.
        if(Boolean.parseBoolean(ConfigAndRegisterService.environment.getProperty("inforsuite.show-version"))){
        	registerInfo.setServerVersion(ServerInfo.getServerInfo());
        }
		
		String path = EmVerifyUtil.finalPath;
		File file = new File(path + File.separator + "license.infor");
		String filePath = file.getAbsolutePath();
		// Backslashes become forward slashes, so "C:\app\license.infor" is sent as
		// "C:/app/license.infor".
		String licenseInfoPath = filePath.replaceAll("\\\\", "/");
		// A license.infor file in the verification directory is preferred; otherwise the classpath
		// resource URL string is used with its first 10 characters dropped.
		String licensePath = file
				.exists() ? licenseInfoPath
						: EmVerifyUtil.class.getClassLoader().getResource("license.infor").toString()
								.substring(10);
		registerInfo.setLicensePath(licensePath);
		
		// Reads the "Server" / "V10" license from the same directory that was checked for
		// license.infor.
		LicenseFileQO iasLicenseQo = new LicenseFileQO("Server", "V10");
		LicenseManagerUtils embeddediasLicenseManager = null;
		try {
			embeddediasLicenseManager = LicenseManagerUtils.getLicenseInstance(iasLicenseQo,path);
		} catch (LicenseCommonException e) {
			e.printStackTrace();
		}
		License license = embeddediasLicenseManager.getLicense();
		String licenseExpiration = license.getExpiration();
		registerInfo.setExpirationDate(licenseExpiration);
		registerInfo.setProName(license.getProname());
		registerInfo.setUserInfor(license.getUserInfor());
		registerInfo.setSerial(license.getSerial());
		// The boolean formal flag is sent as the string "formal" or "informal".
		registerInfo.setLicenseTypes(license.isFormal()?"formal":"informal");
	}
	
	// get the local ip-address, skipping docker and loopback interfaces
	private static String getLinuxLocalIp() {
		String ip = "";
		try {
			// Each matching address overwrites ip, so the last match on the last eligible
			// interface wins; "" is returned when nothing matches or the interface list cannot be
			// read.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				String name = intf.getName();
				if (!name.contains("docker") && !name.equals("lo")) {
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							String ipaddress = inetAddress.getHostAddress().toString();
							// Any address containing "::", "0:0:" or "fe80" is skipped, which in
							// practice leaves IPv4 addresses.
							if (!ipaddress.contains("::") && !ipaddress.contains("0:0:")
									&& !ipaddress.contains("fe80")) {
								ip = ipaddress;
							}
						}
					}
				}
			}
		} catch (SocketException ex) {
			log.error("Error when get IP!!!");
		}
		return ip;
	}

	private static String getWindowsLocalIP() {
		String ipAddress = "";
		try {
			ipAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			log.error("Error when get IP!!!");
		}
		return ipAddress;
	}
	
	public static void startHeartBeat(RestTemplate restTemplate) {

		// create an instance of ScheduledExecutorService with a single thread
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The same headers object is reused by every run; getServerStatus rewrites its token on
		// each call.
		headers.set("x-api-token", token);

		// define the task to be executed periodically
		scheduler.scheduleWithFixedDelay(() -> {
			getServerStatus(restTemplate,headers,true);
		}, 0, frequency * 60*60, TimeUnit.SECONDS);
	}
	
	// retry: whether a refused or failed check is made once more with the new token it fetches;
	// without it the new token waits for the next scheduled check
	private static Boolean getServerStatus(RestTemplate restTemplate,HttpHeaders headers,boolean retry) {
		// The static token may have been replaced by an earlier run, so the header is refreshed
		// before every request.
		headers.set("x-api-token", token);

		HttpEntity<MonitorData> entity = new HttpEntity<>(headers);
		ResponseEntity serverStatus = null;
		String statusContent = null;
		try {
		    serverStatus = restTemplate.exchange(SERVER_STATUS_URL+ "?instanceName=" + ConfigAndRegisterService.getInstanceName(), HttpMethod.GET, entity, String.class);
		    statusContent = serverStatus.getBody().toString();
		    // Only the exact body "true" counts as up; any other body without the token-failure
		    // text returns false and leaves the token unchanged.
		    if(statusContent.equals("true")){
        		return true;
			} else if(statusContent.contains("token verify fail")) {
				// A new token is fetched and, when retry is set, the check is repeated once with
				// retry off, so each run makes at most two requests. The scheduled task ignores
				// the returned value.
				token = ConfigAndRegisterService.getToken(restTemplate);
				if(token == null || !retry)
					return false;
				getServerStatus(restTemplate,headers,false);
			}
		} catch (Exception e) {
			log.debug("Exception for /getServerStatus method from platform server.");
			// Every exception, including a failed request or a null body, is handled like a token
			// failure: fetch a new token and retry once.
			token = ConfigAndRegisterService.getToken(restTemplate);
			if(token == null || !retry)
				return false;
			getServerStatus(restTemplate,headers,false);
		}
		return false;
	}
}
