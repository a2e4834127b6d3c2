//Reply of the TaskCentre server to RegisterAgent: the agent's logon
public class TCRegisterAgentReplyPacket extends TCData
{
	public String getUsernameStr()
	{
		return getTextChunk("USER");
	}

	public String getPasswordStr()
	{
		return getTextChunk("PASS");
	}
}
