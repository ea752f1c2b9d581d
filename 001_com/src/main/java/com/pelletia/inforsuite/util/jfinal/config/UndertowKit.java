package com.pelletia.inforsuite.util.jfinal.config;

import java.io.File;

import com.jfinal.kit.PathKit;

/**
 * Small helpers of the JFinal standalone server.
 */
public class UndertowKit {

    /**
     * Marks an exception that is dropped on purpose.
     */
    public static void doNothing(Throwable t) {
    }

    /**
     * Deploy mode: the server classes run from a packaged jar, as opposed to class folders of a
     * development build.
     */
    public static boolean isDeployMode() {
        return getJarPath().endsWith(".jar");
    }

    /**
     * Sets JFinal's web root to the folder the server serves: the configured resource path when
     * one is given, else the folder into which InforsuiteServer.start extracts the jar's
     * webapp entries (the jar path without its extension, plus "webapp").
     */
    public static void configJFinalPathKit(UndertowConfig config) {
        String webRoot = config.getResourcePath();
        if (webRoot == null || webRoot.trim().isEmpty()) {
            String jarPath = getJarPath();
            webRoot = jarPath.substring(0, jarPath.lastIndexOf('.')) + "/webapp";
        }
        PathKit.setWebRootPath(new File(webRoot.trim()).getAbsolutePath());
    }

    private static String getJarPath() {
        return new File(UndertowKit.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
    }
}
