/*
 * Customizes the embedded servlet web server factory from server properties. It can add a
 * slow-request valve and a stuck-thread valve, sets MBean registration, can switch to an NIO2
 * protocol, and can scan for classes that appear in more than one location. The scan has a fixed
 * order. classNumCount fills the static classMap (location to class names) and derives conflictMap
 * (class name to locations). classloadConflictCheck then reads conflictMap and writes
 * conflictListData.json, log warnings and, for a packaged jar, a ClassConflict log file. Both maps
 * are static and are not cleared here, so repeated customize calls add to earlier results.
 */
package org.springframework.boot.autoconfigure.web.servlet;

import com.pelletia.bixi.connector.Connector;
import com.pelletia.bixi.valves.SlowRequestValve;
import com.pelletia.bixi.valves.StuckThreadDetectionValve;
import com.pelletia.classloader.ClassloaderCommonUtil;
import com.pelletia.classloader.ClassloaderDataManager;
import com.pelletia.inforsuite.util.http.fileupload.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.web.embedded.InforsuiteServerProperties;
import org.springframework.boot.autoconfigure.web.embedded.InforsuiteServletWebServerFactoryConfiguration;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.boot.web.embedded.inforsuite.InforsuiteConnectorCustomizer;
import org.springframework.boot.web.embedded.inforsuite.InforsuiteServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;

