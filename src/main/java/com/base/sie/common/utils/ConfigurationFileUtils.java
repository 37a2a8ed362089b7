package com.base.sie.common.utils;

import java.net.URL;

/**
 * @DESC:配置文件工具类
 */
public class ConfigurationFileUtils {

	/**
	 * 	从类路径中查找配置文件
	 * 	@param configFilePath	配置文件名
	 * 	@return 配置文件的URL，找不到时为null
	 */
	public static URL getConfigurationInputStream(String configFilePath) {
		// The path is resolved from the classpath root; a leading slash finds nothing.
		return ConfigurationFileUtils.class.getClassLoader().getResource(configFilePath);
	}
}
