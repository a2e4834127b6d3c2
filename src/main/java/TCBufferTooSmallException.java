//Checked exception of the TaskCentre client connector
public class TCBufferTooSmallException extends Exception
{
}
