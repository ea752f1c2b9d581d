/*
 * Checked base exception for license errors, offering a cause, a message or neither, each passed
 * straight to Exception.
 */
package com.pelletia.cviccpr.exception;

/**
 * 
 * 执行所有授权相关异常的父类，所有授权相关的异常都应继承此异常
 *
 */
public class LicenseException extends Exception
{

    private static final long serialVersionUID = 7453086906691640575L;

    public LicenseException(Throwable ex)
    {
        super(ex);
    }
    public LicenseException(String msg)
    {
        super(msg);
    }
    public LicenseException()
    {
        super();
    }
}
