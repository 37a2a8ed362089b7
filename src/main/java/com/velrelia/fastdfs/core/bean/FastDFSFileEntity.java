/*
 * Holds a file to upload: its name, local path, bytes, extension and uploader, all fixed at
 * construction.
 */
package com.velrelia.fastdfs.core.bean;

/**
 * @DESC:上传到FastDFS的文件
 */
public class FastDFSFileEntity {
	private String name;// 文件名
	private String filePath;// 本地文件路径
	/**
	 * Must not be null when passed to ResutlFileEntity, which reads its length for the file size.
	 */
	private byte[] content;// 文件内容
	private String ext;// 文件类型
	private String author;// 上传者

	public FastDFSFileEntity(String name, String filePath, byte[] content, String ext, String author) {
		this.name = name;
		this.filePath = filePath;
		this.content = content;
		this.ext = ext;
		this.author = author;
	}

	public String getName() {
		return name;
	}

	public byte[] getContent() {
		return content;
	}

	public String getExt() {
		return ext;
	}

	public String getAuthor() {
		return author;
	}
}
