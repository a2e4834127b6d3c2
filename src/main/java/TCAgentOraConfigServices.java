/*
 * Loads and saves the Oracle agent's configuration as a Java properties file at the path given to
 * init, which must be called before read or write. read copies each key into a TCAgentOraConfig,
 * and write builds the properties from its fields and stores them. Both return 0 on success and 1
 * when the file can't be opened, read or written. read also returns 2 for a value it can't parse.
 * AgentEID travels as hex text, so an entry id survives a write followed by a read.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.Properties;

//Reads and writes oraconfig.cfg: key=value lines; a key that is absent leaves its field unset
public class TCAgentOraConfigServices
{
	String m_strFile;

	public void init(String strFile)
	{
		m_strFile = strFile;
	}

	public long read(TCAgentOraConfig agentConfig)
	{
		Properties props = new Properties();
		try
		{
			FileInputStream in = new FileInputStream(m_strFile);
			props.load(in);
			in.close();

			agentConfig.m_tcServer		= props.getProperty("TCServer");
			// A missing TCPort becomes 0, while a non-numeric one throws NumberFormatException, a
			// subclass of IllegalArgumentException that returns 2. Fields assigned before the
			// failing line keep their new values.
			agentConfig.m_tcPort		= Integer.parseInt(props.getProperty("TCPort", "0"));
			agentConfig.m_agentFolder	= props.getProperty("AgentFolder");
			agentConfig.m_agentName		= props.getProperty("AgentName");
			agentConfig.m_agentPass		= props.getProperty("AgentPass");
			agentConfig.m_MasterSvr		= props.getProperty("MasterSvr");
			agentConfig.m_SlaveSvr		= props.getProperty("SlaveSvr");
			agentConfig.m_pollingInterval = Integer.parseInt(props.getProperty("PollingInterval", "0"));
			if(props.getProperty("AgentEID") != null)
			{
				agentConfig.m_eidAgent = new TCIWENTRYID();
				// parseHex turns "0A1B" into the bytes 0x0A, 0x1B. Odd length or a non-hex
				// character throws IllegalArgumentException, which returns 2.
				agentConfig.m_eidAgent.m_abyID = HexFormat.of().parseHex(props.getProperty("AgentEID"));
			}
		}
		catch(IOException e)
		{
			// A missing file lands here too, as FileNotFoundException, and agentConfig is then
			// left untouched.
			return 1;
		}
		catch(IllegalArgumentException e)	// a value that can't be parsed
		{
			return 2;
		}
		return 0;
	}

	public long write(TCAgentOraConfig agentConfig)
	{
		Properties props = new Properties();
		Put(props, "TCServer", agentConfig.m_tcServer);
		Put(props, "TCPort", String.valueOf(agentConfig.m_tcPort));
		Put(props, "AgentFolder", agentConfig.m_agentFolder);
		Put(props, "AgentName", agentConfig.m_agentName);
		Put(props, "AgentPass", agentConfig.m_agentPass);
		Put(props, "MasterSvr", agentConfig.m_MasterSvr);
		Put(props, "SlaveSvr", agentConfig.m_SlaveSvr);
		Put(props, "PollingInterval", String.valueOf(agentConfig.m_pollingInterval));
		// With no entry id the AgentEID key is left out, so a later read leaves m_eidAgent unset.
		if(agentConfig.m_eidAgent != null)
		{
			Put(props, "AgentEID", HexFormat.of().formatHex(agentConfig.m_eidAgent.getBytes()));
		}
		try
		{
			FileOutputStream out = new FileOutputStream(m_strFile);
			props.store(out, "TaskCentre Oracle Agent configuration");
			out.close();
		}
		catch(IOException e)
		{
			return 1;
		}
		return 0;
	}

	void Put(Properties props, String strKey, String strValue)
	{
		if(strValue != null)
		{
			// A null value is skipped because Properties rejects null values. Its key is then
			// absent, and read gets null for it again.
			props.setProperty(strKey, strValue);
		}
	}
}
