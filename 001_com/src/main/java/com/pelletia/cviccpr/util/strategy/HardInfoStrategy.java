package com.pelletia.cviccpr.util.strategy;

import java.util.List;

/**
 * 取本机硬件信息的策略，每类操作系统一个实现，由 loadclass.properties 按 os.name 选定
 */
public interface HardInfoStrategy {

	/*
	 * 返回本机硬件信息（网卡物理地址）的列表，取不到时返回空列表
	 */
	List<String> getHardInfo();
}