class AppInforsuiteConnectorCustomizer
        implements WebServerFactoryCustomizer<InforsuiteServletWebServerFactory> {
    private final InforsuiteServerProperties inforsuiteServerProperties;
    /**
     * The logger category is the factory configuration class, not this class.
     */
    private static Log logger = LogFactory.getLog(InforsuiteServletWebServerFactoryConfiguration.class);
    /**
     * Keyed by a class path entry or an extracted file path. Each value is the set of class names
     * getClassesFromPath found there, or null.
     */
    private static Map<String, HashSet<String>> classMap = new HashMap<>();
    /**
     * A class name whose location set holds more than one entry is reported as a conflict.
     */
    private static Map<String, HashSet<String>> conflictMap = new HashMap<>();
    /**
     * Shared by all instances. Used only to list the classes found at a path.
     */
    private static ClassloaderDataManager dataManager = new ClassloaderDataManager();


    AppInforsuiteConnectorCustomizer(InforsuiteServerProperties inforsuiteServerProperties) {
        this.inforsuiteServerProperties = inforsuiteServerProperties;
    }

    /**
     * The slow-request valve is added before the stuck-thread valve, so it comes first among the
     * context valves this method adds. The conflict scan runs last and only when its property is
     * on.
     */
    @Override
    public void customize(InforsuiteServletWebServerFactory factory) {
        boolean enableNio2 = this.inforsuiteServerProperties.isEnableNio2();
        boolean enableStuckThread = this.inforsuiteServerProperties.isEnableStuckThread();
        boolean classloadConflict = this.inforsuiteServerProperties.isClassloadConflict();
        customizeSlowRequest(factory);
        // MBean registration is disabled exactly when the mbeanregistry property is not enabled.
        factory.setDisableMBeanRegistry(!inforsuiteServerProperties.getMbeanregistry().isEnabled());
        if (enableStuckThread) {
            StuckThreadDetectionValve stuckThreadValve = new StuckThreadDetectionValve();
            stuckThreadValve.setThreshold(this.inforsuiteServerProperties.getStuckthreadThreshold());
            stuckThreadValve.setInterruptThreadThreshold(this.inforsuiteServerProperties.getStuckthreadInterruptthreadthreshold());
            // The stuck-thread valve is sized by the configured maximum of the server thread pool.
            stuckThreadValve.setMaxThread(this.inforsuiteServerProperties.getThreads().getMax());
            stuckThreadValve.setThreadDumpPath(this.inforsuiteServerProperties.getThreadDumpPath());
            stuckThreadValve.setThreadDumpThreshold(this.inforsuiteServerProperties.getThreadDumpCpuThreshold());
            stuckThreadValve.setThreadDumpIntervals(this.inforsuiteServerProperties.getThreadDumpIntervals());
            factory.addContextValves(stuckThreadValve);
        }

        if (enableNio2) {

            // The protocol is named by its fully qualified class name, which replaces the
            // factory's default protocol.
            factory.setProtocol("com.pelletia.bixi.http11.Http11Nio2Protocol");
            factory.addConnectorCustomizers(new InforsuiteConnectorCustomizer() {
                @Override
                public void customize(Connector connector) {
                    connector.getProtocolHandler();
                }
            });

        }
        // classNumCount must run first, because classloadConflictCheck only reads the conflictMap
        // it builds.
        if (classloadConflict) {
            classNumCount(this.getClass().getClassLoader());
            classloadConflictCheck();
        }
    }

    /**
     * The valve is added only when slow-request detection is on, using the configured threshold.
     */
    private void customizeSlowRequest(InforsuiteServletWebServerFactory factory) {
        if (this.inforsuiteServerProperties.isEnableSlowRequest()) {
            SlowRequestValve slowRequestValve = new SlowRequestValve();
            slowRequestValve.setSlowRequestLog(this.inforsuiteServerProperties.getSlowRequestThreshold());
            factory.addContextValves(slowRequestValve);
        }

    }

    /**
     * conflictListData.json is written relative to the working directory. Its first line is a
     * projectPath variable and its second a conflictListData string holding a JSON array. Both
     * branches build the same JSON. The branch for a path without the starter name also appends
     * timestamped lines to a log file next to the jar.
     */
    private static void classloadConflictCheck() {
        FileWriter writer = null;
        PrintWriter pw = null;
        new ClassloaderCommonUtil();
        ApplicationHome home = new ApplicationHome(InforsuiteServletWebServerFactoryConfiguration.class);
        File sourceFile = home.getSource();
        if (sourceFile.getPath().contains("spring-boot-starter-inforsuite")) {
            boolean isConflict = false;
            try {
                pw = new PrintWriter("conflictListData.json", "utf-8");
                // Backslashes become forward slashes, so Windows paths do not break the quoted
                // string.
                String projectObj = "var projectPath = { \"projectPath\" : \"" + sourceFile.getPath().replaceAll("\\\\", "/") + "\"}";
                pw.println(projectObj);
                String output = "var conflictListData = '[";
                Iterator<Map.Entry<String, HashSet<String>>> it = conflictMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, HashSet<String>> entry = it.next();
                    HashSet<String> locations = entry.getValue();
                    // Only classes found in at least two locations are written or logged.
                    if (locations.size() > 1) {
                        if (!isConflict) {
                            isConflict = true;
                        }
                        List<String> locationList = Arrays.asList(locations.toArray(new String[0]));
                        // Extracted paths are shown under their jar name. For /opt/app.jar, the
                        // location /opt/app.ClassConflict/BOOT-INF/lib/x.jar is reported as
                        // /opt/app.jar/BOOT-INF/lib/x.jar.
                        output += "{\"className\":\"" + entry.getKey() + "\",\"conflictLocation\":\"" + locationList.toString().replace(".ClassConflict", ".jar").replaceAll("\\\\", "/") + "\"},";
                        logger.warn("Class conflict!!! the class :" + entry.getKey() + " has been duplicate inclusioned in the jars : " + locationList.toString().replace(".ClassConflict", ".jar"));
                    }
                }
                // drop the trailing comma (or the opening bracket when there is no conflict)
                String outPutWithSuffix = output.substring(0, output.length() - 1);
                // The prefix "var conflictListData = '[" is 25 characters long. With no conflicts,
                // dropping the last character leaves 24, which gets only a closing quote and
                // yields an empty string. With entries, the trimmed text is longer than 25 and
                // gets "]'".
                if (outPutWithSuffix.length() > 25) {
                    outPutWithSuffix += "]'";
                } else {
                    outPutWithSuffix += "'";
                }

                pw.println(outPutWithSuffix);
                // A success message is logged only when no entry had two or more locations.
                if (!isConflict) {
                    logger.info("oh,good! there are no class conflict in the jars");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (pw != null) {
                    pw.flush();
                    pw.close();
                }
            }

        } else {
            // The jar path loses its last three characters, "jar", and gains a suffix. For
            // /opt/app.jar the log file is /opt/app.ClassConflict.log.
            File logFile = new File(sourceFile.getPath().substring(0, sourceFile.getPath().length() - 3) + "ClassConflict.log" + File.separator);
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    logger.error("Cannot create class conflict log file!");
                    e.printStackTrace();
                }
            }
            // One timestamp is taken per run, so every line written in this run carries the same
            // time.
            Date date = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            boolean isConflict = false;
            try {
                // The writer opens in append mode, so lines from earlier runs stay in the log.
                writer = new FileWriter(logFile, true);
                pw = new PrintWriter("conflictListData.json", "utf-8");
                String projectObj = "var projectPath = { \"projectPath\" : \"" + sourceFile.getPath().replaceAll("\\\\", "/") + "\"}";
                pw.println(projectObj);
                String output = "var conflictListData = '[";
                Iterator<Map.Entry<String, HashSet<String>>> it = conflictMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, HashSet<String>> entry = it.next();
                    HashSet<String> locations = entry.getValue();
                    if (locations.size() > 1) {
                        if (!isConflict) {
                            isConflict = true;
                        }
                        List<String> locationList = Arrays.asList(locations.toArray(new String[0]));
                        output += "{\"className\":\"" + entry.getKey() + "\",\"conflictLocation\":\"" + locationList.toString().replace(".ClassConflict", ".jar").replaceAll("\\\\", "/") + "\"},";
                        logger.warn("Class conflict!!! the class :" + entry.getKey() + " has been duplicate inclusioned in the jars : " + locationList.toString().replace(".ClassConflict", ".jar"));
                        // Each conflict goes to both the logger and the log file, one line per
                        // class.
                        writer.append(formatter.format(date) + "-----Class conflict!!! the class :" + entry.getKey() + " has been duplicate inclusioned in the jars : " + locationList.toString().replace(".ClassConflict", ".jar"));
                        writer.append(System.getProperty("line.separator"));
                    }
                }
                // drop the trailing comma (or the opening bracket when there is no conflict)
                String outPutWithSuffix = output.substring(0, output.length() - 1);
                if (outPutWithSuffix.length() > 25) {
                    outPutWithSuffix += "]'";
                } else {
                    outPutWithSuffix += "'";
                }

                pw.println(outPutWithSuffix);
                if (!isConflict) {
                    logger.info("oh,good! there are no class conflict in the jars");
                    writer.append(formatter.format(date) + "-----oh,good! there are no class conflict in the jars");
                    writer.append(System.getProperty("line.separator"));
                    // The writer is flushed here only in the no-conflict case. Its close below
                    // also flushes the conflict lines.
                    writer.flush();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The writer is closed outside the try above, so it is closed even after a write
            // failure. The JSON writer is flushed and closed in the finally block.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (pw != null) {
                    pw.flush();
                    pw.close();
                }
            }
        }
    }

    /**
     * The class path entries come from the given class loader. When the source path contains the
     * starter name, each usable entry is scanned directly. Otherwise the source is opened as a
     * jar, and its nested jars and class files are extracted into a temporary directory, scanned
     * and then deleted. If the jar cannot be opened, the code falls back to the class path
     * entries.
     */
    public void classNumCount(ClassLoader cl) {
        String[] classPath = new ClassloaderCommonUtil().getClassPath(cl);
        ApplicationHome home = new ApplicationHome(InforsuiteServletWebServerFactoryConfiguration.class);
        File sourceFile = home.getSource();
        File filePath;
        InputStream in = null;
        if (sourceFile.getPath().contains("spring-boot-starter-inforsuite")) {
            for (String classPathEntry : classPath) {
                // Entries containing "%20" or "jar!" are not scanned.
                if (classPathEntry.indexOf("%20") == -1 && classPathEntry.indexOf("jar!") == -1) {
                    classMap.put(classPathEntry, dataManager.getClassesFromPath(classPathEntry));
                }
            }
        } else {
            // unpack nested jars and classes into a temporary "ClassConflict" directory next to the jar
            filePath = new File(sourceFile.getPath().substring(0, sourceFile.getPath().length() - 3) + "ClassConflict" + File.separator);
            JarFile jf = null;
            try {
                // Opening the source as a jar can fail, for example when running from a class
                // directory. The IOException handler then scans the class path instead.
                jf = new JarFile(sourceFile.getPath());
                Enumeration<JarEntry> en = jf.entries();
                while (en.hasMoreElements()) {
                    JarEntry je = en.nextElement();
                    // Directory entries are recreated under the temporary directory first, so
                    // extracted files have parents to be written into.
                    if (je.isDirectory()) {
                        File file = new File(sourceFile.getPath().substring(0, sourceFile.getPath().length() - 3) + "ClassConflict" + File.separator + je.getName());
                        createDirectory(file);
                    }
                    // Selects entries such as BOOT-INF/lib/x.jar, or any non-directory entry whose
                    // path contains "classes". Each copied file becomes its own classMap key.
                    if (!je.isDirectory() && (je.getName().endsWith(".jar") || je.getName().indexOf("classes") != -1)) {
                        try {
                            in = jf.getInputStream(je);
                        } catch (IOException e) {
                            logger.error(e.getStackTrace());
                        }
                        File file = new File(sourceFile.getPath().substring(0, sourceFile.getPath().length() - 3) + "ClassConflict" + File.separator + je.getName());
                        try {
                            copyInputStreamToFile(in, file);
                            // The stream is closed right after copying because in is reused for
                            // the next entry. The finally block only closes the last stream that
                            // was opened.
                            in.close();
                            classMap.put(file.getPath(), dataManager.getClassesFromPath(file.getPath()));
                        } catch (Exception e) {
                            logger.error(e.getStackTrace());
                        }
                    }
                }
            } catch (IOException e) {
                // The fallback uses the same filter as the starter branch.
                for (String classPathEntry : classPath) {
                    if (classPathEntry.indexOf("%20") == -1 && classPathEntry.indexOf("jar!") == -1) {
                        classMap.put(classPathEntry, dataManager.getClassesFromPath(classPathEntry));
                    }
                }
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (jf != null) {
                        jf.close();
                    }
                    // The temporary directory is deleted whether extraction succeeded or failed.
                    // filePath is always set before the try in this branch.
                    FileUtils.deleteDirectory(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // map each class name to the set of locations that contain it
        for (Map.Entry<String, HashSet<String>> entry : classMap.entrySet()) {
            // Locations whose scan returned null add no classes.
            if (entry.getValue() != null) {
                for (String className : entry.getValue()) {
                    // Sets keep each location once per class. A class found in two jars ends with
                    // two locations, which the check reports.
                    HashSet locations = conflictMap.get(className);
                    if (locations == null) {
                        locations = new HashSet<>();
                    }
                    locations.add(entry.getKey());
                    conflictMap.put(className, locations);
                }
            }
        }
    }

    /**
     * Does nothing if the directory exists. Otherwise it creates missing parents, then the
     * directory itself.
     */
    public static void createDirectory(File file) {
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                file.mkdirs();
            } catch (Exception e) {
                logger.error(e.getStackTrace());
            }
        }
    }

    /**
     * Copies in 1024-byte chunks. A read error stops the copy. A write error is logged and the
     * loop goes on with the next chunk. The input stream is left open for the caller to close.
     */
    private void copyInputStreamToFile(InputStream in, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            int len = 0;
            byte[] buf = new byte[1024];
            while (true) {
                try {
                    if ((len = in.read(buf)) == -1) {
                        break;
                    }
                } catch (IOException e) {
                    logger.error(e.getStackTrace());
                    break;
                }
                try {
                    fos.write(buf, 0, len);
                } catch (IOException e) {
                    logger.error(e.getStackTrace());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
