package org.springframework.boot.web.embedded.inforsuite;

import com.pelletia.bixi.Valve;

import java.io.File;
import java.nio.charset.Charset;

import org.springframework.boot.web.server.ConfigurableWebServerFactory;

/**
 * 可配置Inforsuite的WebServer
 */
public interface ConfigurableInforsuiteWebServerFactory extends ConfigurableWebServerFactory {

	/**
	 * 设置Inforsuite使用的基础目录。
	 * @param baseDirectory
	 */
	void setBaseDirectory(File baseDirectory);

	/**
	 * 设置后台处理器的两次处理之间的延时
	 * @param backgroundProcessorDelay
	 */
	void setBackgroundProcessorDelay(int backgroundProcessorDelay);

	/**
	 * 添加Engine valves到Inforsuite
	 * @param engineValves
	 */
	void addEngineValves(Valve... engineValves);

	/**
	 * 添加customizers 对新的Connectors使用.
	 * @param connectorCustomizers
	 */
	void addConnectorCustomizers(InforsuiteConnectorCustomizer... connectorCustomizers);

	/**
	 * 添加 customizers 对新的 Contexts.
	 * @param contextCustomizers
	 */
	void addContextCustomizers(InforsuiteContextCustomizer... contextCustomizers);

	/**
	 * 添加 customizers 对新的 Protocol Handlers.
	 * @param protocolHandlerCustomizers
	 */
	void addProtocolHandlerCustomizers(
			InforsuiteProtocolHandlerCustomizer<?>... protocolHandlerCustomizers);

	/**
	 * Sets the charset the server uses for URI encoding.
	 */
	void setUriEncoding(Charset uriEncoding);

	/**
	 * 是否启用JVM信息
	 * @param enableJvmInfo
	 */
	void setEnableJvmInfo(boolean enableJvmInfo);
    
    /**
	 * 是否启用授权信息.
	 * @param enableLicenseInfo
	 */
	void setEnableLicenseInfo(boolean enableLicenseInfo);

    /**
	 * 设置中央服务器.
	 * @param centralServer
	 */
    void setCentralServer(String centralServer);

	/**
	 * 设置授权文件路径(文件所在目录或授权文件本身).
	 * @param licensePath
	 */
	void setLicensePath(String licensePath);
}
