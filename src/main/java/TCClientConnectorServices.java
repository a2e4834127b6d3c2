/*
 * Holds one socket to the TaskCentre server, opened by the constructor, and exchanges TCData
 * packets over it. Each public call builds a request through Request, whose CMND chunk names the
 * command, then adds its parameters as chunks and passes it to Send. Send writes and flushes the
 * request, reads the reply and keeps its HRES value in m_hResult. Because m_hResult and
 * m_lastReceivedPacket are shared by every call, calls on one instance must not overlap. The CTX
 * handle from FindFirstByParentCTX is ended by CloseCTXHandle.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

//Client connector of the TaskCentre server: each call sends one request packet and reads one reply packet
public class TCClientConnectorServices
{
	/**
	 * HRES of the latest reply, overwritten by each Send; callers treat 0 as success.
	 */
	public long			m_hResult;
	public TCData		m_lastReceivedPacket;
	DataInputStream		m_in;
	DataOutputStream	m_out;

	// bSecure: this program only opens plain connections (false)
	public TCClientConnectorServices(TCAgentOraConfig agentConfig, boolean bSecure) throws IOException
	{
		// Connects at once, so an unknown host or a refused connection throws IOException out of
		// the constructor. Only the socket's two streams are kept.
		Socket socket = new Socket(agentConfig.m_tcServer, agentConfig.m_tcPort);
		m_in	= new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		m_out	= new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	TCData Request(String strCommand)
	{
		TCData request = new TCData();
		request.AddChunk("CMND", strCommand);
		return request;
	}

	TCData Send(TCData request, TCData reply) throws IOException, TCInvalidPacketException
	{
		request.write(m_out);
		// The output stream is buffered, so without this flush the request would stay in the
		// buffer and reply.read would wait for an answer to a request the server never got.
		m_out.flush();
		try
		{
			// A failed read (including an early end of stream) and a missing or non-numeric HRES
			// chunk all become TCInvalidPacketException. A dropped connection during the read
			// therefore surfaces as an invalid packet, not an IOException.
			reply.read(m_in);
			m_hResult = reply.getLongChunk("HRES");
		}
		catch(Exception e)
		{
			throw new TCInvalidPacketException();
		}
		// Set only after a reply parses, so a failed exchange leaves the previous packet here.
		m_lastReceivedPacket = reply;
		return reply;
	}

	public SYSTASKPARAMS DoSysTask(int nTaskCode, SYSTASKPARAMS params) throws IOException, TCInvalidPacketException
	{
		TCData request = Request("SYST");
		request.AddChunk("CODE", nTaskCode);
		TCData reply = Send(request, new TCData());
		if(m_hResult != 0)
			return null;
		// params is filled in place and returned; a reply without PRM6 leaves Param6 null.
		params.Param6 = reply.getChunk("PRM6");
		return params;
	}

	public TCData LogonNamedEx(String strName, String strPassword) throws IOException, TCInvalidPacketException
	{
		TCData request = Request("LOGN");
		request.AddChunk("NAME", strName);
		request.AddChunk("PASS", strPassword);
		TCData reply = Send(request, new TCData());
		return (m_hResult == 0) ? reply : null;
	}

	public long RegisterAgent(String strGUID, String strHost, String strInstance, TCIWENTRYID eidAgent) throws IOException, TCInvalidPacketException
	{
		TCData request = Request("REGA");
		request.AddChunk("GUID", strGUID);
		request.AddChunk("HOST", strHost);
		request.AddChunk("INST", strInstance);
		// The id is taken from the reply whatever m_hResult is. The reply type lets callers read
		// the logon it carries through m_lastReceivedPacket.
		eidAgent.m_abyID = Send(request, new TCRegisterAgentReplyPacket()).getChunk("EID ");
		return m_hResult;
	}

	public long UnregisterAgent(TCIWENTRYID eidAgent) throws IOException, TCInvalidPacketException, TCNullParameterException
	{
		// Checked before anything is sent, so a null id leaves the connection untouched.
		if(eidAgent == null)
			throw new TCNullParameterException();
		TCData request = Request("UNRG");
		request.AddChunk("EID ", eidAgent.getBytes());
		Send(request, new TCData());
		return m_hResult;
	}

	public TCSTOREENTRY[] OpenMultipleEntriesByGUID(int nStore, TCGUID guid) throws IOException, TCInvalidPacketException
	{
		TCData request = Request("OPEN");
		request.AddChunk("STOR", nStore);
		request.AddChunk("GUID", guid.m_strGUID);
		TCData reply = Send(request, new TCData());
		// CONT gives the entry count and entry i sits under "EID"+i and "DAT"+i, so a CONT of "2"
		// reads EID0, DAT0, EID1 and DAT1. m_hResult is not consulted, and a reply without CONT
		// throws here.
		TCSTOREENTRY[] entries = new TCSTOREENTRY[(int)reply.getLongChunk("CONT")];
		for(int i = 0; i < entries.length; ++i)
		{
			entries[i] = new TCSTOREENTRY();
			entries[i].m_eid.m_abyID = reply.getChunk("EID" + i);
			entries[i].m_data = reply.getDataChunk("DAT" + i);
		}
		return entries;
	}

	// returns the context handle that CloseCTXHandle ends
	public long FindFirstByParentCTX(int nStore, TCIWENTRYID eidFolder, int nType, String strGUID, TCSTOREENTRY entry) throws IOException, TCInvalidPacketException
	{
		TCData request = Request("FIND");
		request.AddChunk("STOR", nStore);
		request.AddChunk("PRNT", eidFolder.getBytes());
		request.AddChunk("TYPE", nType);
		request.AddChunk("GUID", strGUID);
		TCData reply = Send(request, new TCData());
		// 0 stands for failure here and entry is left unchanged.
		if(m_hResult != 0)
			return 0;
		entry.m_eid.m_abyID = reply.getChunk("EID ");
		entry.m_data = reply.getDataChunk("DATA");
		// Pass this handle with the same store to CloseCTXHandle.
		return reply.getLongChunk("CTX ");
	}

	public long CloseCTXHandle(int nStore, long lContext) throws IOException, TCInvalidPacketException
	{
		TCData request = Request("CLOS");
		request.AddChunk("STOR", nStore);
		request.AddChunk("CTX ", lContext);
		Send(request, new TCData());
		return m_hResult;
	}

	public long CreateEntry(int nStore, int nType, String strGUID, TCIWENTRYID eidEntry) throws IOException, TCInvalidPacketException
	{
		TCData request = Request("CREA");
		request.AddChunk("STOR", nStore);
		request.AddChunk("TYPE", nType);
		request.AddChunk("GUID", strGUID);
		eidEntry.m_abyID = Send(request, new TCData()).getChunk("EID ");
		return m_hResult;
	}

	public long SaveEntry(int nStore, TCIWENTRYID eidEntry, TCIWENTRYID eidParent, long lPreceding, TCData data) throws IOException, TCInvalidPacketException
	{
		TCData request = Request("SAVE");
		request.AddChunk("STOR", nStore);
		request.AddChunk("EID ", eidEntry.getBytes());
		request.AddChunk("PRNT", eidParent.getBytes());
		request.AddChunk("PREC", lPreceding);
		// The nested TCData goes out as the bytes of its own write, which getDataChunk rebuilds at
		// the other end.
		request.AddChunk("DATA", data);
		Send(request, new TCData());
		return m_hResult;
	}
}
