/*
 * Lists the class names found at one class path location. A directory is walked recursively, a
 * regular file ending in .class is named from its own path, and any other regular file is opened
 * as a jar. Every branch builds '/'-separated entry names and passes them to toClassName, which
 * cuts off the .class suffix and turns '/' into '.'. Each call fills a new set.
 */
package com.pelletia.classloader;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 类加载数据管理类 本类用于列出一个类路径位置(jar、目录或单个class文件)中的全部类名
 */
public class ClassloaderDataManager
{

    private static final String CLASS_SUFFIX = ".class";

    /**
     * Uses the platform separator, so on Windows this is "classes\" and lastIndexOf matches a
     * backslash path.
     */
    private static final String CLASSES_DIR = "classes" + File.separator;

    /**
     * 列出指定位置中的类名，如"com.x.A"
     * 
     * @param path jar、目录或class文件的路径
     * @return 类名集合，位置不存在或无法读取时为空集合
     */
    public HashSet<String> getClassesFromPath(String path)
    {
        HashSet<String> classes = new HashSet<>();
        File file = new File(path);
        if (file.isDirectory())
        {
            collectFromDirectory(file, "", classes);
        }
        else if (file.isFile() && path.endsWith(CLASS_SUFFIX))
        {
            // 单个class文件：以"classes/"之后的相对路径为类名，否则取文件名
            int index = path.lastIndexOf(CLASSES_DIR);
            // Example: /app/target/classes/com/x/A.class gives com/x/A.class and then com.x.A,
            // while a file outside any classes folder yields only its simple name, such as A.
            String relative = index == -1 ? file.getName() : path.substring(index + CLASSES_DIR.length());
            classes.add(toClassName(relative.replace(File.separatorChar, '/')));
        }
        else if (file.isFile())
        {
            try (JarFile jar = new JarFile(file))
            {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements())
                {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(CLASS_SUFFIX))
                    {
                        // A jar laid out with BOOT-INF/classes/ loses that prefix, so its classes
                        // read as com.x.A and not as BOOT-INF.classes.com.x.A.
                        if (name.startsWith("BOOT-INF/classes/"))
                        {
                            name = name.substring("BOOT-INF/classes/".length());
                        }
                        classes.add(toClassName(name));
                    }
                }
            }
            catch (IOException e)
            {
                // 不是jar文件，没有类
            }
        }
        return classes;
    }

    private void collectFromDirectory(File dir, String prefix, HashSet<String> classes)
    {
        File[] children = dir.listFiles();
        // listFiles returns null when the directory can't be read, and that subtree then adds
        // nothing.
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isDirectory())
            {
                // The prefix starts empty at the top directory and grows one folder per level, so
                // top/com/x/A.class ends up as com.x.A.
                collectFromDirectory(child, prefix + child.getName() + "/", classes);
            }
            else if (child.getName().endsWith(CLASS_SUFFIX))
            {
                classes.add(toClassName(prefix + child.getName()));
            }
        }
    }

    private String toClassName(String entryName)
    {
        return entryName.substring(0, entryName.length() - CLASS_SUFFIX.length()).replace('/', '.');
    }
}
