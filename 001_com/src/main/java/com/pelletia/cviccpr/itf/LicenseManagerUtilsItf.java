package com.pelletia.cviccpr.itf;

import com.pelletia.cviccpr.exception.LicenseCommonException;

/**
 * 授权检测功能模块的最小设计单元（class）
 * 对外开放String getFeature(String keyName)和int daysLeft() 接口
 */

public interface LicenseManagerUtilsItf {
	/**
	 *根据关键字返回系统配置信息
	 * @param keyName license字符串中的属性标识
	 * @return String 所需要的属性值
	 */
	public String getFeature(String keyName);
	/**
	 *进行license的时间检测，返回值为0说明license已过期
	 *-1表示永远不过期
	 * @return 天数
	 * @throws com.pelletia.cviccpr.exception.LicenseCommonException
	 */
	public int daysLeft() throws LicenseCommonException;
}
