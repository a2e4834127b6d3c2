//GUIDs of the Oracle agent's entries in the TaskCentre configuration store
public class TCGUIDENTRYTYPE
{
	public final static String ETGUID_TCORAAGENT_GUID_CONFIG = "{3B7D52E1-6A0C-4F85-B2D9-71C4E08A56F3}";
	public final static String ETGUID_TCORAAGENT_GUID_GLOBAL = "{9E41C6A8-D25B-4073-8F1E-B6A0375D2C94}";
}
