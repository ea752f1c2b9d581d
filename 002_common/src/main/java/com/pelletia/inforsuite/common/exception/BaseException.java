package com.pelletia.inforsuite.common.exception;

/**
 * 所有业务异常的基类：以异常错误消息的关键字或原始异常构造
 */
public class BaseException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * 配置异常
	 * @param key 异常错误消息的关键字
	 */
	public BaseException( String key )
	{
		super( key );
	}

	/**
	 * 配置异常
	 * @param ex 异常
	 */
	public BaseException( Throwable ex )
	{
		super( ex );
	}
}
