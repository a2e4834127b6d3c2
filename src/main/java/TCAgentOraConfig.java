//Configuration of the Oracle agent, as oraconfig.cfg holds it
public class TCAgentOraConfig
{
	public String		m_tcServer;
	public int			m_tcPort;
	public String		m_agentFolder;
	public String		m_agentName;
	public String		m_agentPass;
	public String		m_MasterSvr;
	public String		m_SlaveSvr;
	public TCIWENTRYID	m_eidAgent;
	public int			m_pollingInterval;
}
