/*
 * Sends one framed request over a TCP socket to a host and port and reads back a framed reply,
 * optionally passing both payloads through an encryption exit loaded by reflection. The
 * constructor only stores the target and tries to load that exit. The first makeRequest call opens
 * the socket lazily, and it stays open for later calls until disConnect or an I/O failure runs
 * cleanUp. The two shorter makeRequest overloads funnel into the offset/length form. When tracing
 * is on, each sent and received payload is logged with a timestamp and a hex dump built from the
 * padding helpers.
 */
package com.milavik.XML;

import com.milavik.awd.IAWDEncryption;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;

public class AWDXMLComm
{
	private DataOutputStream _out = null;
	private DataInputStream _in  = null;
	/**
	 * Opened together with the two streams on the first makeRequest and dropped together by
	 * cleanUp; a null socket is what makes makeRequest connect again.
	 */
	private Socket _sock = null;
	private String _host = null;
	private int _port = 0;
	/**
	 * Static, so the tracing flag passed to the most recent constructor applies to every instance.
	 */
	private static boolean _fLog = false;
	private static PrintStream _psLog = null;
	private static String _logFileName = null;
	/**
	 * Stays null when the exit class cannot be found, and every null check in makeRequest then
	 * sends and returns the raw bytes.
	 */
	private IAWDEncryption _encryptionExit = null;
	
