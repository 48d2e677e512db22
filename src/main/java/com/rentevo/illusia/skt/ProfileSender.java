/*
 * Sends a device profile to a TCP server once, on a background thread, and records success in the
 * activity's private preferences so that later runs skip the work. doInBackground checks the
 * "profiled" flag and network connectivity, opens a socket, sends one request and reads one reply,
 * then closes the connection whether or not the open succeeded. GVOutputPacket builds the request
 * as a little-endian command code followed by fixed-width, zero-padded fields, and flush frames it
 * with a two-byte length. Replies are read with the same length header and wrapped in
 * GVInputPacket. The socket and both streams are shared fields that are created lazily and cleared
 * by closeTCPConnection.
 */
package com.rentevo.illusia.skt;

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

// response by async task
public class ProfileSender extends AsyncTask<String, String, String> {
	
	// packet
	private GVInputPacket inputPacket;
	private GVOutputPacket outputPacket;
	
	// connection stream
    private DataInputStream dataInputStream;
	private DataOutputStream dataOutputStream;
	
	/**
	 * Command code that initCommand writes as the first two bytes of the request.
	 */
	private static final int AU_CS_APP_AUTH_IP_V2 = 270;
	private static final int AU_SC_APP_AUTH_IP_V2 = 271;
	
	/**
	 * Offsets into the reply body after the length header is stripped: a two-byte command at 0 and
	 * a one-byte ack at 2.
	 */
	private static final int POS_COMMAND = 0;
	private static final int POS_ACK = 2;

	// param category
	public String udid		= "NONE";		// 128 byte
	public int GID			= 0;			// int 4 byte 
	public byte appType		= 1;			// 1 byte
	public String deviceOsVersion = "NONE"; // 10 byte
	public String deviceType = "NONE";		// 16 byte
	public String appVersion = "NONE";		// 10 byte
	public String deviceToken = "NONE";	 	// 100 byte
	
	/**
	 * Widths that the string fields are padded or cut to. With the 2-byte command, the request
	 * body is 2+128+4+1+10+16+10+100 = 271 bytes.
	 */
	private final static int SIZE_OF_PHONE_UDID	 	= 128;
	private final static int SIZE_OF_GID 			= 4;
	private final static int SIZE_OF_APP_TYPE		= 1;
	private final static int SIZE_OF_OS_VERSION		= 10;
	private final static int SIZE_OF_DEVICE_TYPE	= 16;
	private final static int SIZE_OF_APP_VERSION	= 10;
	private final static int SIZE_OF_DEVICE_TOKEN	= 100;

	private static final int SIZE_OF_SERVER_ADDR	= 16;

    /**
     * The server host can be set through the illusia.profile.server system property; otherwise the
     * literal default is used.
     */
    private String ServerIP = System.getProperty("illusia.profile.server", "203.0.113.10");
    private int ServerPort = 32153; 

    // tcp socket info
	private Socket socketConnection = null;
	
	// util
	private static byte[] buffer; 
	
