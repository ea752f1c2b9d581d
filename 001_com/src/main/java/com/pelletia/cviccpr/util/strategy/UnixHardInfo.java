package com.pelletia.cviccpr.util.strategy;

/**
 * Linux、macOS 及其他类 Unix 系统：物理地址写作 00:1a:2b:3c:4d:5e（与 ip link、ifconfig 相同）
 */
public class UnixHardInfo extends NicHardInfo {

	public UnixHardInfo() {
		super(":", false);
	}
}
