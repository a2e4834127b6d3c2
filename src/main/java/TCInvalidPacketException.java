//Checked exception of the TaskCentre client connector
public class TCInvalidPacketException extends Exception
{
}
