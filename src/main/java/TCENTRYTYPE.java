//Entry classes of the TaskCentre configuration store
public class TCENTRYTYPE
{
	public final static int ET_APDROOT			= 1;
	public final static int ET_ACTIONPROVDATA	= 2;
}
