package com.pelletia.inforsuite.common.exception;

/**
 * 预算金额少于发票金额的情况下的异常
 */
public class BudgetMoneyLessInvoiceException extends BaseException
{
	/**
	 * It is not handled by ManagerExceptionConvertAdvice, so through that advice it reaches
	 * callers as DataAccessException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 配置异常
	 * @param key 异常错误消息的关键字
	 */
	public BudgetMoneyLessInvoiceException( String key )
	{
		super( key );
	}
	
	/**
	 * 配置异常
	 * @param ex 异常
	 */
	public BudgetMoneyLessInvoiceException( Throwable ex )
	{
		super( ex );
	}
}
