/*
 * Loads a properties file from a file-system path, not the classpath, on each call and returns one
 * key's value or null; an unreadable file throws IOException.
 */
package com.velrelia.base.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * @DESC:properties文件工具类
 */
public class PropertiesUtils {

	/**
	 * 	读取properties文件中的值
	 * 	@param filePath	文件路径
	 * 	@param key		键
	 * 	@return 键对应的值，没有时为null
	 */
	public static String readValue(String filePath, String key) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(filePath)) {
			properties.load(in);
		}
		return properties.getProperty(key);
	}
}
