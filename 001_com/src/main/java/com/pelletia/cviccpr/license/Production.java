/*
 * Plain holder for a product name and version; both stay null until they are set.
 */
package com.pelletia.cviccpr.license;

/**
 * 授权文件中 production 元素给出的产品名称与版本
 */
public class Production {

	private String name;
	private String version;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
}
