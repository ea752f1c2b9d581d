/*
 * Reads the classpath entries of a class loader and turns them into file-system path strings, plus
 * a helper that collects existing jar paths into a set. getClassPath calls getClassPathFromMemory
 * for the URLs and then doValidFilter to convert them. A null loader stands for the bootstrap
 * loader and is read from the sun.boot.class.path property, a URLClassLoader yields its URLs
 * directly, and any other loader gives null, which ends as an empty array. One shared instance is
 * exposed through getInstance and it holds no state.
 */
package com.pelletia.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * 类加载器工具类 本类用于处理获取指定类加载器中的CP以及相对应的过滤
 * 
 * 
 */
public class ClassloaderCommonUtil
{

    private static ClassloaderCommonUtil instance =
        new ClassloaderCommonUtil();

    public static ClassloaderCommonUtil getInstance()
    {

        return instance;

    }

    /**
     * 对存在的jar文件路径进行过滤并加入集合
     * 
     * @param jarPath jar的文件路径
     * @param container 容器
     */
    public void expandValidCPs(String jarPath, Set<String> container)
    {
        // 过滤对象
        File jarFile = null;

        // Paths already in the set return early and skip the file-system checks, so the set never
        // gains a duplicate through this method.
        if (container.contains(jarPath))
        {
            return;
        }

        jarFile = new File(jarPath);

        // 过滤加入集合
        if ( !jarFile.exists() || jarFile.isDirectory()
            || !jarFile.getName().toLowerCase().endsWith(".jar"))
        {
            // Only existing regular files whose name ends in .jar in any case are kept:
            // "lib/A.JAR" is added, while a missing path or a folder named x.jar is not.
            return;
        }
        container.add(jarPath);
    }

    /**
     * 从内存中获取指定类加载器的CP，转化为String[]，并进行过滤
     * 如果类加载器需要过滤掉，则返回一个长度为0的数组
     * 
     * @param classLoader 需要获取cp的类加载器
     * @return
     */
    public String[] getClassPath(ClassLoader classLoader)
    {
        URL[] urls = null;
        try
        {
            // A malformed boot path entry makes this throw; the trace is printed, urls stays null
            // and an empty array is returned.
            urls = getClassPathFromMemory(classLoader);
        }
        catch (MalformedURLException e)
        {
            // 如果到这里出错，则表示有大问题
            e.printStackTrace();
        }

        return doValidFilter(classLoader, urls);
    }

    /**
     * 从内存中直接获取类加载器的CP
     * 
     * @param classLoader
     * @return
     * @throws MalformedURLException 获取形式错误
     */
    public URL[] getClassPathFromMemory(ClassLoader classLoader)
        throws MalformedURLException
    {
        URL[] urls = null;

        // bootClassLoader
        if (classLoader == null)
        {
            String bootPath = System.getProperty("sun.boot.class.path");
            // When the property is unset, the boot loader yields an empty array.
            if (bootPath == null)
            {
                return new URL[0];
            }

            // 进行拆分
            String[] bootPaths = bootPath.split(File.pathSeparator);
            List<URL> list = new ArrayList<URL>();
            for (String path : bootPaths)
            {
                // Each entry becomes file: plus the raw path, for example /jre/lib/rt.jar gives
                // file:/jre/lib/rt.jar.
                list.add(new URL("file:" + path));
            }
            urls = list.toArray(new URL[list.size()]);
        }
        
        // A null loader is never an instance here, so the boot result built above is kept.
        if (classLoader instanceof URLClassLoader)
        {
            urls = ((URLClassLoader)classLoader).getURLs();       
        }
        
        // Null for any loader that is neither null nor a URLClassLoader.
        return urls;
    }

    /**
     * 对urls的对象进行过滤
     * 
     * @param urls
     */
    private String[] doValidFilter(ClassLoader classLoader, URL[] urls)
    {
        List<String> valid = new ArrayList<String>();

        // 无法获取CP时返回空数组
        if (urls == null)
        {
            return new String[0];
        }

        // 逐个加入制定list
        for (int i = 0; i < urls.length; i++)
        {
            // getFile() drops the protocol and keeps percent escapes such as %20, which are decoded;
            // File normalises separators for the platform.
            File pathFile = new File(StringUtils.uriDecode(urls[i].getFile(), StandardCharsets.UTF_8));
            // Example: file:/opt/my%20lib/a.jar yields /opt/my lib/a.jar on systems using / as
            // separator.
            valid.add(pathFile.getPath());
        }
        return valid.toArray(new String[valid.size()]);
    }

}
