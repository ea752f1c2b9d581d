package com.pelletia.cviccpr.exception;

public class LicenseCommonException extends LicenseException
{
    private static final long serialVersionUID = 3960631586776461235L;

    private int code;

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public LicenseCommonException(int code, String msg)
    {
        super(msg);
        this.code = code;
    }

    public LicenseCommonException(int code, Throwable ex)
    {
        super(ex);
        this.code = code;
    }

    @Override
    public void printStackTrace()
    {
        if (code > 0)
        {
            System.err.println("CopyRight Error Code=" + code);

        }
        // printStackTrace(PrintStream) prints toString as its first line, so a positive code
        // appears twice on System.err.
        printStackTrace(System.err);

    }

    @Override
    public String toString()
    {
        String s;
        String message;

        if (code > 0)
        {
            s =
                (new StringBuilder("CopyRight Error Code=")).append(code)
                    .append("\n")
                    .append(getClass().getName())
                    .toString();
        }
        else
        {
            s = getClass().getName();
        }

        message = getLocalizedMessage();
        return message != null ? s + ": " + message : s;
    }
}
