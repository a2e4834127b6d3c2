//Entry id in a TaskCentre store; an empty id names the store's root
public class TCIWENTRYID
{
	byte[] m_abyID = new byte[0];

	public byte[] getBytes()
	{
		return m_abyID;
	}
}
