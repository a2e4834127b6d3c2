//System task codes of the TaskCentre server
public class TCDOSYSTASKCODE
{
	public final static int SYSTASK_GETOEMINFO = 1;
}