	public AWDXMLComm(String host, int port, boolean fLog) throws Exception
	{
		_host = host;
		_port = port;
		_fLog = fLog;
		_psLog = System.out;
		// A missing class is ignored so the object works without encryption; any other loading
		// failure is logged, printed and rethrown as a plain Exception carrying only the message.
		try
		{
			// optional encryption exit; absence of the class means no encryption
			_encryptionExit = (IAWDEncryption)Class.forName("JAWDEncryption").newInstance();
		}
		catch (java.lang.IllegalAccessException e)
		{
			_psLog.println("AWDXMLComm (LoadEncryptionExitClass) - " + e.getMessage());
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		catch (java.lang.InstantiationException e)
		{
			_psLog.println("AWDXMLComm (LoadEncryptionExitClass) - " + e.getMessage());
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		catch (java.lang.ClassNotFoundException e)
		{
		}
		catch (Exception e)
		{
			_psLog.println("AWDXMLComm (LoadEncryptionExitClass) - " + e.getMessage());
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}
	
	public void disConnect()
	{
		cleanUp();
	}
	
	/**
	 * Close errors are swallowed because the connection is being discarded anyway; after this runs
	 * the instance also no longer holds a host or an encryption exit.
	 */
	private void cleanUp()
	{
		try
		{
			if (_sock != null)
				_sock.close();
		}
		catch (IOException e)
		{
		}
		if (_host != null)
			_host = null;
		if (_in != null)
			_in = null;
		if (_out != null)
			_out = null;
		if (_sock != null)
			_sock = null;
		if (_encryptionExit != null)
			_encryptionExit = null;
		return;
	}
	
	/**
	 * Lets garbage collection close a socket the caller never disconnected.
	 */
	public void finalize()
	{
		disConnect();
	}
	
	public byte[] makeRequest(String request) throws Exception 
	{
		// Uses the platform default charset, so the bytes sent depend on the JVM's default
		// encoding.
		byte[] bData = request.getBytes();
		return makeRequest(bData);
	}
	
	public byte[] makeRequest(byte[] data) throws Exception
	{
		return makeRequest(data, 0, data.length);
	}

	public byte[] makeRequest(byte[] data, int offset, int length) throws Exception
	{
		IAWDEncryption.EncryptionObjDef encObj = null;
		IAWDEncryption.EncryptionObjDef encResult = null;
		String msg = null;
		try
		{
			// Only the first call, or the first after cleanUp, connects; output is buffered so the
			// twelve header bytes and the payload go out in one flush.
			if (_sock == null)
			{
				_sock = new Socket(_host, _port);
				_out = new DataOutputStream(new BufferedOutputStream(_sock.getOutputStream()));
				_in = new DataInputStream(_sock.getInputStream());
			}
			try
			{
				// Header is three big-endian ints: type 1, the payload length and options 0; the
				// length field is the caller's length, taken before the encryption exit runs.
				_out.writeInt(1); // request type
				_out.writeInt(length); // request input length
				_out.writeInt(0); // options
				
				if (_encryptionExit != null)
				{
					// Copies just the requested slice, so with offset 4 and length 10 the exit
					// sees bytes 4 to 13.
					encObj = new IAWDEncryption.EncryptionObjDef(Arrays.copyOfRange(data, offset, offset + length));
					if (encObj != null)
					{
						encResult = _encryptionExit.awdEncryptData(encObj, false);
						_out.write(encResult.getData(), 0, encResult.getData().length);
						encResult = null;
					}
					encObj = null;
				}
				else
				{
					_out.write(data, offset, length);
				}
				_out.flush();
				if (_fLog && _psLog != null)
				{
					Object[] logMsg ={getTimeStamp(), new Integer(length), _host};
					msg = new MessageFormat("[{0}] Sent {1} bytes to host {2}").format(logMsg); 
					_psLog.println(msg);
					// The trace shows the caller's bytes, not what the exit produced.
					dumpData(_psLog, data, offset, length);
					_psLog.println("");
					logMsg = null;
					msg = null;
				}
			}					
			catch (EOFException e)
			{
				// Send failures drop the connection before rethrowing, so a later call opens a new
				// socket instead of writing to the failed stream.
				cleanUp();
				Object[] eofMsg ={_host, e.getMessage()};
				msg = new MessageFormat("Problem sending data to Content Server {0}.(end of file exception) {1}").format(eofMsg);
				throw new Exception(msg);
			}			
			catch (IOException e)
			{
				cleanUp();
				Object[] ioMsg ={_host, e.getMessage()};
				msg = new MessageFormat("Connection issues while sending data to Content Server {0}.(IO exception) {1}.").format(ioMsg);
				throw new Exception(msg);			
			}
							
			byte[] inData = null;
			try
			{
				// Reply header is three ints: version, response length and a view length; the view
				// block follows the response, is read here to consume it, and only the response
				// bytes are returned. readFully throws EOFException if the peer closes before all
				// bytes arrive.
				int version = _in.readInt();
				int responseLength = _in.readInt(); // response output length (without view)
				int viewLength = _in.readInt(); // view length (not part of response output length)
				inData = new byte[responseLength];
				_in.readFully(inData);
				if (viewLength > 0)
				{
					byte[] viewData = new byte[viewLength];
					_in.readFully(viewData);
				}
				if (_fLog && _psLog != null)
				{
					Object[] logMsg ={getTimeStamp(), new Integer(responseLength), _host};
					msg = new MessageFormat("[{0}] Received {1} bytes from {2}.").format(logMsg);
					_psLog.println(msg);
					// Traces the reply as received, before the exit transforms it.
					dumpData(_psLog, inData, 0, inData.length);
					_psLog.println("");
					logMsg = null;				
				}
				if (_encryptionExit != null)
				{
					encObj = new IAWDEncryption.EncryptionObjDef(inData);
					if (encObj != null)
					{
						// The received bytes go through the same exit call with the same false
						// flag as the outgoing data, and its result replaces the returned array.
						encResult = _encryptionExit.awdEncryptData(encObj, false);
						inData = encResult.getData();
						encResult = null;
					}
					encObj = null;
				}
			}
			catch (EOFException e)
			{
				cleanUp();
				Object[] eofMsg ={_host, e.getMessage()};
				msg = new MessageFormat("Problem retrieving data from Content Server {0}.(end of file exception) {1}.").format(eofMsg);
				throw new Exception(msg);
			}
			catch (IOException e)
			{
				cleanUp();
				Object[] ioMsg ={_host, e.getMessage()};
				msg = new MessageFormat("Connection issues while retrieving data from Content Server {0}.(IO exception) {1}.").format(ioMsg);
				throw new Exception(msg);			
			}
			return inData;
		}
		catch (EOFException e)
		{
			// Reached by failures outside the inner blocks, chiefly opening the socket, since the
			// inner handlers already convert their errors to a plain Exception, which these
			// IOException clauses do not catch.
			e.printStackTrace();
			Object[] eofMsg ={e.getMessage()};			
			msg = new MessageFormat("Problem receiving data from the Content Server.(end of file exception). {0}.").format(eofMsg);
			throw new Exception(msg);		
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Object[] ioMsg ={e.getMessage()};
			msg = new MessageFormat("Could not make the connection to the Content Server.(IO exception). {0}.").format(ioMsg);
			throw new Exception(msg);			
		}		
	}
	
	/**
	 * Prints 16 bytes per row as two-digit hex followed by the characters in angle brackets, with
	 * control characters shown as a dot; rows break when the index i is a multiple of 16.
	 */
	private void dumpData(PrintStream out, byte[] data, int offset, int length)
	{
	  String line = new String();
	  String ch = new String();
	  out.println("Data:");
		for (int i = offset; i < offset + length; i++)
		{
			if ((i % 16) == 0 && i > 0)
			{
				synchronized (out)
				{
					out.println(line + "<" + ch + ">");
					line = "";
					ch = "";
				}
			}		
			line = line + rightJustify(Integer.toHexString(data[i] & 0xff), 2, '0') + " ";
			if (Character.getType((char)data[i]) == Character.CONTROL)
				ch = ch + ".";
			else
				ch = ch + (char)data[i];
		}
		if (ch.length() > 0)
		{
			synchronized (out)
			{
				// Pads the final partial row so the character column lines up: with 5 bytes left,
				// 3*(16-5)=33 spaces stand in for the 11 missing hex cells and the text is padded
				// to 16.
				out.println(line + leftJustify("", 3 * (16 - ch.length()), ' ') + "<" + leftJustify(ch, 16, ' ') + ">");
			}	
		}
		line = null;
		ch = null;
	}				

	private String getTimeStamp()
	{
		Calendar timeStamp = Calendar.getInstance();
		// Builds year-month-day-hour-minute-second.millis; MONTH is zero-based, hence the +1, and
		// milliseconds are padded to four digits, so 7 ms prints as 0007.
		String sTimeStamp = rightJustify(String.valueOf(timeStamp.get(Calendar.YEAR)), 4, '0') + "-" + rightJustify(String.valueOf(timeStamp.get(Calendar.MONTH) + 1), 2, '0') + "-" + rightJustify(String.valueOf(timeStamp.get(Calendar.DAY_OF_MONTH)), 2, '0') + "-" + rightJustify(String.valueOf(timeStamp.get(Calendar.HOUR_OF_DAY)), 2, '0') + "-" + rightJustify(String.valueOf(timeStamp.get(Calendar.MINUTE)), 2, '0') + "-" + rightJustify(String.valueOf(timeStamp.get(Calendar.SECOND)), 2, '0') + "." + rightJustify(String.valueOf(timeStamp.get(Calendar.MILLISECOND)), 4, '0');
		timeStamp = null;
		return sTimeStamp;
	}

	/**
	 * Pads on the left to exactly fillLength, and a longer value is cut to its first fillLength
	 * characters, e.g. ("7",2,'0') gives "07" and ("12345",4,'0') gives "1234".
	 */
	private String rightJustify(String sVal, int fillLength, char fillChar)
	{
		int pad;
		if (((pad = fillLength - sVal.length()) < 0))
			pad = 0;
		char[] chars = new char[fillLength];
		java.util.Arrays.fill(chars, fillChar);
		
		if (sVal != null)
		{
			sVal.getChars(0, (fillLength > sVal.length() ? sVal.length() : fillLength), chars, pad);
		}
		return new String(chars);
	}

	/**
	 * Pads on the right to exactly fillLength and truncates longer input, e.g. ("ab",4,' ') gives
	 * "ab  "; an empty string yields fillLength fill characters.
	 */
	private static String leftJustify(String sVal, int fillLength, char fillChar)
	{
		char[] chars = new char[fillLength];
		java.util.Arrays.fill(chars, fillChar);
		if (sVal != null)
		{
			sVal.getChars(0, (fillLength > sVal.length() ? sVal.length() : fillLength), chars, 0);
		}
		return new String(chars);
	}
}
