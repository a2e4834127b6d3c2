import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

//STAND-IN for the TaskCentre server, which can't be had here: it answers the packets of
//TCClientConnectorServices on loopback from a configuration store that it keeps in memory.
//Start: java -cp target/classes:target/test-classes TCServerStandIn <port> <admin name> <admin password> <OEM name>
public class TCServerStandIn
{
	final static String	AGENT_GUID		= "{FCDE15AC-F8AD-4925-98040C781571232C}";
	final static long	E_FAIL			= 0x80004005L;
	final static long	E_NOTREGISTERED	= 0x8004020500000000L;

	static class ENTRY
	{
		String	strParent;
		long	lType;
		String	strGUID;
		TCData	data = new TCData();
	}

	String m_strAdminName;
	String m_strAdminPass;
	String m_strOEMName;
	Map<String, ENTRY> m_mapEntries = new LinkedHashMap<String, ENTRY>();	// by entry id
	Set<Long> m_setContexts = new HashSet<Long>();
	long m_lLastId = 0;

	public static void main(String[] args) throws IOException
	{
		new TCServerStandIn(args[1], args[2], args[3]).Run(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
	}

	public TCServerStandIn(String strAdminName, String strAdminPass, String strOEMName)
	{
		m_strAdminName	= strAdminName;
		m_strAdminPass	= strAdminPass;
		m_strOEMName	= strOEMName;
		// the entry that a TaskCentre server with the Oracle agent's part holds, at the root
		NewEntry("", TCENTRYTYPE.ET_APDROOT, TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL);
	}

	public void Run(ServerSocket server)
	{
		try
		{
			while(true)
			{
				Socket client = server.accept();
				new Thread(() -> Serve(client)).start();
			}
		}
		catch(IOException e)	// the server socket was closed
		{
		}
	}

	void Serve(Socket client)
	{
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
			while(true)
			{
				TCData request = new TCData();
				request.read(in);
				Answer(request).write(out);
				out.flush();
			}
		}
		catch(IOException e)	// the client went away
		{
		}
	}

	String NewEntry(String strParent, long lType, String strGUID)
	{
		ENTRY entry = new ENTRY();
		entry.strParent = strParent;
		entry.lType = lType;
		entry.strGUID = strGUID;
		String strId = "E" + (++m_lLastId);
		m_mapEntries.put(strId, entry);
		return strId;
	}

	synchronized TCData Answer(TCData request) throws IOException
	{
		TCData reply = new TCData();
		long hResult = 0;
		String strCommand = request.getTextChunk("CMND");
		if(strCommand.equals("SYST"))
		{
			if(request.getLongChunk("CODE") == TCDOSYSTASKCODE.SYSTASK_GETOEMINFO)
				reply.AddChunk("PRM6", m_strOEMName);
			else
				hResult = E_FAIL;
		}
		else if(strCommand.equals("LOGN"))
		{
			if(!m_strAdminName.equals(request.getTextChunk("NAME")) || !m_strAdminPass.equals(request.getTextChunk("PASS")))
				hResult = E_FAIL;
		}
		else if(strCommand.equals("REGA"))
		{
			String strId = NewEntry("", 0, AGENT_GUID);
			String strGUID = request.getTextChunk("GUID");
			m_mapEntries.get(strId).data.AddChunk("LKP1", strGUID.substring(1, strGUID.length() - 1) + "+" + request.getTextChunk("HOST"));
			reply.AddChunk("EID ", strId);
			reply.AddChunk("USER", request.getTextChunk("INST") + "@" + request.getTextChunk("HOST"));
			reply.AddChunk("PASS", UUID.randomUUID().toString());
		}
		else if(strCommand.equals("UNRG"))
		{
			ENTRY entry = m_mapEntries.get(request.getTextChunk("EID "));
			if(entry != null && entry.strGUID.equals(AGENT_GUID))
				m_mapEntries.remove(request.getTextChunk("EID "));
			else
				hResult = E_NOTREGISTERED;
		}
		else if(strCommand.equals("OPEN"))
		{
			int nCount = 0;
			for(Map.Entry<String, ENTRY> entry : m_mapEntries.entrySet())
			{
				if(entry.getValue().strGUID.equals(request.getTextChunk("GUID")))
				{
					reply.AddChunk("EID" + nCount, entry.getKey());
					reply.AddChunk("DAT" + nCount++, entry.getValue().data);
				}
			}
			reply.AddChunk("CONT", nCount);
		}
		else if(strCommand.equals("FIND"))
		{
			hResult = E_FAIL;
			for(Map.Entry<String, ENTRY> entry : m_mapEntries.entrySet())
			{
				ENTRY e = entry.getValue();
				if(e.strParent.equals(request.getTextChunk("PRNT")) && e.lType == request.getLongChunk("TYPE") && e.strGUID.equals(request.getTextChunk("GUID")))
				{
					m_setContexts.add(++m_lLastId);
					reply.AddChunk("CTX ", m_lLastId);
					reply.AddChunk("EID ", entry.getKey());
					reply.AddChunk("DATA", e.data);
					hResult = 0;
					break;
				}
			}
		}
		else if(strCommand.equals("CLOS"))
		{
			hResult = m_setContexts.remove(request.getLongChunk("CTX ")) ? 0 : E_FAIL;
		}
		else if(strCommand.equals("CREA"))
		{
			reply.AddChunk("EID ", NewEntry("", request.getLongChunk("TYPE"), request.getTextChunk("GUID")));
		}
		else if(strCommand.equals("SAVE"))
		{
			ENTRY entry = m_mapEntries.get(request.getTextChunk("EID "));
			if(entry != null)
			{
				entry.strParent = request.getTextChunk("PRNT");
				entry.data = request.getDataChunk("DATA");
			}
			else
				hResult = E_FAIL;
		}
		else
		{
			hResult = E_FAIL;
		}
		reply.AddChunk("HRES", hResult);
		return reply;
	}
}
