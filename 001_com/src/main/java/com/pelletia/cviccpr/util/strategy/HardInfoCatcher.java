/*
 * Delegates to whichever HardInfoStrategy was set last. Before any strategy is set, getHardInfo
 * returns a fresh empty list instead of throwing.
 */
package com.pelletia.cviccpr.util.strategy;

import java.util.ArrayList;
import java.util.List;

/**
 * 用设定的策略取本机硬件信息；未设定策略时得到空列表
 */
public class HardInfoCatcher {

	private HardInfoStrategy hardInfoStrategy;

	public void setHardInfoStrategy(HardInfoStrategy hardInfoStrategy) {
		this.hardInfoStrategy = hardInfoStrategy;
	}

	public List<String> getHardInfo() {
		if (hardInfoStrategy == null) {
			return new ArrayList<String>();
		}
		return hardInfoStrategy.getHardInfo();
	}
}
