//Checked exception of the TaskCentre client connector
public class TCNullParameterException extends Exception
{
}
