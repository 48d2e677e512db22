/*
 * Sends a one-time device profile to a remote server over TCP, in the background. doInBackground
 * runs the steps in order: it checks a saved preference flag and network connectivity, opens the
 * socket, sends one request packet and waits for one reply, then closes the connection whether or
 * not the exchange worked. The inner output class builds the request payload in little-endian
 * order. flush frames that payload with a two-byte length, and the inner input class parses the
 * reply. The socket and both streams are instance fields shared by these methods, and
 * closeTCPConnection resets all three to null.
 */
package com.rentevo.illusia.kt;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.rentevo.nexus2.NexusGLActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ProfileSender extends AsyncTask<String, String, String> {
	/**
	 * Command code that initCommand writes as the first two bytes of the request payload.
	 */
	private static final int AU_CS_APP_AUTH_IP_V2 = 0x010E;
	private static final int AU_SC_APP_AUTH_IP_V2 = 0x010F;
	/**
	 * Offsets into the reply payload after its length header: a two-byte command at 0 and a
	 * one-byte ack at 2.
	 */
	private static final int POS_COMMAND = 0;
	private static final int POS_ACK = 2;
	/**
	 * Field widths in bytes; the request payload is 2+128+4+1+10+16+10+100 = 271 bytes, which
	 * makes 273 bytes on the wire with the header.
	 */
	private static final int SIZE_OF_DEVICE_TOKEN = 100;
	private static final int SIZE_OF_PHONE_UDID = 128;
	private static final int SIZE_OF_GID = 4;
	private static final int SIZE_OF_APP_TYPE = 1;
	private static final int SIZE_OF_OS_VERSION = 10;
	private static final int SIZE_OF_DEVICE_TYPE = 16;
	private static final int SIZE_OF_APP_VERSION = 10;
	private static final int SIZE_OF_SERVER_ADDR = 16;

	/**
	 * Values copied into the request; any not set before the task runs are sent as these defaults.
	 */
	public String udid = "NONE";
	public int GID = 0;
	public byte appType = 1;
	public String deviceOsVersion = "NONE";
	public String deviceType = "NONE";
	public String appVersion = "NONE";
	public String deviceToken = "NONE";

	private GVInputPacket inputPacket;
	private GVOutputPacket outputPacket;
	private DataOutputStream dataOutputStream;
	private DataInputStream dataInputStream;
	/**
	 * Static, so it is shared by every instance; it holds bytes only while flush runs.
	 */
	private static byte buffer[];

	/**
	 * The server host can be overridden through a system property; otherwise the fallback address
	 * is used.
	 */
	private String ServerIP = System.getProperty("illusia.profile.server", "203.0.113.10");
	private int ServerPort = 32153;

	private Socket socketConnection = null;

	/**
	 * commit writes the flag synchronously; once it is true, isProfileSaved makes later runs skip
	 * the network entirely.
	 */
	public void saveProfileStatus() {
		SharedPreferences preferences = NexusGLActivity.myActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putBoolean("profiled", true);
		prefEditor.commit();
	}

	private boolean isProfileSaved() {
		SharedPreferences preferences = NexusGLActivity.myActivity.getPreferences(Context.MODE_PRIVATE);
		return preferences.getBoolean("profiled", false);
	}

	@Override
	protected String doInBackground(String... params) {
		// The profile is sent only while the flag is false and a network is connected.
		if (!isProfileSaved() && isNetAvailable()) {
			if (openTCPConnection()) {
				sendPutProfile();
			}
			// Runs even when the open failed, so any partly built socket or streams are released.
			closeTCPConnection();
		}

		return null;
	}

	protected void onProgressUpdate(Integer... progress) {
	}

	protected void onPostExecute(Long result) {
	}

	private static boolean isNetAvailable() {
		boolean _reachable = false;

		// getActiveNetworkInfo can return null when no network is active, which the next check
		// treats as unreachable.
		ConnectivityManager conn_manager = (ConnectivityManager) NexusGLActivity.myActivity.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo network_info = conn_manager.getActiveNetworkInfo();

		if (network_info != null && network_info.isConnected()) {
			_reachable = true;
		}

		return _reachable;
	}

	/**
	 * Reuses an existing socket; the 20000 ms read timeout makes the blocking reads in readPacket
	 * throw after 20 s of silence instead of waiting forever.
	 */
	public boolean openTCPConnection() {
		if (socketConnection != null) {
			return true;
		}

		try {
			InetAddress serverAddr = InetAddress.getByName(ServerIP);
			socketConnection = new Socket(serverAddr, ServerPort);

			socketConnection.setSoTimeout(20000);

			if (socketConnection != null) {
				return true;
			} else {
				return false;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			closeTCPConnection();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			closeTCPConnection();
			return false;
		}
	}

	public boolean sendPutProfile() {
		boolean result = false;
		try {
			// A fresh builder per call; initCommand also resets it, so the command code always
			// comes first.
			outputPacket = new GVOutputPacket();

			if (dataOutputStream == null) {
				dataOutputStream = new DataOutputStream(socketConnection.getOutputStream());
			}

			outputPacket.initCommand(AU_CS_APP_AUTH_IP_V2);

			outputPacket.writeString(udid, SIZE_OF_PHONE_UDID);
			outputPacket.writeInt(GID);
			outputPacket.writeByte(appType);
			outputPacket.writeString(deviceOsVersion, SIZE_OF_OS_VERSION);
			outputPacket.writeString(deviceType, SIZE_OF_DEVICE_TYPE);
			outputPacket.writeString(appVersion, SIZE_OF_APP_VERSION);
			outputPacket.writeString(deviceToken, SIZE_OF_DEVICE_TOKEN);
			buffer = null;
			// The output stream must exist before flush writes to it; the input stream is created
			// only after the request is sent.
			this.flush();

			if (dataInputStream == null) {
				dataInputStream = new DataInputStream(socketConnection.getInputStream());
			}

			// The flag is saved only when a complete reply frame has been read and parsed.
			if (this.readPacket()) {
				saveProfileStatus();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public void flush() throws Exception {
		buffer = outputPacket.toByteArray();
		outputPacket.reset();

		// The length counts its own two bytes: a 271-byte payload gives 273 = 0x0111, sent as 0x11
		// then 0x01.
		int totalLength = buffer.length + 2;

		// two-byte little-endian length header, including itself
		byte outputData[] = new byte[totalLength];
		outputData[0] = (byte) ((totalLength >>> 0) & 0xFF);
		outputData[1] = (byte) ((totalLength >>> 8) & 0xFF);

		System.arraycopy(buffer, 0, outputData, 2, buffer.length);

		dataOutputStream.write(outputData, 0, totalLength);
		dataOutputStream.flush();

		buffer = null;
		outputData = null;
	}

	private boolean readPacket() {
		boolean result = false;
		try {
			while (dataInputStream == null) {
				Thread.sleep(200);
			}

			byte readTemp[] = new byte[1024];
			final int HEADER_LENGTH = 2;

			dataInputStream.readFully(readTemp, 0, HEADER_LENGTH);
			// The bytes are sign-extended here and masked below; for example, header bytes 0x11,
			// 0x01 give 273, so 271 payload bytes follow.
			final int len1 = readTemp[0];
			final int len2 = readTemp[1];
			int length = ((len1 & 0xFF) << 0) | ((len2 & 0xFF) << 8);

			// A header value below 2 makes this size negative, which throws, so readPacket returns
			// false.
			byte inputData[] = new byte[length - HEADER_LENGTH];

			for (int i = 0; i < inputData.length; i++) {
				inputData[i] = 0;
			}

			dataInputStream.readFully(inputData, 0, length - HEADER_LENGTH);

			inputPacket = new GVInputPacket(inputData);

			// These reads throw if the payload is shorter than 3 bytes, which also makes the
			// result false.
			inputPacket.readShort(POS_COMMAND);
			inputPacket.readByte(POS_ACK);

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean closeTCPConnection() {

		// Each field is nulled after closing so that openTCPConnection builds a new socket on the
		// next call.
		try {
			if (dataOutputStream != null) {
				dataOutputStream.close();
				dataOutputStream = null;
			}
			if (dataInputStream != null) {
				dataInputStream.close();
				dataInputStream = null;
			}
			if (socketConnection != null) {
				socketConnection.close();
				socketConnection = null;
			}
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
			// On any close failure, all references are still dropped so that the next open starts
			// fresh.
			dataOutputStream = null;
			dataInputStream = null;
			socketConnection = null;
			return false;
		}
		return true;
	}

	/**
	 * Reply parser with two styles: the next* methods advance curPosition, while the read* methods
	 * take absolute offsets and leave it alone; all multi-byte values are little-endian.
	 */
	class GVInputPacket {
		public byte[] data;

		public GVInputPacket(byte[] data) {
			this.data = data;
		}

		public int curPosition = 0;

		public boolean nextBoolean() {
			return (data[curPosition++] == 1) ? true : false;
		}

		public byte nextByte() {
			return data[curPosition++];
		}

		public short nextShort() {
			int ch1 = data[curPosition++];
			int ch2 = data[curPosition++];
			return (short) ((ch1 & 0xFF) << 0
					| (ch2 & 0xFF) << 8);
		}

		public int nextInt() {
			int ch1 = data[curPosition++];
			int ch2 = data[curPosition++];
			int ch3 = data[curPosition++];
			int ch4 = data[curPosition++];
			return ((ch1 & 0xFF) << 0
					| (ch2 & 0xFF) << 8
					| (ch3 & 0xFF) << 16
					| (ch4 & 0xFF) << 24
			);
		}

		/**
		 * Low word first: it reads the int at the cursor, then the next one as the high 32 bits.
		 */
		public long nextLong() {
			long v1 = nextInt();
			long v2 = nextInt();

			return (((v2 & 0xFFFFFFFFL) << 32) | (v1 & 0xFFFFFFFFL));
		}

		/**
		 * Expects a 4-byte length prefix, as written by the output class's writeString(String); if
		 * the range is invalid, the result is null but the cursor still moves past len.
		 */
		public String nextString() {
			String str = null;
			int len = nextInt();

			try {
				str = new String(data, curPosition, len);
			} catch (Exception e) {
			}

			curPosition += len;
			return str;
		}

		/**
		 * Reads a fixed-width field; trim strips the zero padding that writeString(String, int)
		 * adds, because NUL counts as whitespace for trim.
		 */
		public String nextString(int len) {
			String str = null;
			try {
				str = new String(data, curPosition, len);
			} catch (Exception e) {
			}

			curPosition += len;
			return str.trim();
		}

		public byte[] nextData(int size) {
			byte ret[] = new byte[size];
			System.arraycopy(data, curPosition, ret, 0, size);
			curPosition += size;
			return ret;
		}

		public boolean readBoolean(int pos) {
			return (data[pos] == 1) ? true : false;
		}

		public byte readByte(int pos) {
			return data[pos];
		}

		public short readShort(int pos) {
			int ch1 = data[pos];
			int ch2 = data[pos + 1];
			return (short) ((ch1 & 0xFF) << 0
					| (ch2 & 0xFF) << 8);
		}

		public int readInt(int pos) {
			int ch1 = data[pos];
			int ch2 = data[pos + 1];
			int ch3 = data[pos + 2];
			int ch4 = data[pos + 3];
			// masking with 0xFF drops the sign extension of each byte
			return (ch1 & 0xFF) << 0
					| (ch2 & 0xFF) << 8
					| (ch3 & 0xFF) << 16
					| (ch4 & 0xFF) << 24;
		}

		/**
		 * For example, bytes 00 00 01 02 give 0x00000102 = 258.
		 */
		public int readBigInt(int pos) {
			// big-endian variant of readInt
			int ch4 = data[pos];
			int ch3 = data[pos + 1];
			int ch2 = data[pos + 2];
			int ch1 = data[pos + 3];
			return (ch1 & 0xFF) << 0
					| (ch2 & 0xFF) << 8
					| (ch3 & 0xFF) << 16
					| (ch4 & 0xFF) << 24;
		}

		/**
		 * Combines two little-endian ints, the lower address holding the low 32 bits, matching
		 * writeLong's byte order.
		 */
		public long readLong(int pos) {
			long v1 = readInt(pos);
			long v2 = readInt(pos + 4);

			return ((v1 & 0xFFFFFFFFL) | ((v2 & 0xFFFFFFFFL) << 32));
		}

		public String readString(int pos, int len) {
			String str = null;
			try {
				str = new String(data, pos, len);
			} catch (Exception e) {
			}

			return str.trim();
		}

		public void printPacket() {
			System.out.print("packet = ");
			for (int i = 0; i < data.length; ++i) {
				System.out.print("[" + i + "]" + data[i] + " ");
			}
		}
	}

	/**
	 * Builds a payload in memory; flush takes the bytes and resets the buffer afterwards.
	 */
	class GVOutputPacket {
		private ByteArrayOutputStream baos;

		public GVOutputPacket() {
			baos = new ByteArrayOutputStream();
		}

		public void reset() {
			baos.reset();
		}

		public byte[] toByteArray() {
			return baos.toByteArray();
		}

		/**
		 * For example, 0x010E is written as 0x0E then 0x01.
		 */
		public void initCommand(int command) {
			baos.reset();
			baos.write((command >>> 0) & 0xFF);
			baos.write((command >>> 8) & 0xFF);
		}

		public void writeBoolean(boolean v) {
			baos.write(v ? 1 : 0);
		}

		public void writeByte(byte v) {
			baos.write(v);
		}

		public void writeShort(short v) {
			baos.write((v >>> 0) & 0xFF);
			baos.write((v >>> 8) & 0xFF);
		}

		public void writeInt(int v) {
			baos.write((v >>> 0) & 0xFF);
			baos.write((v >>> 8) & 0xFF);
			baos.write((v >>> 16) & 0xFF);
			baos.write((v >>> 24) & 0xFF);
		}

		public void writeLong(long v) {
			baos.write((int) (v >>> 0) & 0xFF);
			baos.write((int) (v >>> 8) & 0xFF);
			baos.write((int) (v >>> 16) & 0xFF);
			baos.write((int) (v >>> 24) & 0xFF);
			baos.write((int) (v >>> 32) & 0xFF);
			baos.write((int) (v >>> 40) & 0xFF);
			baos.write((int) (v >>> 48) & 0xFF);
			baos.write((int) (v >>> 56) & 0xFF);
		}

		/**
		 * Writes a 4-byte length, then the bytes in the platform default charset, the layout that
		 * nextString() reads.
		 */
		public void writeString(String str) {
			byte temp[] = str.getBytes();
			this.writeInt(temp.length);
			for (int i = 0; i < temp.length; i++) {
				baos.write(temp[i]);
			}
		}

		/**
		 * The width counts encoded bytes, not characters: "abc" with len 10 writes 3 bytes and 7
		 * zeros, and longer input is cut at len bytes.
		 */
		public void writeString(String str, int len) {
			byte temp[] = str.getBytes();

			// fixed-width field, zero-padded
			for (int i = 0; i < len; i++) {
				if (i < temp.length) {
					baos.write(temp[i]);
				} else {
					baos.write(0);
				}
			}
		}

		public void writeData(byte[] src) {
			baos.write(src, 0, src.length);

		}

		public void writeData(byte[] src, int off, int len) {
			baos.write(src, off, len);
		}

		public void printPacket() {
			byte[] data = baos.toByteArray();
			System.out.print("packet = ");
			for (int i = 0; i < data.length; ++i) {
				System.out.print("[" + i + "]" + data[i] + " ");
			}
		}
	}
}
