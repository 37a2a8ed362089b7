/*
 * Uploads the local file named by the first argument, then uses the group name and remote file
 * name from that upload for every later call. Those calls query the file's size and upload date,
 * read its metadata, download it and print the byte count, and list the storage servers to store
 * to and fetch from. Finally the file is deleted; without an argument, args[0] throws.
 */
import com.velrelia.fastdfs.core.bean.ResutlFileEntity;
import com.velrelia.fastdfs.core.utils.FileManagerUtils;

import java.io.File;

import org.csource.fastdfs.ServerInfo;
import org.csource.fastdfs.StorageServer;

/**
 * 示例：上传一个本地文件，读取它的信息、元数据和内容，列出存储服务器，然后删除它
 */
public class FileManagerExample {
	public static void main(String[] args) throws Exception {
		FileManagerUtils manager = FileManagerUtils.getInstance("fdfs_client.properties");
		ResutlFileEntity uploaded = manager.uploadFile2FastDFS(new File(args[0]), "example");
		String groupName = uploaded.getGroupName();
		String remoteFileName = uploaded.getRemoteFileName();
		System.out.println("access path: " + uploaded.getAccessPath());
		ResutlFileEntity info = manager.getFileInfoFromFastDFS(groupName, remoteFileName);
		System.out.println("size: " + info.getFileSize() + " bytes, uploaded: " + info.getUploadDate());
		manager.getFileMateFromFastDFS(groupName, remoteFileName);
		System.out.println("downloaded: " + manager.downloadFileFromFastDSF(groupName, remoteFileName).getFileContent().length + " bytes");
		for (StorageServer server : manager.getStoreStorages(groupName)) {
			System.out.println("store to: " + server.getInetSocketAddress().getHostString() + ":" + server.getInetSocketAddress().getPort());
		}
		for (ServerInfo server : manager.getFetchStorages(groupName, remoteFileName)) {
			System.out.println("fetch from: " + server.getIpAddr() + ":" + server.getPort());
		}
		// Deletion comes last because every earlier call needs the stored file.
		manager.deleteFileFromFastDSF(groupName, remoteFileName);
	}
}
