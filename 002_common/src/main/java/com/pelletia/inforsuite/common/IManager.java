package com.pelletia.inforsuite.common;

import com.pelletia.inforsuite.common.exception.DataAccessException;

import java.io.Serializable;
import java.util.List;

/**
 * 实现管理功能的Interface可以Extend这个Interface。这个Interface定义了基本的方法。
 */

public interface IManager {
    /**
     * 设置DAO
     * @param dao
     */
	public void setDao(IDAO dao);
	
	/**
	 * 获得指定类型的Object的集合
	 * @param clazz 
	 * 
	 * @return 指定类型的集合
	 */
	public List getObjects(Class clazz);

	/**
	 * 指定类型及其主键获得某个对象。
	 * @param clazz
	 * @param id 主键
	 * @return 一个对象
	 */	
	public Object getObject(Class clazz, Serializable id);

	/**
	 * 保存某个对象
	 * @param object
	 */
	public void saveObject(Object object);

	/**
	 * 删除指定类型及化主键的一个对象
	 * @param clazz
	 * @param id
	 */	
	public void removeObject(Class clazz, Serializable id);

	/**
	 * 执行sql并且返回指定类型的对象List
	 * 
	 * @param sql
	 * @return 返回指定类型的对象的List
	 * @throws DataAccessException
	 */
	public List find(String sql) throws DataAccessException;
}