	/**
	 * Sets the flag that isProfileSaved reads. commit writes synchronously, so the flag is stored
	 * before doInBackground returns.
	 */
	public void saveProfileStatus() {
		SharedPreferences preferences = NexusGLActivity.myActivity.getPreferences(NexusGLActivity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preferences.edit(); 
		prefEditor.putBoolean("profiled", true);
		prefEditor.commit();
	}

	private boolean isProfileSaved() {
		SharedPreferences preferences = NexusGLActivity.myActivity.getPreferences(NexusGLActivity.MODE_PRIVATE);
		return preferences.getBoolean("profiled", false);
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		// Each check gates the next: a stored flag ends the task at once, and no network skips the
		// socket. closeTCPConnection also runs when opening failed, which clears any partial
		// state.
		if (!isProfileSaved()) {
			if (isNetAvailable()) {
				if (openTCPConnection() == true) {
					sendPutProfile();
				}
				closeTCPConnection();
			}
		}
		
		return null;
	}
	
	protected void onProgressUpdate(Integer... progress) {}

	protected void onPostExecute(Long result) {}

	/**
	 * Reports only whether an active network is connected; it does not contact the server.
	 */
	private static boolean isNetAvailable() {

		boolean _reachable = false; 
		ConnectivityManager conn_manager = ((ConnectivityManager) NexusGLActivity.myActivity.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
	
		if(network_info != null && network_info.isConnected())
			_reachable = true;

		return _reachable;

	}

	/**
	 * An existing socket is reused as it is. Otherwise the host is resolved and connected, and any
	 * exception closes everything and returns false.
	 */
	public boolean openTCPConnection() {

		if(socketConnection != null) {
			return true;
		}

		try {			
			InetAddress serverAddr = InetAddress.getByName(ServerIP);

			socketConnection = new Socket(serverAddr, ServerPort);
			// The 20-second timeout applies to reads, so it bounds the blocking reads in
			// readPacket but not the connect in the constructor above.
			socketConnection.setSoTimeout(20000);

			if(socketConnection != null) {
				return true;
			} 
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			closeTCPConnection();
			return false;
		} catch (Exception e){			
			e.printStackTrace();
			closeTCPConnection();	
			return false;
		}

		return false;
	}
	
	/**
	 * The order of writes is the wire layout: GID goes out as 4 little-endian bytes, appType as 1
	 * byte, and each string is padded with zeros or cut to its width. True is returned only after
	 * a full reply arrives and the flag is saved; any exception returns false without saving, so
	 * the next run tries again.
	 */
	public boolean sendPutProfile() {
		
		try {
			
			outputPacket = new GVOutputPacket();
			
			if(dataOutputStream == null)
				dataOutputStream = new DataOutputStream(socketConnection.getOutputStream());

			outputPacket.initCommand( AU_CS_APP_AUTH_IP_V2);
			outputPacket.writeString( udid, SIZE_OF_PHONE_UDID);
			outputPacket.writeInt( GID);
			outputPacket.writeByte( appType);
			outputPacket.writeString( deviceOsVersion, SIZE_OF_OS_VERSION);
			outputPacket.writeString( deviceType, SIZE_OF_DEVICE_TYPE);
			outputPacket.writeString( appVersion, SIZE_OF_APP_VERSION);
			outputPacket.writeString( deviceToken, SIZE_OF_DEVICE_TOKEN);
			
			buffer = null;
			flush();

			if(dataInputStream == null)
				dataInputStream = new DataInputStream(socketConnection.getInputStream());

			if (readPacket() == true) {
				
				saveProfileStatus();
				return true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * The two-byte length counts itself, so a 271-byte body goes out as 273 bytes with header 0x11
	 * 0x01 (273 = 0x0111). Only the low 16 bits of the length are sent. reset empties the builder
	 * after its bytes are taken.
	 */
	public void flush() throws Exception {
		buffer = outputPacket.toByteArray();
		outputPacket.reset();
		byte[] outputData = new byte[buffer.length + 2];
		int totalLength = buffer.length + 2;
		outputData[0] = (byte) ((totalLength >>> 0) & 0xff);
		outputData[1] = (byte) ((totalLength >>> 8) & 0xff);
		System.arraycopy(buffer, 0, outputData, 2, buffer.length);
		dataOutputStream.write(outputData, 0, totalLength);
		dataOutputStream.flush();
		buffer = null;
		outputData = null;
	}

	/**
	 * Reads the two-byte little-endian length, which includes the header, then reads exactly
	 * length-2 more bytes. For example, header 0x05 0x00 gives 5, so 3 body bytes follow: the
	 * command and the ack. A stream that ends early throws EOFException, a server that stays
	 * silent hits the socket timeout, and both return false.
	 */
	private boolean readPacket() {
		try {
			byte[] readTemp = new byte[1024];
			final int HEADER_LENGTH = 2;

			while (dataInputStream == null) {
				Thread.sleep(200);
			}

			dataInputStream.readFully(readTemp, 0, HEADER_LENGTH);
			int lowByte = readTemp[0];
			int highByte = readTemp[1];
			int length = (((lowByte & 0xff) << 0) | ((highByte & 0xff) << 8));
			byte[] inputData = new byte[length - HEADER_LENGTH];
			for (int index = 0; index < inputData.length; index++) {
				inputData[index] = 0;
			}
			dataInputStream.readFully(inputData, 0, length - HEADER_LENGTH);
			inputPacket = new GVInputPacket(inputData);
			
			// command and ack are read but not checked; any complete reply counts as success
			inputPacket.readShort(POS_COMMAND);
			inputPacket.readByte(POS_ACK);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Closes output, input, then the socket, nulling each one so that openTCPConnection and the
	 * lazy stream creation in sendPutProfile start fresh. On an exception all three are nulled
	 * anyway. After each successful close the caller waits half a second.
	 */
	public boolean closeTCPConnection() { 		
        try { 
			if(dataOutputStream != null) {
				dataOutputStream.close();
				dataOutputStream = null;
			}

			if(dataInputStream != null) {
				dataInputStream.close();
				dataInputStream = null;
			} 

			if(socketConnection != null) {
				socketConnection.close(); 
				socketConnection = null;
			} 
			
			Thread.sleep(500);
			return true;
        } catch(Exception e) {      	
			e.printStackTrace(); 
			
			dataOutputStream = null;
			dataInputStream = null;
			socketConnection = null; 
        }
        return false;
	}
	
	/**
	 * Decodes little-endian values from a reply body. The next* methods advance curPosition; the
	 * read* methods take an absolute offset and leave curPosition unchanged.
	 */
	class GVInputPacket {
		
		public int curPosition = 0;
		public byte[] data;
		
		public GVInputPacket(byte[] data) {
			this.data = data;
		}
		
		public boolean nextBoolean() {
			return (data[curPosition ++] == 1)? true: false;
		}

		public byte nextByte() {
			return data[curPosition ++];
		}

		/**
		 * Masking each byte before shifting stops sign extension, so bytes 0xFF 0x00 give 255, not
		 * -1.
		 */
		public short nextShort() {
			int b0 = data[curPosition ++];
			int b1 = data[curPosition ++];
			return (short)((((b0 & 0xff) << 0) | ((b1 & 0xff) << 8)));
		}

		public int nextInt() {
			int b0 = data[curPosition ++];
			int b1 = data[curPosition ++];
			int b2 = data[curPosition ++];
			int b3 = data[curPosition ++];
			return (((b0 & 0xff) << 0) | ((b1 & 0xff) << 8) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 24));
		}

		/**
		 * The first int fills bits 0-31 and the second fills bits 32-63. The 0xffffffffL mask
		 * keeps a negative low word from setting the high bits.
		 */
		public long nextLong() {
			long b0 = nextInt();
			long b1 = nextInt(); 
			return ((0xffffffffL & b1) << 32) | (0xffffffffL & b0);
		}

		/**
		 * Length-prefixed form that matches writeString(String): a 4-byte count, then that many
		 * bytes decoded with the platform charset. curPosition advances by len even when decoding
		 * fails.
		 */
		public String nextString() {
			String str = null;
			int len = nextInt();

			try { 
				str = new String(data, curPosition, len);
			}catch(Exception e) { 
			}
			
			curPosition += len;
			return str;
		}

		/**
		 * trim removes the trailing zero bytes written by writeString(str, len), because it strips
		 * every char at or below a space, including NUL.
		 */
		public String nextString(int len) {
			String str = null;
			try {
				str = new String(data, curPosition, len);
			}catch(Exception e) {
			}
			
			curPosition += len;
			return str.trim();
		}
		
		public byte[] nextData(int size) {
			byte[] ret = new byte[size];
			System.arraycopy(this.data, curPosition, ret, 0, size);
			curPosition += size;
			return ret;
		}

		
		public boolean readBoolean(int pos) {
			return (data[pos] == 1)? true: false;
		}
		
		public byte readByte(int pos) {
			return data[pos];
		}

		public short readShort(int pos) {
			int b0 = data[pos];
			int b1 = data[pos + 1];
			return (short)((((b0 & 0xff) << 0) | ((b1 & 0xff) << 8)));
		}

		public int readInt(int pos) {
			int b0 = data[pos];
			int b1 = data[pos + 1];
			int b2 = data[pos + 2];
			int b3 = data[pos + 3];
			return (((b0 & 0xff) << 0) | ((b1 & 0xff) << 8) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 24));
		}

		/**
		 * Big-endian, unlike readInt: bytes 00 00 01 02 give 258.
		 */
		public int readBigInt(int pos) {
			int b3 = data[pos];
			int b2 = data[pos + 1];
			int b1 = data[pos + 2];
			int b0 = data[pos + 3];
			return (((b0 & 0xff) << 0) | ((b1 & 0xff) << 8) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 24));
		}

		public long readLong(int pos) {
			long b0 = readInt(pos);
			long b1 = readInt(pos + 4);
			return ((0xffffffffL & b1) << 32) | (0xffffffffL & b0);
		}

		public String readString(int pos, int len) {
			String str = null;
			try {
				str = new String(data, pos, len);
			}catch(Exception e) {				
			}
			return str.trim();
		}

		public void printPacket(){
			System.out.print("packet = ");
			for(int i = 0; i < data.length; i++) {
				System.out.print("[" + i + "]" + data[i] + " ");
			}
		}
	}

	/**
	 * Collects bytes in memory. initCommand resets the buffer, so it must be called before any
	 * field is written.
	 */
	class GVOutputPacket {

		private ByteArrayOutputStream baos;

		public GVOutputPacket() {
			baos = new ByteArrayOutputStream();
		}

		public void reset() {
			this.baos.reset();
		}

		public byte[] toByteArray() {
			return this.baos.toByteArray();
		}

		public void initCommand(int command) {
			baos.reset();
			baos.write((command >>> 0) & 0xff);
			baos.write((command >>> 8) & 0xff);
		}

		public void writeBoolean(boolean v) {
			baos.write(v? 1: 0);
		}

		public void writeByte(byte v) {
			baos.write(v);
		}

		public void writeShort(short v) {
			baos.write((v >>> 0) & 0xff);
			baos.write((v >>> 8) & 0xff);
		}

		public void writeInt(int v) {
			baos.write((v >>> 0) & 0xff);
			baos.write((v >>> 8) & 0xff);
			baos.write((v >>> 16) & 0xff);
			baos.write((v >>> 24) & 0xff);
		}

		/**
		 * Writes the low byte first, matching nextLong and readLong.
		 */
		public void writeLong(long v) {
			baos.write((byte) ((v >>> 0) & 0xff));
			baos.write((byte) ((v >>> 8) & 0xff));
			baos.write((byte) ((v >>> 16) & 0xff));
			baos.write((byte) ((v >>> 24) & 0xff));
			baos.write((byte) ((v >>> 32) & 0xff));
			baos.write((byte) ((v >>> 40) & 0xff));
			baos.write((byte) ((v >>> 48) & 0xff));
			baos.write((byte) ((v >>> 56) & 0xff));
		}

		public void writeString(String str) {
			byte[] temp = str.getBytes();
			writeInt(temp.length);
			for(int i = 0; i < temp.length; i++) {
				baos.write(temp[i]);
			}
		}

		/**
		 * For example, "NONE" with len 10 writes its 4 bytes and then 6 zeros. Longer strings are
		 * cut at len bytes, which can split a multi-byte character.
		 */
		public void writeString(String str, int len) {
			byte[] temp = str.getBytes();
			for(int i = 0; i < len; i++) {
				if(i < temp.length) {
					baos.write(temp[i]);
				} else {
					baos.write(0);
				}
			}
		}

		public void writeData(byte[] src) {
			this.baos.write(src, 0, src.length);
		}

		public void writeData(byte[] src, int off, int len) {
			this.baos.write(src, off, len);
		}

		public void printPacket(){
			byte[] data = baos.toByteArray();
			System.out.print("packet = ");
			for(int i = 0; i < data.length; i++) {
				System.out.print("[" + i + "]" + data[i] + " ");
			}
		}
	}
	
}
