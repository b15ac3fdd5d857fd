package com.milavik.XML;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

// Test peer on a loopback port: answers each framed request with its data followed by a view, and keeps the data it
// was sent and the count of its open connections.
class EchoPeer extends Thread
{
	ServerSocket _server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	ByteArrayOutputStream _wire = new ByteArrayOutputStream();
	AtomicInteger _open = new AtomicInteger();
	volatile int _accepted = 0;

	EchoPeer() throws IOException
	{
		setDaemon(true);
		start();
	}

	public void run()
	{
		try
		{
			while (true)
			{
				final Socket sock = _server.accept();
				_open.incrementAndGet();
				_accepted++;
				new Thread()
				{
					public void run()
					{
						try
						{
							DataInputStream in = new DataInputStream(sock.getInputStream());
							DataOutputStream out = new DataOutputStream(sock.getOutputStream());
							while (true)
							{
								in.readInt();
								byte[] data = new byte[in.readInt()];
								in.readInt();
								in.readFully(data);
								_wire.write(data);
								out.writeInt(1);
								out.writeInt(data.length);
								out.writeInt(4);
								out.write(data);
								out.writeBytes("VIEW");
							}
						}
						catch (IOException e)
						{
							_open.decrementAndGet();
						}
					}
				}.start();
			}
		}
		catch (IOException e)
		{
		}
	}
}
