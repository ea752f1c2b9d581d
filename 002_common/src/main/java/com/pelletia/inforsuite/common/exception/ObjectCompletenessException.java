package com.pelletia.inforsuite.common.exception;

/**
 *   当前的Object不完整，不能再操作的异常。
 */
public class ObjectCompletenessException extends BaseException
{
	private static final long serialVersionUID = 1L;

	/**
	 * 配置异常
	 * @param key 异常错误消息的关键字
	 */
	public ObjectCompletenessException( String key )
	{
		super( key );
	}
	
	/**
	 * 配置异常
	 * @param ex 异常
	 */
	public ObjectCompletenessException( Throwable ex )
	{
		// ManagerExceptionConvertAdvice rewraps caught instances through this constructor, so
		// callers can still catch this type.
		super( ex );
	}		
	
}
