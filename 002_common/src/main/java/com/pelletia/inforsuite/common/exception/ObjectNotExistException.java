package com.pelletia.inforsuite.common.exception;

/**
 * 当配置对象不存在时抛出的异常。
 */
public class ObjectNotExistException extends BaseException
{
	private static final long serialVersionUID = 1L;

	/**
	 * 配置异常
	 * @param key 异常错误消息的关键字
	 */
	public ObjectNotExistException( String key )
	{
		super( key );
	}
	
	/**
	 * 配置异常
	 * @param ex 异常
	 */
	public ObjectNotExistException( Throwable ex )
	{
		// ManagerExceptionConvertAdvice rewraps caught instances here, so callers can still catch
		// this type.
		super( ex );
	}
}
