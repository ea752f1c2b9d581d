package com.pelletia.inforsuite.common.context;

import org.zkoss.zkplus.spring.SpringUtil;

/**
 * <p>
 * Title: Service locator class.
 * </p>
 * 
 * <p>
 * Description: 在用户界面层中使用Service Locator Design
 * Pattern，目的是为了重用，将service相关的开销降低到最小。
 * <p>
 * 
 * <em> Pre: the Global object must be initialized </em>
 */
public final class ServiceLocator {
	private static ServiceLocator instance;
	
	/**
	 * Captured once in the constructor and shared by all static calls.
	 */
	private static Global global;

	// all of the services
	public static final String SERVICE_Manager = "baseManager";
	//管理员设置规则管理
	public static final String SERVICE_RuleManager = "ruleManager";
	//系统模块的Systemconfig管理
	public static final String SERVICE_SystemconfigManager = "systemconfigManager";
	//基本句法的管理
	public static final String SERVICE_TermsManager = "termsManager";
	//Uploadfile的Manager
	public static final String SERVICE_UploadfileManager = "uploadfileManager";
	//高级检索的Manager
	public static final String SERVICE_AdvancedsearchManager = "advancedsearchManager";
	//Importconfig的管理
	public static final String SERVICE_ImportconfigManager = "importconfigManager";
	//Categoryzkdemo的Manager
	public static final String SERVICE_CategoryzkdemoManager = null;

	static {
		// Runs when the class loads, so Global's singleton exists before any lookup.
		instance = new ServiceLocator();
	}

	private ServiceLocator() {
		global = Global.getInstance();
	}

	/**
	 * get the instance of this.
	 * 
	 * @return the instance of this.
	 */
	public static ServiceLocator getInstance() {
		return instance;
	}

	/**
	 * 取得服务
	 * 
	 * @param serviceName
	 *            服务的名字（在服务定义杯添加的服务名字）
	 * @return 服务类（interface）
	 */
	public static Object getService(String serviceName) {
		// Uses the Spring context held by Global, so Global.setContext must already have been
		// called.
		return global.getSpringBean(serviceName);
	}
	
    /**
     * Looks the bean up through ZK's SpringUtil and does not depend on the context held by Global.
     */
    public static Object getZkService(String serviceName) {
        return SpringUtil.getBean(serviceName);
    }

}
