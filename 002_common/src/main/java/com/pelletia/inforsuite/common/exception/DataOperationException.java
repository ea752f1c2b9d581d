package com.pelletia.inforsuite.common.exception;

/**
 * 数据录入，修改，删除时发生的异常
 */
public class DataOperationException extends BaseException
{
	private static final long serialVersionUID = 1L;

	/**
	 * 配置异常
	 * @param key 异常错误消息的关键字
	 */
	public DataOperationException( String key )
	{
		super( key );
	}
	
	/**
	 * 配置异常
	 * @param ex 异常
	 */
	public DataOperationException( Throwable ex )
	{
		// ManagerExceptionConvertAdvice uses this constructor to rewrap a caught instance.
		super( ex );
	}
}
