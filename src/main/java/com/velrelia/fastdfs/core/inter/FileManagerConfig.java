/*
 * Constants shared by the FastDFS helpers: default image-size metadata, the URL path separator and
 * the client properties file name.
 */
package com.velrelia.fastdfs.core.inter;

import java.io.Serializable;

/**
 * @DESC:FastDFS框架配置文件、常量等
 */
public interface FileManagerConfig extends Serializable{
	String FILE_DEFAULT_WIDTH = "120";
	String FILE_DEFAULT_HEIGHT = "120";

	String SEPARATOR = "/";
	String CLIENT_CONFIG_FILE ="fdfs_client.properties";
}
