package com.pelletia.inforsuite.common.exception;

/**
 * 需要新增的对象，在数据库已经存在的情况下的异常。
 */
public class ObjectAlreadyExistException extends BaseException
{
	private static final long serialVersionUID = 1L;

	/**
	 * 配置异常
	 * @param key 异常错误消息的关键字
	 */
	public ObjectAlreadyExistException( String key )
	{
		super( key );
	}
	
	/**
	 * 配置异常
	 * @param ex 异常
	 */
	public ObjectAlreadyExistException( Throwable ex )
	{
		// ManagerExceptionConvertAdvice rewraps caught instances through this constructor, so
		// callers can still catch this type.
		super( ex );
	}
}
