/*
 * Int error codes for license handling, all between 12000 and 12042, usable as the code of the
 * license exceptions, whose toString and printStackTrace show any code above zero. The constants
 * are not declared in numeric order, and 12002, 12024, 12029 and 12030 are unused, while no two
 * constants share a value. A new code therefore has to be checked against the whole list, not just
 * the last entry, to keep values distinct.
 */
package com.pelletia.cviccpr.exception;

/**
 * 异常码定义
 * 
 */
public class ExcepCode
{
    /**
     * 授权文件不存在
     */
    public static final int LICENSE_FILE_NOT_EXIST = 12000;

    /**
     * 无法从指定路径读取
     */
    public static final int LICENSE_NOT_EXIST = 12001;

    /**
     * 错误的利用途径
     */
    public static final int EXP_EXTENDS = 12003;

    /**
     * 使用期已过期
     */
    public static final int ERR_USE_EXPIRATION = 12004;

    /**
     * 超出授权CPU个数
     */
    public static final int ERR_CPUS = 12005;

    /**
     * 错误的产品序列号
     */
    public static final int ERR_SERIAL = 12006;

    /**
     * 错误的行业厂商
     */
    public static final int ERR_UNITS = 12007;

    /**
     * 文件读写错误
     */
    public static final int ERR_FILE_IO = 12008;

    /**
     * 不匹配的IP
     */
    public static final int ERR_IP = 12009;

    /**
     * 不能正确解密的License，解密失败
     */
    public static final int DECRY_EXP = 12010;

    /**
     * 文件不存在
     */
    public static final int DAT_NOT_EXIST = 12011;

    /**
     * 读取授权文件异常
     */
    public static final int QUERY_LICENSE_FROM_LICENSE_FILE_EX = 12012;

    /**
     * 用户信息异常
     */
    public static final int ERR_LICENSESEE = 12013;

    /**
     * 不能正确提取XML的信息
     */
    public static final int QUERY_PRODUCT = 12014;

    /**
     * 签名校验错误
     */
    public static final int ERR_SIGN_VALID = 12017;

    /**
     * Sits between ERR_SIGN_VALID at 12017 and ERR_DESIGN_VALID at 12019.
     */
    public static final int ERR_SIGN_KEY = 12018;

    /**
     * 签名不正确
     */
    public static final int ERR_DESIGN_VALID = 12019;

    /**
     * 不可用的时间格式
     */
    public static final int ERR_DATE_FORMATE = 12020;

    /**
     * Start_time 时间小于现有时间
     */
    public static final int ERR_FORMAL = 12022;

    /**
     * 授权已过期
     */
    public static final int ERR_EXPIRATION = 12023;

    /**
     * jar文件错误
     */
    public static final int ERR_JAR_FILE = 12034;

    public static final int ERR_HARDINFO = 12035;

    /**
     * 要加载的 模版文件已有
     */
    public final static int FILE_IS_MODEL = 12036;

    /**
     * license模版错误
     */
    public final static int WRONG_TEMPLATE_FILE = 12037;

    /**
     * CPU个数超出限制
     */
    public final static int EXCEED_CPUS = 12015;

    /**
     * IP地址错误
     */
    public final static int DIFFERENT_IP = 12016;

    /**
     * 用户信息不符
     */
    public final static int DIFFERENT_LICENSESEE = 12021;

    /**
     * 满足输入原始数据长度错误
     */
    public final static int ILLEGAL_LENGTH = 12025;

    /**
     * 不存在的对象
     */
    public final static int FILE_NOT_EXIST = 12026;

    /**
     * 加密出错
     */
    public final static int ERR_ENCRYPT = 12027;

    /**
     * IOException流异常
     */
    public final static int IOEXCEPTION = 12028;

    /**
     * 文件写异常
     */
    public final static int LICENSE_FILE_WRITE_EX = 12031;

    /**
     * 指定的license文件根元素有误
     */
    public final static int LICENSE_FILE_ROOTELEMENT_EX = 12032;

    /**
     * 指定的license中文件属性有误
     */
    public final static int LICENSE_FILE_ELEMENT_EX = 12033;

    /**
     * Codes 12038 to 12042 continue upward from WRONG_TEMPLATE_FILE at 12037, the highest value
     * declared before them.
     */
    public final static int ERR_GET_HARDINFOR = 12038;

    public final static int ERR_PRODUCT_VERSION = 12039;

    public final static int ERR_USERINFOR = 12040;

    public final static int ERR_PRONAME = 12041;

    /**
     * 产品信息不存在
     */
    public final static int USERINFOR_PRONAME_NOT_EXIST = 12042;

}
