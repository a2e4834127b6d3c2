//GUID of an entry type; the store finds entries by the GUID alone, so the name is not kept
public class TCGUID
{
	String m_strGUID;

	public TCGUID(String strGUID, String strName)
	{
		m_strGUID = strGUID;
	}
}
