package com.pelletia.inforsuite.common.exception;

/**
 * 需要操作的对象已经被删除的情况下的异常。
 */
public class ObjectAlreadyDeletedException extends BaseException
{
	private static final long serialVersionUID = 1L;

	/**
	 * 配置异常
	 * @param key 异常错误消息的关键字
	 */
	public ObjectAlreadyDeletedException( String key )
	{
		super( key );
	}

	/**
	 * 配置异常
	 * @param ex 异常
	 */
	public ObjectAlreadyDeletedException( Throwable ex )
	{
		super( ex );
	}
}
