//One trigger of oratriggers.dat and the Oracle logon that reaches it
public class TCORAFILETRIGGERS
{
	public String HOST;
	public String PORT;
	public String SID;
	public String USER;
	public String PASS;
	public String CONNECTAS;	// empty for a plain logon, or a role such as SYSDBA
	public String TRIGGER;
}
