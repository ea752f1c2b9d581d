package com.pelletia.inforsuite.common.exception;

/**
 * 数据访问时发生的异常
 */
public class DataAccessException extends BaseException
{
	private static final long serialVersionUID = 1L;

	/**
	 * 配置异常
	 * @param key 异常错误消息的关键字
	 */
	public DataAccessException( String key )
	{
		super( key );
	}

	/**
	 * 配置异常
	 * @param ex 异常
	 */
	public DataAccessException( Throwable ex )
	{
		super( ex );
	}
}
