package com.galtalor.Tiles.MobileSync;

import com.telrodor.simplitecapp.util.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Pairing with the desktop companion: one SyncMessage each way over TCP port 10200, the connection
 * closed after the answer (as TelrodorService sends its summary message). The answer's SyncRequest
 * names the share and its password (shareData), which SyncUploader then uses for the SMB upload.
 */
public class SyncClient
{
	private final PacketChannel channel;
	private final DeviceInfo account;
	private String host = "";
	private String key = "";
	private SyncMessage response = null;
	private boolean connected = false;
	private boolean done = false;
	private Socket socket = null;

	public SyncClient(PacketChannel channel, DeviceInfo account)
	{
		this.channel = channel;
		this.account = account;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getHost()
	{
		return host;
	}

	/**
	 * The server label chosen by the user; sent as the module identificator.
	 */
	public void setKey(String key)
	{
		this.key = key;
	}

	public DeviceInfo getAccount()
	{
		return account;
	}

	public SyncMessage getResponse()
	{
		return response;
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * True when the server answered but named no share: it refused the pairing.
	 */
	public boolean isDone()
	{
		return done;
	}

	public void reset()
	{
		connected = false;
		response = null;
		closeSocket();
	}

	/**
	 * Blocking: sends the sync request with the stored pairing blob and reads the answer. A new
	 * share password is stored through the channel.
	 */
	public void runSyncLoop()
	{
		connected = false;
		done = false;
		response = null;

		SyncMessageCodec codec = new SyncMessageCodec();
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, 10200), 3000);
			socket.setSoTimeout(10000);

			SyncMessage request = new SyncMessage();
			request.moduleIdentificator = key;
			request.syncRequest = new SyncRequest();
			if (account != null)
			{
				request.syncRequest.deviceId = account.getSafeId();
				request.syncRequest.deviceName = account.deviceName;
			}
			request.syncRequest.deviceIp = socket.getLocalAddress().getHostAddress();
			byte[] blob = (channel != null) ? channel.readBytes() : null;
			if (blob != null)
				request.syncRequest.shareData = new String(blob, "UTF-8");

			OutputStream out = socket.getOutputStream();
			out.write(codec.encode(request));
			out.flush();
			socket.shutdownOutput();

			SyncMessage answer = codec.decode(readAll(socket.getInputStream()));
			if (answer != null && answer.syncRequest != null && answer.syncRequest.share != null && answer.syncRequest.share.isEmpty() == false)
			{
				response = answer;
				connected = true;
				if (channel != null && answer.syncRequest.shareData != null)
					channel.verify(answer.syncRequest.shareData.getBytes("UTF-8"));
			}
			else if (answer != null)
				done = true;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeSocket();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0)
			bytes.write(buffer, 0, read);
		return bytes.toByteArray();
	}

	private void closeSocket()
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			socket = null;
		}
	}
}
