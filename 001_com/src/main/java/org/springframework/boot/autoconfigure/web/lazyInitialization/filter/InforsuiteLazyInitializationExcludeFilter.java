package org.springframework.boot.autoconfigure.web.lazyInitialization.filter;

import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.springframework.beans.factory.config.BeanDefinition;

/**
 * Strategy interface used to exclude classes when lazily initializing the application
 * context.
 */
@FunctionalInterface
public interface InforsuiteLazyInitializationExcludeFilter {

    /**
     * Interface fields are implicitly public static final, so this logger and s2 are shared by
     * every filter. s2 is read once, when the interface is initialized.
     */
    Log log = LogFactory.getLog(InforsuiteLazyInitializationExcludeFilter.class);

    /**
     * Comma-separated bean type name fragments read from the classpath resource
     * {@code inforsuiteLazyInitExcludeBeans.txt}, one per line.
     */
    String s2 = readTxt("inforsuiteLazyInitExcludeBeans.txt");
    /**
     * Determine if a bean should be excluded from lazy-initialization.
     *
     * @param beanName       the bean name
     * @param beanDefinition the bean definition
     * @param beanType       the bean type
     * @return {@code true} if the bean should not be lazy initialized
     */
    boolean isExcluded(String beanName, BeanDefinition beanDefinition, Class<?> beanType);

    /**
     * Return a new {@link InforsuiteLazyInitializationExcludeFilter} that, when the exclusion
     * list is not empty, matches beans whose type name contains one of its entries or whose
     * type is assignable to any of the specified classes.
     *
     * @param types the bean types
     * @return a new {@link InforsuiteLazyInitializationExcludeFilter}
     */
    static InforsuiteLazyInitializationExcludeFilter forBeanTypes(Class<?>... types) {
        // The name check is repeated for each type but does not depend on the type. A listed
        // fragment excludes a bean even when it is not assignable to any given type.
        return (beanName, beanDefinition, beanType) -> {
            try {
                // An empty list turns off the whole filter, including the type check.
                if(!"".equals(s2)){
                    // split drops trailing empty strings, so "a,,b," gives ["a", "", "b"]. The
                    // empty entry is skipped below, because an empty fragment would match every
                    // name.
                    String[] fragments = s2.split(",");
                    for (Class<?> type : types) {
                        for(int i=0;i<fragments.length;i++){
                            // Substring match on the fully qualified name. The entry "Scheduler"
                            // matches "com.x.TaskScheduler".
                            if(!fragments[i].isEmpty() && beanType.getName().indexOf(fragments[i])!=-1){
                                return true;
                            }
                        }
                        if (type.isAssignableFrom(beanType)) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (Exception e) {
                log.error("file inforsuiteLazyInitBean.txt not found: "+e.getMessage());
                e.printStackTrace();
                return false;
            }
        };
    }

    /**
     * 读取类路径下txt资源的内容
     *
     * @param file 想要读取的资源名
     * @return 返回以逗号连接的各行内容
     */
    public static String readTxt(String file) {
        // Returns "" when the resource is absent. Each line is trimmed and followed by a comma, so
        // lines "a", " b " give "a,b,". Blank lines add empty entries. Bytes are decoded with the
        // platform default charset. After an IOException the lines read so far are kept.
        BufferedReader br = null;
        String txt = "";
        InputStream inputStream=InforsuiteLazyInitializationExcludeFilter.class.getClassLoader().getResourceAsStream(file);
        if(inputStream!=null){
            try {
                br = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                while ((line = br.readLine()) != null) {
                    txt=txt+line.trim()+",";
                }
            } catch (IOException e) {
                log.error("file inforsuiteLazyInitBean.txt not found: "+e.getMessage());
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }

        }

        return txt;
    }
}
