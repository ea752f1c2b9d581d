package com.pelletia.inforsuite.common;

import com.pelletia.inforsuite.common.exception.DataAccessException;

import java.io.Serializable;
import java.util.List;

/**
 * 访问数据库的基本操作接口。访问数据库的操作Interface可以Extend该Interface。
 */

public interface IDAO {
	/**
	 * 获得指定类型的Object的集合
	 * 
	 * @param clazz
	 * 
	 * @return 指定类型的集合
	 */
	public List getObjects(Class clazz);

	/**
	 * 指定类型及其主键获得某个对象。
	 * 
	 * @param clazz
	 * @param id
	 *            主键
	 * @return 一个对象
	 */
	public Object getObject(Class clazz, Serializable id);

	/**
	 * 保存某个对象
	 * 
	 * @param object
	 */
	public void saveObject(Object object);

	/**
	 * 删除指定类型及化主键的一个对象
	 * 
	 * @param clazz
	 * @param id
	 */
	public void removeObject(Class clazz, Serializable id);
	
	/**
	 * This is the only method here that declares DataAccessException; callers pass the whole query
	 * as one string.
	 */
	public  List find(String sql) throws DataAccessException;
}
