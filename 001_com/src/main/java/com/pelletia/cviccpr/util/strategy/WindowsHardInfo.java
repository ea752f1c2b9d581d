package com.pelletia.cviccpr.util.strategy;

/**
 * Windows：物理地址写作 00-1A-2B-3C-4D-5E（与 ipconfig /all 相同）
 */
public class WindowsHardInfo extends NicHardInfo {

	public WindowsHardInfo() {
		super("-", true);
	}
}
