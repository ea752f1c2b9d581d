/*
 * License exception carrying an integer code and a keyName string, with the same code display as
 * LicenseCommonException. The code is put ahead of the text only when positive, while keyName is
 * stored and exposed through accessors but appears in neither toString nor printStackTrace.
 */
package com.pelletia.cviccpr.exception;

public class LicenseExtendsException extends LicenseException
{
    private static final long serialVersionUID = -5311582734488872290L;

    private int code;

    private String keyName;

    public String getKeyName()
    {
        return keyName;
    }

    public void setKeyName(String keyName)
    {
        this.keyName = keyName;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public LicenseExtendsException(String msg, int code, String keyName)
    {
        super(msg);
        this.code = code;
        this.keyName = keyName;
    }

    public LicenseExtendsException(Throwable ex, int code, String keyName)
    {
        super(ex);
        this.code = code;
        this.keyName = keyName;
    }

    @Override
    public void printStackTrace()
    {
        if (code > 0)
        {
            System.err.println("CopyRight Error Code=" + code);

        }
        // printStackTrace(PrintStream) starts with toString, so a positive code is printed twice
        // on System.err.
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
