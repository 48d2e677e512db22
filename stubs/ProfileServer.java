/*
 * Stand-in for the stores' profile server, which is not part of this client. It listens on
 * 127.0.0.1:32153, reads each frame (2-byte little-endian length that counts itself, then the
 * body), decodes the profile in the order and widths that ProfileSender writes, prints it, keeps
 * it in profiles, and answers one frame of AU_SC_APP_AUTH_IP_V2 with ack 0.
 * Runs alone as: java stubs/ProfileServer.java
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ProfileServer implements AutoCloseable {
	public static final int PORT = 32153;
	private static final int AU_SC_APP_AUTH_IP_V2 = 0x010F;

	/** One decoded frame: its length as sent, its command and the profile fields. */
	public static class Profile {
		public int frameLength;
		public int command;
		public String udid;
		public int gid;
		public int appType;
		public String osVersion;
		public String deviceType;
		public String appVersion;
		public String deviceToken;

		@Override
		public String toString() {
			return String.format("profile: frame %d bytes, command 0x%04X, udid %s, GID %d, appType %d,"
					+ " OS %s, device %s, app %s, token %s", frameLength, command, udid, gid, appType,
					osVersion, deviceType, appVersion, deviceToken);
		}
	}

	public final BlockingQueue<Profile> profiles = new LinkedBlockingQueue<>();
	private final ServerSocket serverSocket;

	public ProfileServer() throws IOException {
		serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::serve, "profile-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				byte[] header = new byte[2];
				while (in.read(header, 0, 1) == 1) {
					in.readFully(header, 1, 1);
					int frameLength = (header[0] & 0xFF) | (header[1] & 0xFF) << 8;
					byte[] body = new byte[frameLength - 2];
					in.readFully(body);
					Profile profile = decode(frameLength, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
					System.out.println(profile);
					profiles.add(profile);
					out.write(new byte[] {5, 0, (byte) AU_SC_APP_AUTH_IP_V2, AU_SC_APP_AUTH_IP_V2 >>> 8, 0});
					out.flush();
				}
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private static Profile decode(int frameLength, ByteBuffer body) {
		Profile profile = new Profile();
		profile.frameLength = frameLength;
		profile.command = body.getShort() & 0xFFFF;
		profile.udid = text(body, 128);
		profile.gid = body.getInt();
		profile.appType = body.get();
		profile.osVersion = text(body, 10);
		profile.deviceType = text(body, 16);
		profile.appVersion = text(body, 10);
		profile.deviceToken = text(body, 100);
		return profile;
	}

	/** A fixed-width field: its bytes up to the first zero of the padding. */
	private static String text(ByteBuffer body, int width) {
		byte[] field = new byte[width];
		body.get(field);
		int length = 0;
		while (length < width && field[length] != 0) {
			length++;
		}
		return new String(field, 0, length, StandardCharsets.UTF_8);
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		new ProfileServer();
		System.out.println("profile server on 127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}
}
