//Checked exception of the TaskCentre client connector
public class TCInvalidParameterException extends Exception
{
}
