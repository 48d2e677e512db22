/*
 * Sends a one-time device profile to a TCP server on a background thread, and records success in
 * the activity's private preferences so later runs skip the network. doInBackground checks the
 * "profiled" flag and connectivity, then opens the socket. It builds a fixed-layout request with
 * GVOutputPacket, adds a two-byte little-endian length to the front, and reads one reply framed
 * the same way into GVInputPacket. The socket and both data streams are instance fields shared by
 * open, send, read and close. Closing sets them back to null, so a later open builds a fresh
 * connection. The public profile fields must be set before execute, because sendPutProfile reads
 * them when it builds the request.
 */
package com.rentevo.illusia.lgu;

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

public class ProfileSender extends AsyncTask<String,String,String>
{

	/**
	 * Request command code, written as the first two body bytes by initCommand; 0x010E goes out as
	 * 0x0E then 0x01.
	 */
	private  static final int AU_CS_APP_AUTH_IP_V2     		= 0x0000010E;
	private  static final int AU_SC_APP_AUTH_IP_V2     		= 0x0000010F;

	private GVInputPacket inputPacket;
	private GVOutputPacket outputPacket;

	/**
	 * These defaults are sent when the caller sets nothing. Each string is cut or padded to its
	 * SIZE_OF constant below.
	 */
	public String udid = "NONE";
	public int GID = 0;
	public byte appType = 1;
	public String deviceOsVersion = "NONE";
	public String deviceType = "NONE";
	public String appVersion = "NONE";
	public String deviceToken = "NONE";

	/**
	 * Byte offsets into the reply body, after the length header: a short command at 0 and a
	 * one-byte ack at 2.
	 */
	private static final int POS_COMMAND     	  = 0;
	private static final int POS_ACK         	  = 2;

	/**
	 * Request body layout: 2 command bytes, then 128 + 4 + 1 + 10 + 16 + 10 + 100, for 271 bytes;
	 * with the header, 273 go on the wire.
	 */
	private static final int SIZE_OF_PHONE_UDID   = 128;
	private static final int SIZE_OF_GID   		  = 4;
	private static final int SIZE_OF_APP_TYPE     = 1;
	private static final int SIZE_OF_OS_VERSION   = 10;
	private static final int SIZE_OF_DEVICE_TYPE  = 16;
	private static final int SIZE_OF_SERVER_ADDR  = 16;
	private static final int SIZE_OF_APP_VERSION  = 10;
	private static final int SIZE_OF_DEVICE_TOKEN = 100;


	/**
	 * commit writes synchronously on this worker thread. It runs only after a full reply has been
	 * read.
	 */
	public void saveProfileStatus()
	{
		SharedPreferences preferences = NexusGLActivity.myActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putBoolean("profiled", true);
		prefEditor.commit();
	}

	private  boolean isProfileSaved()
	{
		SharedPreferences preferences = NexusGLActivity.myActivity.getPreferences(Context.MODE_PRIVATE);
		return preferences.getBoolean("profiled", false);
	}


	@Override
	protected String doInBackground(String... params)
	{
		// Once the flag is saved, the task returns at once without touching the network.
		if(isProfileSaved() == false)
		{
			if(isNetAvailable())
			{
				if(openTCPConnection())
					sendPutProfile();
				// Runs even when opening failed, so any partly built socket or stream fields are
				// cleared.
				closeTCPConnection();
			}

		}
		return null;
	}


	protected void onProgressUpdate(Integer... values)
	{

	}

	protected void onPostExecute(Long result)
	{

	}


	private static boolean isNetAvailable()
	{
		 boolean _reachable = false;
		 // getActiveNetworkInfo gives null when there is no default network, which counts as
		 // unreachable here.
		 ConnectivityManager conn_manager  = (ConnectivityManager)NexusGLActivity.myActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
		 if(network_info != null && network_info.isConnected())
		 {
		 	_reachable = true;
		 }
		 
		 return _reachable;
	}
	
