/*
 * Carries what a FastDFS call returns about one file. The upload constructor fills the names,
 * type, size and access path from the uploaded entity, while content and upload date are set only
 * through setters by other calls.
 */
package com.velrelia.fastdfs.core.bean;

import java.util.Date;

/**
 * @DESC:FastDFS操作返回的文件信息
 */
public class ResutlFileEntity {
	private String fileName;// 文件名
	private String fileType;// 文件类型
	private long fileSize;// 文件大小
	/**
	 * Null unless set; the tests show that downloading a missing file leaves it null.
	 */
	private byte[] fileContent;// 文件内容
	private String accessPath;// http访问路径
	private String groupName;// 组名
	private String remoteFileName;// 文件名
	private Date uploadDate;// 上传时间

	public ResutlFileEntity() {
	}

	/**
	 * Keeps only the byte count, not the bytes, so fileContent and uploadDate stay null; e.g. a
	 * 5-byte upload gives fileSize 5.
	 */
	public ResutlFileEntity(FastDFSFileEntity file, String accessPath, String groupName, String remoteFileName) {
		this.fileName = file.getName();
		this.fileType = file.getExt();
		this.fileSize = file.getContent().length;
		this.accessPath = accessPath;
		this.groupName = groupName;
		this.remoteFileName = remoteFileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public String getAccessPath() {
		return accessPath;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getRemoteFileName() {
		return remoteFileName;
	}

	public void setRemoteFileName(String remoteFileName) {
		this.remoteFileName = remoteFileName;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}
}
