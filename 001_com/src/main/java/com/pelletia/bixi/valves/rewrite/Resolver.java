package com.pelletia.bixi.valves.rewrite;

import java.nio.charset.Charset;

/**
 * 解析器类,扩展的
 */
public abstract class Resolver
{
    /**
     * 返回一个字符串类型key为name的全局变量.  
     */
    public abstract String        resolve(String key);

    /**
     * 返回一个字符串类型key为name的系统变量.  
     */
    public String        resolveEnv(String key) {
        // Reads a JVM system property, not an OS environment variable. Returns null when the key
        // is unset.
        return System.getProperty(key);
    }

    //resolve ssl session parameter
    public abstract String        resolveSsl(String key);

    /**
     * Resolve HTTP request, response, and headers entries.
     * 
     * @param key the HTTP lookup string
     * @return the resolved value
     */
    public abstract String        resolveHttp(String key);

    /**
     * 验证资源是否存在.
     *
     * @param type the type of the resource to be tested
     * @param resource is the name of the file to be tested
     *        [either absolute or relative to the current directory]
     *
     * @return true if the resource is of the tested type, false otherwise.
     */
    public abstract boolean        resolveResource(int type, String resource);

    /**
     * 获取URI字符集.
     */
    public abstract Charset getUriCharset();

}
