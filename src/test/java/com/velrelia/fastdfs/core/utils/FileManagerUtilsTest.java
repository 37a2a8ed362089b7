/*
 * Runs each FileManagerUtils task against an in-memory FastDFS server started once on port 22122,
 * with one shared manager built from fdfs_client.properties. Tests share the server's stored files
 * and one log buffer, so each test uploads its own file and checks the log with contains rather
 * than equality. The singleton test resets and rebuilds the shared manager, so tests in any order
 * still get a working instance.
 */
package com.velrelia.fastdfs.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrelia.fastdfs.core.bean.FastDFSFileEntity;
import com.velrelia.fastdfs.core.bean.ResutlFileEntity;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.csource.fastdfs.ServerInfo;
import org.csource.fastdfs.StorageServer;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.FastDFSServer;

/**
 * 每个任务经由FastDFS替身服务器的测试
 */
public class FileManagerUtilsTest {
	private static final String MISSING = "M00/00/00/missing.txt";
	private static FileManagerUtils manager;
	/**
	 * Fed by a root-logger appender with SimpleLayout, which writes each event as "LEVEL -
	 * message" followed by a line separator; it is never cleared.
	 */
	private static final StringWriter log = new StringWriter();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// The server is a daemon thread, so it stops with the test JVM; it starts before the
		// manager so that the manager's calls can reach it.
		new FastDFSServer(22122).start();
		manager = FileManagerUtils.getInstance("fdfs_client.properties");
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
	}

	private static ResutlFileEntity upload(String content) throws Exception {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		// Extension "txt" makes remote names end in .txt, and author "tester" is what the metadata
		// test finds in the log.
		return manager.uploadFile2FastDFS(new FastDFSFileEntity("note", "note.txt", bytes, "txt", "tester"));
	}

	@Test
	public void uploadGivesGroupNameAndAccessPath() throws Exception {
		ResutlFileEntity uploaded = upload("hello");
		assertEquals("group1", uploaded.getGroupName());
		assertTrue(uploaded.getRemoteFileName().endsWith(".txt"));
		assertEquals("http://127.0.0.1:8888/group1/" + uploaded.getRemoteFileName(), uploaded.getAccessPath());
	}

	@Test
	public void unusableSettingsGiveNoInstance() throws Exception {
		Field instance = FileManagerUtils.class.getDeclaredField("fileManagerUtils");
		// Clearing the private singleton makes getInstance read the given file again instead of
		// returning the cached manager.
		instance.setAccessible(true);
		instance.set(null, null);
		try {
			FileManagerUtils.getInstance("log4j.properties");
			fail("settings without tracker_server gave an instance");
		} catch (IllegalStateException expected) {
		} finally {
			// Rebuild from the working settings so later tests do not see a null or broken
			// manager.
			instance.set(null, null);
			manager = FileManagerUtils.getInstance("fdfs_client.properties");
		}
	}

	@Test
	public void localFileUploadsAndDownloadsWithItsType() throws Exception {
		File file = folder.newFile("photo.tar.gz");
		// Bytes 0 and -1 check a binary round trip; the name photo.tar.gz expects type gz, only
		// the text after the last dot.
		Files.write(file.toPath(), new byte[] {1, 2, 3, 0, -1});
		ResutlFileEntity uploaded = manager.uploadFile2FastDFS(file, "tester");
		ResutlFileEntity downloaded = manager.downloadFileFromFastDSF("group1", uploaded.getRemoteFileName());
		assertArrayEquals(new byte[] {1, 2, 3, 0, -1}, downloaded.getFileContent());
		assertEquals("gz", downloaded.getFileType());
		assertNull(manager.downloadFileFromFastDSF("group1", MISSING).getFileContent());
	}

	@Test
	public void fileInfoGivesSizeAndUploadDate() throws Exception {
		// Upload time is kept in whole seconds, so the lower bound is truncated: e.g. 5123456 ms
		// becomes 5123000.
		long before = System.currentTimeMillis() / 1000 * 1000;
		ResutlFileEntity info = manager.getFileInfoFromFastDFS("group1", upload("twelve bytes").getRemoteFileName());
		// "twelve bytes" is 12 UTF-8 bytes.
		assertEquals(12, info.getFileSize());
		assertTrue(info.getUploadDate().getTime() >= before && info.getUploadDate().getTime() <= System.currentTimeMillis());
	}

	@Test
	public void metadataIsLoggedAndMissingFileGivesNull() throws Exception {
		String name = upload("meta").getRemoteFileName();
		assertEquals(name, manager.getFileMateFromFastDFS("group1", name).getRemoteFileName());
		assertTrue(log.toString().contains("INFO - author:tester"));
		assertNull(manager.getFileMateFromFastDFS("group1", MISSING));
	}

	@Test
	public void deletedFileCannotBeDownloaded() throws Exception {
		String name = upload("gone").getRemoteFileName();
		manager.deleteFileFromFastDSF("group1", name);
		assertNull(manager.downloadFileFromFastDSF("group1", name).getFileContent());
	}

	@Test
	public void storagesAreTheServerAndUnknownGroupGivesNull() throws Exception {
		StorageServer[] store = manager.getStoreStorages("group1");
		assertEquals(1, store.length);
		assertEquals("127.0.0.1:22122", store[0].getInetSocketAddress().getHostString() + ":" + store[0].getInetSocketAddress().getPort());
		ServerInfo[] fetch = manager.getFetchStorages("group1", upload("fetch").getRemoteFileName());
		assertEquals("127.0.0.1:22122", fetch[0].getIpAddr() + ":" + fetch[0].getPort());
		assertNull(manager.getStoreStorages("group9"));
		assertNull(manager.getFetchStorages("group9", MISSING));
	}

	@Test
	public void mainLogsTheFileSizeInKilobytes() throws Exception {
		File file = new File("G:\\MineDocuments\\SIE_Resource\\02_研发项目\\11_GaivnFrameworkCode\\FrameworkCode\\AllFrameworkCode\\FastDFSFramework\\FastDFSFramework.jpr");
		// 3000 zero bytes are written at the fixed path the test expects main to use and are
		// deleted in finally even if main throws; 3000 / 1024 = 2 in integer division, so the
		// assertion expects two lines "INFO - 2".
		Files.write(file.toPath(), new byte[3000]);
		try {
			FileManagerUtils.main(new String[0]);
		} finally {
			file.delete();
		}
		assertTrue(log.toString().contains("INFO - 2" + System.lineSeparator() + "INFO - 2" + System.lineSeparator()));
	}
}
