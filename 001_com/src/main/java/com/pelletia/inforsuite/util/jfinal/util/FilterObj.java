/*
 * Pairs a filter definition with its filter mapping so the two travel together; the fields are
 * public and also reachable through plain getters and setters, with no checks.
 */
package com.pelletia.inforsuite.util.jfinal.util;

import com.pelletia.inforsuite.util.descriptor.web.FilterDef;
import com.pelletia.inforsuite.util.descriptor.web.FilterMap;

public class FilterObj {
	
	public FilterDef filterDef;
	public FilterMap filterMap;
	
	public FilterDef getFilterDef() {
		return filterDef;
	}
	public void setFilterDef(FilterDef filterDef) {
		this.filterDef = filterDef;
	}
	public FilterMap getFilterMap() {
		return filterMap;
	}
	public void setFilterMap(FilterMap filterMap) {
		this.filterMap = filterMap;
	}
	

}
