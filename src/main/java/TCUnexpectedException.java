//Checked exception of the TaskCentre client connector
public class TCUnexpectedException extends Exception
{
}
