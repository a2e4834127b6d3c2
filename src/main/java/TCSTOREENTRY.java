//Entry of a TaskCentre store: its id and its data
public class TCSTOREENTRY
{
	TCIWENTRYID	m_eid = new TCIWENTRYID();
	TCData		m_data;

	public TCData getData()
	{
		return m_data;
	}

	public TCIWENTRYID getEntryID()
	{
		return m_eid;
	}
}
