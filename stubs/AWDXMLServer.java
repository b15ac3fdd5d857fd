// Stand-in for the AWD XML server, which can't be had here: not the real server. It answers each framed
// request with the request's own data and no view, many requests a connection, a thread a connection.
// Run: java stubs/AWDXMLServer.java PORT
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AWDXMLServer
{
	public static void main(String[] args) throws IOException
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true)
		{
			final Socket sock = server.accept();
			new Thread()
			{
				public void run()
				{
					try
					{
						DataInputStream in = new DataInputStream(sock.getInputStream());
						DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
						while (true)
						{
							in.readInt(); // request type
							byte[] data = new byte[in.readInt()];
							in.readInt(); // options
							in.readFully(data);
							out.writeInt(1); // version
							out.writeInt(data.length);
							out.writeInt(0); // no view
							out.write(data);
							out.flush();
						}
					}
					catch (IOException e)
					{
					}
					try
					{
						sock.close();
					}
					catch (IOException e)
					{
					}
				}
			}.start();
		}
	}
}