	public boolean openTCPConnection()
	{
		// An open socket is reused rather than reconnected.
		if(socketConnection != null)
			return true;
		
		try
		{
			InetAddress serverAddr = InetAddress.getByName(ServerIP);
			// The constructor resolves and connects in one blocking step; the timeout set next
			// applies only to reads.
			socketConnection = new Socket(serverAddr, ServerPort);
			// A read waiting more than 20 seconds throws SocketTimeoutException, which readPacket
			// catches and turns into false.
			socketConnection.setSoTimeout(20000);
			return (socketConnection != null) ? true : false;
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			closeTCPConnection();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			closeTCPConnection();
		}
		return false;
	}		
	
	private DataOutputStream dataOutputStream;

	private DataInputStream dataInputStream;

			
	public boolean sendPutProfile()
	{	
		try
		{	
			outputPacket = new GVOutputPacket();
			if(dataOutputStream == null)
				dataOutputStream = new DataOutputStream(socketConnection.getOutputStream());
			
			// Clears the buffer, so the command must be the first thing written to the packet.
			outputPacket.initCommand(AU_CS_APP_AUTH_IP_V2);
			outputPacket.writeString(udid, SIZE_OF_PHONE_UDID);
			outputPacket.writeInt(GID);
			outputPacket.writeByte(appType);
			outputPacket.writeString(deviceOsVersion, SIZE_OF_OS_VERSION);
			outputPacket.writeString(deviceType, SIZE_OF_DEVICE_TYPE);
			outputPacket.writeString(appVersion, SIZE_OF_APP_VERSION);
			outputPacket.writeString(deviceToken, SIZE_OF_DEVICE_TOKEN);
			
			buffer = null;

			// The request is fully sent before the input stream is opened and the reply is
			// awaited.
			flush();
			
			if(dataInputStream == null)
				dataInputStream = new DataInputStream(socketConnection.getInputStream());

			// A complete framed reply counts as success, and saving the flag stops the profile
			// from being sent again.
			if(readPacket())
			{
				saveProfileStatus();
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
			
		return false;
	}
	
	private static byte[] buffer;  //버퍼.

	public void flush() throws Exception
	{
		buffer = outputPacket.toByteArray();
		outputPacket.reset();
		
		// The length includes its own two header bytes: a 271-byte body gives 273 (0x111), sent as
		// 0x11 then 0x01. Only the low 16 bits fit in the header.
		final int totalLength = buffer.length + HEADER_LENGTH;
		byte[] outputData = new byte[totalLength];
		
		outputData[0] = (byte)((totalLength >>> 0) & 0xFF);
		outputData[1] = (byte)((totalLength >>> 8) & 0xFF);
		
		System.arraycopy(buffer, 0, outputData, HEADER_LENGTH, buffer.length);		
		dataOutputStream.write(outputData, 0, totalLength);
		
		dataOutputStream.flush();

		buffer = null;
		outputData = null;
	}
	
	private final static int HEADER_LENGTH = 2;
	
	private boolean readPacket()
	{
		try
		{
			byte[] readTemp;

			// sendPutProfile sets the stream before calling, so this loop normally breaks on its
			// first pass.
			while (true)
			{
				if( dataInputStream != null )
				{
					break;
				}

				Thread.sleep(200);
			}

			readTemp = new byte[1024];

			// readFully blocks until both header bytes arrive, or throws on end of stream or
			// timeout.
			dataInputStream.readFully(readTemp, 0, HEADER_LENGTH);

			int ch1 = readTemp[ 0 ];
			int ch2 = readTemp[ 1 ];
			// Little-endian and including the header: bytes 0x05, 0x00 give 5, leaving a 3-byte
			// body for the command and ack. A length below 2 makes the array size negative, and
			// that exception returns false.
			final int length = ((ch1 & 0xFF) << 0) | ((ch2 & 0xFF) << 8);
			
			byte[] inputData = new byte[length - HEADER_LENGTH];
			
			for(int i=0; i < inputData.length; i++)
				inputData[i] = 0;
			
			// Waits for the whole body; a reply cut short throws, and readPacket returns false.
			dataInputStream.readFully(inputData, 0, length - HEADER_LENGTH); //0번 위치에 지정된 길이만큼만 읽어오기 위해서..
			
			inputPacket = new GVInputPacket(inputData);

			inputPacket.readShort(POS_COMMAND);
			inputPacket.readByte(POS_ACK);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Streams are closed before the socket. Each field is nulled so that openTCPConnection
	 * connects again.
	 */
	public boolean closeTCPConnection()
	{
		try
		{
			if(dataOutputStream != null)
			{
				dataOutputStream.close();
				dataOutputStream = null;
			}

			if(dataInputStream != null)
			{
				dataInputStream.close();
				dataInputStream = null;
			}

			if (socketConnection != null)
			{
				socketConnection.close();
				socketConnection = null;
			}
			
			// Waits half a second after closing, on the caller's thread.
			Thread.sleep(500);
		}
		catch (Exception ex)
		{
			// Whatever step failed, all three fields are dropped anyway and false is returned.
			ex.printStackTrace();
			dataOutputStream = null;
			dataInputStream = null;
			socketConnection = null;
			return false;
		}
		return true;
	}


	/** Profile server address */

	private String   ServerIP =  System.getProperty("illusia.profile.server", "203.0.113.37");
	private int      ServerPort = 32153;
	
	private Socket socketConnection = null;


	/**
	 * Reads little-endian values from a reply body. The next methods advance curPosition, while
	 * the read methods take an absolute offset and leave curPosition alone.
	 */
	class GVInputPacket
	{
		public byte[] data;
		public int curPosition = 0;
		
		public GVInputPacket(byte[] data)
		{
			this.data = data;
		}	
		
		public boolean nextBoolean()
		{
			return data[curPosition++] == 0x01? true:false;
		}
		
		public byte nextByte()
		{
			return data[curPosition++];
		}
		
		public short nextShort()
		{
			final int b1 = data[curPosition++];
			final int b2 = data[curPosition++];
			// Low byte first: bytes 0x34, 0x12 give 0x1234.
			return (short)((b1 & 0xFF) << 0 | (b2 & 0xFF) << 8);	
		}
		
		public int nextInt()
		{
			final int  b1 = data[curPosition++];
			final int  b2 = data[curPosition++];
			final int  b3 = data[curPosition++];
			final int  b4 = data[curPosition++];

			return 	(b1 & 0xFF) << 0 | (b2 & 0xFF) << 8 |
					((b3 & 0xFF) << 16 | (b4 & 0xFF) << 24);		
		}
		
		public long nextLong()
		{
			final long v1 = nextInt();
			final long v2 = nextInt();			
			// The first int read is the low word and the second is the high word.
			return (((v2 & 0xFFFFFFFFL) << 32) | (v1 & 0xFFFFFFFFL));		
		}
		
		public String nextString()
		{
			final int len = nextInt();			
			String str = null;
			
			try
			{
				// Decodes with the platform default charset. If the bounds are bad, str stays null
				// but curPosition still moves by len.
				str = new String(data, curPosition, len);
			} catch ( Exception e )
			{
			}
			
			curPosition += len;
			
			return str;
		}
		
		public String nextString( int len )
		{
			String str = null;
			
			try
			{
				str = new String(data, curPosition, len);
			} catch ( Exception e )
			{
			}
			
			curPosition += len;
			
			// trim removes the zero padding that writeString(str, len) adds, since it strips every
			// char at or below a space.
			return str.trim();
		}
		
		public byte[] nextData(int size)
		{
			byte[] ret = new byte[size];
			System.arraycopy(data, curPosition, ret, 0, size);
			curPosition += size;
			return ret;	
		}


		public boolean readBoolean(int pos)
		{
			return data[pos] == 0x01? true:false;
		}
		
		public byte readByte(int pos)
		{
			return data[pos];
		}
		
		public short readShort(int pos)
		{
			final int s1 = data[pos];
			final int s2 = data[pos + 1];			
			return (short)((s1 & 0xFF) << 0 | (s2 & 0xFF) << 8);
		}
		
		public int readInt(int pos)
		{	
			final int ch1 = data[pos++];
			final int ch2 = data[pos++];
			final int ch3 = data[pos++]; 
			final int ch4 = data[pos++];
			return (ch1 & 0xFF) << 0 | (ch2 & 0xFF) << 8 | ((ch3 & 0xFF) << 16 | (ch4 & 0xFF) << 24);			
		}
		
		/**
		 * Big-endian, unlike readInt: bytes 00 00 01 02 give 0x0102, which is 258.
		 */
		public int readBigInt(int pos)
		{	
			final int ch4 = data[pos++];
			final int ch3 = data[pos++];
			final int ch2 = data[pos++]; 
			final int ch1 = data[pos++];
			return (ch1 & 0xFF) << 0 | (ch2 & 0xFF) << 8 | ((ch3 & 0xFF) << 16 | (ch4 & 0xFF) << 24);			
		}
		
		public long readLong(int pos)
		{
			final long v1 = readInt(pos);
			final long v2 = readInt(pos + 4);
			return ((v1 & 0xFFFFFFFFL) | ((v2 & 0xFFFFFFFFL) << 32));	
		}
		
		public String readString(int pos, int len)
		{
			String str = null;
			
			try
			{
				str = new String(data, pos, len);
			} catch ( Exception e )
			{
			}
			
			return str.trim();
		}

		public void printPacket()
		{
			System.out.print("packet = ");
			for(int i=0; i < this.data.length; i++)
			{
				System.out.print("["+i+"]"+this.data[i]+" ");
			}
		}		
	}


	/**
	 * Builds a request body in a growable in-memory buffer, writing every number low byte first.
	 */
	class GVOutputPacket
	{
		private ByteArrayOutputStream baos;

		public GVOutputPacket()
		{
			baos = new ByteArrayOutputStream();
		}

		public void reset()
		{
			baos.reset();
		}
		
		public byte[] toByteArray()
		{
			return baos.toByteArray();
		}
		
		public void initCommand(int command)
		{
			baos.reset();
			
			baos.write((command >>> 0) & 0xFF);
			baos.write((command >>> 8) & 0xFF);
		}
		
		public void writeBoolean( boolean v )
		{
			baos.write( v ? 0x01 : 0x00 );
		}
		
		public void writeByte( byte v )
		{
			baos.write(v);
		}
		
		public void writeShort( short v )
		{
			baos.write((v >>>  0) & 0xFF);
			baos.write((v >>>  8) & 0xFF);
		}
		
		public void writeInt( int v )
		{
			baos.write((v >>>  0) & 0xFF);
			baos.write((v >>>  8) & 0xFF);
			baos.write((v >>> 16) & 0xFF);
			baos.write((v >>> 24) & 0xFF);
		}
		
		public void writeLong( long v )
		{
			baos.write((byte)((v >>> 0) & 0xFF));
			baos.write((byte)((v >>> 8) & 0xFF));
			baos.write((byte)((v >>> 16) & 0xFF));
			baos.write((byte)((v >>> 24) & 0xFF));
			baos.write((byte)((v >>> 32) & 0xFF));
			baos.write((byte)((v >>> 40) & 0xFF));
			baos.write((byte)((v >>> 48) & 0xFF));
			baos.write((byte)((v >>> 56) & 0xFF));
		}
		
		public void writeString( String str )
		{			
			// The length prefix counts encoded bytes in the default charset, not characters.
			final byte[] temp = str.getBytes();
			writeInt(temp.length);			
			for(int i=0; i < temp.length; i++)
				baos.write(temp[i]);
		}
		
		/**
		 * Always writes exactly len bytes. A longer string is cut off, and "NONE" with len 10
		 * gives 4 text bytes and 6 zeros.
		 */
		public void writeString( String str, int len )
		{
			final byte[] temp = str.getBytes();	
			
			// pad with zero bytes up to the fixed field length
			for(int i=0; i < len; i++)
			{
				if ( i < temp.length)
					baos.write(temp[i]);
				else
					baos.write(0);
			}
		}
		
		public void writeData(byte[] src)
		{
			baos.write(src, 0, src.length);
		}
		
		public void writeData(byte[] src, int off, int len)
		{
			baos.write(src, off, len);
		}
		
		public void printPacket()
		{
			byte[] data = baos.toByteArray();
			System.out.print("packet = ");
			for(int i=0; i < data.length; i++)
			{
				System.out.print("["+i+"]"+data[i]+" ");
			}
		}	
	}

}
