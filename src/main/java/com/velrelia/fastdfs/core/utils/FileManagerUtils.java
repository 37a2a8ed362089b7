/*
 * Wraps a FastDFS client as a lazily created singleton. The constructor reads the HTTP access
 * settings from the client properties file, initialises the global client settings and opens one
 * tracker connection, which every later call shares through static fields. Uploads turn a local
 * file or an in-memory entity into bytes plus metadata, send them through the shared storage
 * client, and build an HTTP access URL from the returned group and remote name. Download, info,
 * metadata and delete calls wrap their results in a result entity and log exceptions instead of
 * rethrowing them. getInstance must run first, because every instance method relies on the state
 * its constructor sets.
 */
package com.velrelia.fastdfs.core.utils;

import com.base.sie.common.utils.ConfigurationFileUtils;
import com.velrelia.base.utils.PropertiesUtils;
import com.velrelia.fastdfs.core.bean.FastDFSFileEntity;
import com.velrelia.fastdfs.core.bean.ResutlFileEntity;
import com.velrelia.fastdfs.core.inter.FileManagerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.log4j.Logger;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.ServerInfo;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

@SuppressWarnings("all")
public class FileManagerUtils implements FileManagerConfig{
	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("static-access")
	private static Logger LOGGER = Logger.getLogger(FileManagerUtils.class);
	private static TrackerClient trackerClient;
	private static TrackerServer trackerServer;
	private static StorageServer storageServer;
	private static StorageClient storageClient;
	
	private static String httpType;// http访问类型
	private static String accessPort;// http访问端口号
	private static String addressURL;// 图片服务器地址
	/**
	 * volatile so that the double-checked read in getInstance sees an instance that another thread
	 * has fully constructed.
	 */
	private static volatile FileManagerUtils fileManagerUtils;
	
	/**
	 * 获取单例对象
	 * @param configFilePath
	 * */
	public static FileManagerUtils getInstance(String configFilePath) {
		// Only the first successful call's configFilePath is used; later calls return the existing
		// instance and ignore the argument.
		if (null == fileManagerUtils) {
			synchronized (FileManagerUtils.class) {
				// The second null check inside the lock stops two threads that both passed the
				// first check from each building an instance and re-running ClientGlobal.init.
				if (null == fileManagerUtils) {
					fileManagerUtils = new FileManagerUtils(configFilePath);
				}
			}
		}
		return fileManagerUtils;
	}
	
