package com.pelletia.inforsuite.common.exception;

/**
 * 文件格式异常
 */
public class FileFormatErrorException extends BaseException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The default constructor passes a fixed message text rather than a message key.
	 */
	public FileFormatErrorException(  )
	{
		super( "文件格式不符合要求！" );
	}
	/**
	 * 配置异常
	 * @param key 异常错误消息的关键字
	 */
	public FileFormatErrorException( String key )
	{
		super( key );
	}
	
	/**
	 * 配置异常
	 * @param ex 异常
	 */
	public FileFormatErrorException( Throwable ex )
	{
		super( ex );
	}
}
