//Stores of the TaskCentre server
public class TCSTORETYPE
{
	public final static int STYP_CONFIG = 1;
}
