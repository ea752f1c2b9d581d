/*
 * Reports license details as plain text, but only to requests from a loopback address; any other
 * caller gets "no authority". doGet loads the license manager for product Server, version V10,
 * from EmVerifyUtil.finalPath and hands it to licenseVersionInfo. That method builds the report:
 * the optional server version, where the license file was found, the licensee and the application
 * start time. It then adds either formal status or the evaluation expiry date and days left.
 */
package com.pelletia.bixi.servlets;

import com.pelletia.bixi.util.ServerInfo;
import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.license.LicenseFileQO;
import com.pelletia.cviccpr.license.LicenseManagerUtils;
import com.pelletia.cviccpr.util.EmVerifyUtil;
import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.res.StringManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * 该类用于获取licence的相关信息
 *
 */
public class LicenseInfoServlet extends HttpServlet {

    /**
     * 使用 StringManager 获取资源
     */
    private static final StringManager sm = StringManager.getManager("com.pelletia.bixi.servlets");

    /** 用于打印日志*/
    private static final Log log = LogFactory.getLog(SaveJVMInfoServlet.class);

    /**
     * Static flag shared by all instances; false until setInforsuiteServerProperties is called,
     * and it controls whether the server version line is printed.
     */
    private static boolean isShowVersion;

    public static void setInforsuiteServerProperties(boolean isShowVersion) {
        LicenseInfoServlet.isShowVersion = isShowVersion;
    }

    @Override
    public void init() throws ServletException {
        super.init();
    }

    /**
     * 获取既定信息输出
     *
     * @param request
     * @param response
     * @throws ServletException
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        super.service(request, response);
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // 确认访问的是本地IP地址
        if (!isLoopbackAddress(request.getRemoteAddr())) {
            // 非本地 IP 地址，打印无权访问提示。
            try {
                // A failed write is ignored, and no error status is set on the rejection.
                response.getWriter().println("no authority");
            } catch (Exception e) {
            }
            return;
        }
        // 本地 IP 地址，继续执行业务逻辑。
        String licensePath = "";
        // The path comes from EmVerifyUtil's static state, so the empty initial value is always
        // overwritten.
        licensePath = EmVerifyUtil.finalPath;
        LicenseManagerUtils iasLicenseManager = null;
        // 加载指定产品类型和版本的证书文件。
        LicenseFileQO iasLicenseQo = new LicenseFileQO("Server", "V10");
        LicenseManagerUtils embeddediasLicenseManager = null;
        try {
            // A load failure is swallowed and leaves the manager null.
            embeddediasLicenseManager = LicenseManagerUtils.getLicenseInstance(iasLicenseQo, licensePath);
        } catch (Exception e) {
        }

        /*********** 获取证书的具体有效期和描述信息 **********/
        StringBuffer sb = licenseVersionInfo(licensePath, iasLicenseManager, embeddediasLicenseManager);
        // 获取打印结果
        try {
            PrintWriter out = response.getWriter();
            out.println(sb);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isLoopbackAddress(String remoteAddr) {
        if (remoteAddr == null || remoteAddr.isEmpty()) {
            return false;
        }
        try {
            return InetAddress.getByName(remoteAddr).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * 返回证书和版本的相关信息
     *
     * @param finalPath
     * @param iasLicenseManager
     * @param embeddediasLicenseManager
     * @return sb
     */
    public StringBuffer licenseVersionInfo(String finalPath, LicenseManagerUtils iasLicenseManager, LicenseManagerUtils embeddediasLicenseManager) {
        Date date = EmVerifyUtil.date;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer sb = new StringBuffer("");

        // 获取产品版本号/
        if (isShowVersion) {
            String embedded = ServerInfo.getServerInfo();
            // Keeps the text after the first slash, so Name/10.0 becomes 10.0; with no slash,
            // indexOf gives -1 and the whole string is kept.
            embedded = embedded.substring(embedded.indexOf("/")+1);
            sb.append("Server Version:\t\tInforsuite Embedded " + embedded);
        }
        // 以应用启动时间初始化日历。
        Calendar cal = Calendar.getInstance();
        // The calendar starts at the same time printed as Application Started Time, and the expiry
        // date is counted from there.
        cal.setTime(date);
        Object embedLicense = LicenseInfoServlet.class.getClassLoader().getResource("license.infor");
        File file = null;
        // 加载license的路径生成文件类
        if (finalPath != null && !"".equals(finalPath)) {
            file = new File(finalPath + File.separator + "license.infor");
        }
        try {
            String formal = embeddediasLicenseManager.getFeature("formal");
            sb.append("\nLicense Version Info: ");
            if (file != null && file.exists()) {
                sb.append("\n\tLicense's Path is:\t\t" + finalPath + (EmVerifyUtil.finalPath.endsWith(File.separator) ? ""
                        : File.separator) + "license.infor");
            } else if (embedLicense != null) {
                String licPath = EmVerifyUtil.class.getClassLoader().getResource("license.infor").toString();
                // Strips file:/ (6 characters); otherwise it drops the first 10 characters, the
                // length of a jar:file:/ prefix.
                if (licPath.startsWith("file:/")) {
                    sb.append("\n\tLicense's Path is:\t\t" + licPath.substring(6));
                } else {
                    sb.append("\n\tLicense's Path is:\t\t" + licPath.substring(10));
                }

            } else {
                sb.append("\n\tLicense's Path is:\t\t" + finalPath + (EmVerifyUtil.finalPath.endsWith(File.separator) ? ""
                        : File.separator) + "license.infor");
            }

            sb.append("\n\tLicense Version:\t\t" + embeddediasLicenseManager.getFeature("licensee"));
            sb.append("\n\tApplication Started Time:\t" + sdf.format(date));
            // The feature is compared as a string, so a null or any value other than true counts
            // as an evaluation license.
            if (!"true".equals(formal)) {
                sb.append("\n\n\tThe License Is Not Formal License.");
                // If daysLeft returns 30, the expiry printed is the start date plus 29 days, shown
                // without a time.
                cal.add(Calendar.DAY_OF_MONTH, embeddediasLicenseManager.daysLeft() - 1);
                sb.append("\n\tThe License Will Expire At:\t" + new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
                sb.append("\n\tDays Left For Evaluation:\t" + embeddediasLicenseManager.daysLeft());
            } else {
                sb.append("\n\n\tThe License Is Formal License.");
                sb.append("\n\tDays Left For Evaluation:\tNever");
            }

            if (iasLicenseManager != null) {
                cal.add(Calendar.DAY_OF_MONTH, embeddediasLicenseManager.daysLeft() - 1);
                sb.append("\n\tThe License Will Expire At:\t" + new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
                sb.append("\n\tDays Left For Evaluation:\t" + iasLicenseManager.daysLeft());
            }
            // The serial number comes from the license object the embedded manager loaded.
            sb.append("\n\n\tSN:\t\t\t\t" + embeddediasLicenseManager.getLicense().getSerial());
        } catch (LicenseCommonException e) {
        }
        // On LicenseCommonException, the text built up to the failure is returned as it stands.
        return sb;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.doGet(request, response);
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