	/**
	 * 	1、调一次该构造器，初始化一次。
	 * 	2、一般保持单例模式
	 * */
	private FileManagerUtils(String configFilePath){
		String fdfsClientConfigFilePath = ConfigurationFileUtils.getConfigurationInputStream(configFilePath).getPath();
		try {
			// Re-parsing the resolved path as a URI decodes its escaped characters into a plain
			// file-system path before the properties are read by name.
			fdfsClientConfigFilePath = new URI(fdfsClientConfigFilePath).getPath();
			httpType = PropertiesUtils.readValue(fdfsClientConfigFilePath, "access.http.type");
			addressURL = PropertiesUtils.readValue(fdfsClientConfigFilePath, "access.address");
			accessPort = PropertiesUtils.readValue(fdfsClientConfigFilePath, "access.http.port");
			// ClientGlobal.init has to run before the TrackerClient is created, because the
			// tracker client takes its tracker group from these global settings.
			ClientGlobal.init(fdfsClientConfigFilePath);
			trackerClient = new TrackerClient();
			trackerServer = trackerClient.getConnection();
			storageClient = new StorageClient(trackerServer, storageServer);
		} catch (Exception e) {
			// Any failure is rethrown as IllegalStateException, so getInstance throws and the
			// singleton field stays null, which lets a later call retry.
			LOGGER.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 	上传文件到FastDFS
	 * 	@param fastDSFFile
	 * 	@return
	 */
	public ResutlFileEntity uploadFile2FastDFS(FastDFSFileEntity fastDSFFile) throws UnsupportedEncodingException, FileNotFoundException, IOException{
		// fastDSFFile and its content must be non-null, because this log line dereferences both
		// before any upload.
		LOGGER.info("File Name: " + fastDSFFile.getName() + "\tFile Length: " + fastDSFFile.getContent().length);
		
		// Every upload stores the same three metadata pairs: the fixed width and height from
		// FileManagerConfig plus the entity's author.
		NameValuePair[] meta_list = new NameValuePair[3];
		meta_list[0] = new NameValuePair("width", FILE_DEFAULT_WIDTH);
		meta_list[1] = new NameValuePair("heigth", FILE_DEFAULT_HEIGHT);
		meta_list[2] = new NameValuePair("author", fastDSFFile.getAuthor());
		String[] uploadResults = null;
		try {
			// 向storage上传文件，上传成功后返回一个有组名的数组，保存着文件名
			uploadResults = storageClient.upload_file(fastDSFFile.getContent(), fastDSFFile.getExt(), meta_list);
		} catch (IOException e) {
			LOGGER.error("IO Exception when uploadind the file: " + fastDSFFile.getName(), e);
		} catch (Exception e) {
			LOGGER.error("Non IO Exception when uploadind the file: " + fastDSFFile.getName(), e);
		}
		// Both catch blocks leave uploadResults null, so an exception and a rejected upload end
		// the same way: the storage client's error code is logged and null is returned.
		if (uploadResults == null) {
			LOGGER.error("upload file fail, error code: " + storageClient.getErrorCode());
			return null;
		}
		String groupName = uploadResults[0];
		String remoteFileName = uploadResults[1];
		String accessPath = httpType + addressURL + ":" + accessPort + SEPARATOR + groupName + SEPARATOR + remoteFileName;
		LOGGER.info("upload file successfully!" + "  " + "group_name: " + groupName + ", remoteFileName:" + " " + remoteFileName);
		ResutlFileEntity fileEntity = new ResutlFileEntity(fastDSFFile, accessPath, groupName, remoteFileName);
		return fileEntity;
	}
	
	/**
	 * 	读取本地文件并上传到FastDFS
	 */
	public ResutlFileEntity uploadFile2FastDFS(File file, String uploadAuthor) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		String fileName_ = file.getName();
		String filePath = file.getPath();
		// For "photo.v2.jpg", the regex strips only the last dot-suffix to give "photo.v2", and
		// the text after the last dot gives "jpg". A name with no dot keeps its full name, and
		// because lastIndexOf then returns -1, the full name is also used as the type.
		String fileName = fileName_.replaceAll("[.][^.]+$", "");
		String fileType = fileName_.substring(fileName_.lastIndexOf(".") + 1);
		FileInputStream fis = new FileInputStream(file);
		byte[] file_buff = null;
		if (fis != null) {
			// The buffer is sized by available() and filled with one read call; the bytes then go
			// to the entity overload for the actual upload.
			int len = fis.available();
			file_buff = new byte[len];
			fis.read(file_buff);
		}
		fis.close();
		FastDFSFileEntity fastDSFFile = new FastDFSFileEntity(fileName, filePath, file_buff, fileType, uploadAuthor);
		return uploadFile2FastDFS(fastDSFFile);
	}

	/**
	 * 从FastDFS下载文件
	 * @param groupName
	 * @param remoteFileName
	 * @return
	 */
	public ResutlFileEntity downloadFileFromFastDSF(String groupName, String remoteFileName){
		ResutlFileEntity fileEntity = new ResutlFileEntity();
		// remoteFileName must be non-null, because the type is cut from it before the try block.
		// After a failure, the caller gets an entity whose content is unset.
		String fileType = remoteFileName.substring(remoteFileName.lastIndexOf(".") + 1);
		try {
			// A fresh StorageClient is built for each download instead of using the shared field,
			// but it still goes through the shared tracker connection.
			StorageClient storageClient = new StorageClient(trackerServer, storageServer);
			byte[] fileContent = storageClient.download_file(groupName, remoteFileName);
			fileEntity.setFileContent(fileContent);
			fileEntity.setFileType(fileType);
			fileEntity.setRemoteFileName(remoteFileName);
			fileEntity.setGroupName(groupName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return fileEntity;
	}
	/**
	 * 	getFileInfo函数可以获取文件的GroupName，Time，Size，SourceIp，Creat，CRC32等信息
	 * 	@param groupName		组名
	 * 	@param remoteFileName	文件名
	 * 	@return 文件信息实体类
	 */
	public ResutlFileEntity getFileInfoFromFastDFS(String groupName, String remoteFileName){
		ResutlFileEntity fileEntity = new ResutlFileEntity();
		// Group and name are set before the lookup, so the entity still identifies the file when
		// get_file_info fails; only the size and date stay unset.
		fileEntity.setGroupName(groupName);
		fileEntity.setRemoteFileName(remoteFileName);
		try {
			FileInfo fi = storageClient.get_file_info(groupName, remoteFileName);
			fileEntity.setFileSize(fi.getFileSize());
			fileEntity.setUploadDate(fi.getCreateTimestamp());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return fileEntity;
	}
	/**
	 * 	获取文件附加信息
	 * 	@param groupName		组名
	 * 	@param remoteFileName	文件名
	 * 	@return 文件信息实体类
	 */
	public ResutlFileEntity getFileMateFromFastDFS(String groupName, String remoteFileName){
		ResutlFileEntity fileEntity = new ResutlFileEntity();
		fileEntity.setGroupName(groupName);
		fileEntity.setRemoteFileName(remoteFileName);
		try {
			NameValuePair nvps[] = storageClient.get_metadata(groupName, remoteFileName);
			// Absent metadata counts as a missing file and returns null. The exception path
			// differs: it logs and still returns the entity. The metadata itself is only logged
			// and never copied into the entity.
			if (null == nvps || nvps.length == 0) {
				LOGGER.error("groupName:"+groupName+"\tremoteFileName:"+remoteFileName+" file is not exist");
				return null;
			}
			// 遍历所有的文件属性
			for (NameValuePair nvp : nvps) {
				LOGGER.info(nvp.getName() + ":" + nvp.getValue());
			}	
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return fileEntity;
	}
	/**
	 * 	从FastDSF上删除文件
	 * @param groupName         组名
	 * @param remoteFileName    文件名
	 * @return 文件信息实体类
	 */
	public ResutlFileEntity deleteFileFromFastDSF(String groupName, String remoteFileName) {
		ResutlFileEntity fileEntity = new ResutlFileEntity();
		fileEntity.setGroupName(groupName);
		fileEntity.setRemoteFileName(remoteFileName);
		try {
			// delete_file returns 0 on success and an error code otherwise. That code is only
			// logged, so the returned entity looks the same either way.
			int i = storageClient.delete_file(groupName, remoteFileName);
			LOGGER.info(i == 0 ? "删除成功" : "删除失败:" + i);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return fileEntity;
	}
	
	/**
	 * 	getStoreStorage函数会从所有可用的group中，选择一个可用的group，从group中选择一个可用的storage server。
	 * 	如果group中有多个storage server，会轮询其中一个storage server 。 
	 * 	@param groupName
	 * 	@return
	 */
	public StorageServer[] getStoreStorages(String groupName) throws IOException{
		// Delegates to the tracker over the shared connection; any IOException is passed on to the
		// caller.
		return trackerClient.getStoreStorages(trackerServer, groupName);
	}
	
	/**
	 * 	getFetchStorage 跟 getStoreStorage 返回类型不一样。前者返回ServerInfo[] ，后者返回StorageServer 。
	 * 	@param groupName
	 * 	@param remoteFileName
	 * 	@return
	 */
	public ServerInfo[] getFetchStorages(String groupName, String remoteFileName) throws IOException{
		// Asks the tracker, over the shared connection, which storage servers hold this file; any
		// IOException propagates.
		return trackerClient.getFetchStorages(trackerServer, groupName, remoteFileName);
	}
	
	// 入口
	public static void main(String[] args) throws FileNotFoundException, IOException {
		// Reads a fixed local file without touching FastDFS or the singleton, then logs its size.
		File file = new File("G:\\MineDocuments\\SIE_Resource\\02_研发项目\\11_GaivnFrameworkCode\\FrameworkCode\\AllFrameworkCode\\FastDFSFramework\\FastDFSFramework.jpr");
		FileInputStream fis = new FileInputStream(file);
		byte[] file_buff = null;
		if (fis != null) {
			int len = fis.available();
			file_buff = new byte[len];
			fis.read(file_buff);
		}
		fis.close();
		// Both sizes use integer division by 1024, so a 1536-byte file logs 1 twice; comparing
		// them shows whether the single read filled the buffer.
		Long fileSize = file.length()/1024L;
		LOGGER.info(fileSize);
		LOGGER.info(file_buff.length/1024);
	}
	
}
