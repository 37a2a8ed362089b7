package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * @DESC:Stand-in for a FastDFS tracker and storage server, for the tests and local runs. One process on
 * 127.0.0.1 is the tracker and the one storage server of group1; it keeps the files and their metadata
 * in memory and answers only the commands that the client sends for FileManagerUtils' jobs.
 * Run: java stubs/FastDFSServer.java [port]
 */
public class FastDFSServer extends Thread {
	private static final String GROUP = "group1";
	private final ServerSocket serverSocket;
	/**
	 * Files live only in memory and are lost when the process ends, unlike a FastDFS storage
	 * server, which keeps them on disk.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, byte[]> metadata = new ConcurrentHashMap<>();
	private final AtomicInteger uploads = new AtomicInteger();

	public FastDFSServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public static void main(String[] args) throws IOException {
		new FastDFSServer(args.length > 0 ? Integer.parseInt(args[0]) : 22122).run();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 	一个连接上的请求：8字节长度、1字节命令、1字节状态，然后是请求体；命令82关闭连接
	 */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] body = new byte[(int) in.readLong()];
				byte cmd = in.readByte();
				in.readByte();
				in.readFully(body);
				if (cmd == 82) {
					return;
				}
				byte[] answer = answer(cmd, body);
				// null: unknown group or missing file, answered with ENOENT (2) and no body
				out.write(ByteBuffer.allocate(10).putLong(answer == null ? 0 : answer.length).put((byte) 100)
						.put((byte) (answer == null ? 2 : 0)).array());
				out.write(answer == null ? new byte[0] : answer);
			}
		} catch (IOException e) {
			// the client has gone, or sent a command this stand-in does not serve
		}
	}

	private byte[] answer(byte cmd, byte[] body) throws IOException {
		if (cmd == 11) {
			return upload(text(body, 9, 6), Arrays.copyOfRange(body, 15, body.length));
		}
		if (cmd == 101 || cmd == 106) {
			return server(true);
		}
		// the group stands after the download's offset and length, and after set-metadata's lengths and flag
		int at = cmd == 14 ? 16 : cmd == 13 ? 17 : 0;
		if (!GROUP.equals(text(body, at, 16))) {
			return null;
		}
		if (cmd == 107 || cmd == 102 || cmd == 103 || cmd == 105) {
			return server(cmd == 107);
		}
		int nameLength = cmd == 13 ? (int) ByteBuffer.wrap(body).getLong() : body.length - at - 16;
		String name = text(body, at + 16, nameLength);
		if (!files.containsKey(name)) {
			return null;
		}
		switch (cmd) {
		case 14:
			// Offset and length of the download are ignored and the whole file is sent, unlike
			// FastDFS, which sends only the requested range.
			return files.get(name);
		case 15:
			return metadata.getOrDefault(name, new byte[0]);
		case 13:
			metadata.put(name, Arrays.copyOfRange(body, at + 16 + nameLength, body.length));
			return new byte[0];
		case 12:
			files.remove(name);
			metadata.remove(name);
			return new byte[0];
		default:
			throw new IOException("command " + cmd + " is not served");
		}
	}

	/**
	 * 	保存文件并返回组名和文件名。文件名中的27个base64字符里有来源地址、上传时间、大小和CRC32，
	 * 	客户端的get_file_info从中读取；文件名总长44，否则客户端会向服务器查询
	 */
	private byte[] upload(String ext, byte[] content) {
		CRC32 crc = new CRC32();
		crc.update(content);
		byte[] info = ByteBuffer.allocate(20).put(new byte[] {127, 0, 0, 1}).putInt((int) (System.currentTimeMillis() / 1000))
				.putLong(content.length).putInt((int) crc.getValue()).array();
		int n = uploads.getAndIncrement();
		String suffix = ext.isEmpty() ? "" : "." + ext;
		String name = String.format("M00/%02X/%02X/", n >> 8 & 255, n & 255) + Base64.getUrlEncoder().withoutPadding().encodeToString(info)
				+ "0000000".substring(suffix.length()) + suffix;
		files.put(name, content);
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(16 + nameBytes.length).put(fixed(GROUP, 16)).put(nameBytes).array();
	}

	/**
	 * 	tracker的应答：组名、本服务器的地址和端口，存储时再加上存储路径序号0
	 */
	private byte[] server(boolean store) {
		return ByteBuffer.allocate(store ? 40 : 39).put(fixed(GROUP, 16)).put(fixed("127.0.0.1", 15))
				.putLong(serverSocket.getLocalPort()).array();
	}

	private static String text(byte[] body, int offset, int length) {
		return new String(body, offset, length, StandardCharsets.UTF_8).trim();
	}

	private static byte[] fixed(String text, int length) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), length);
	}
}
