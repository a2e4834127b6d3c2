//Parameters of a system task; Param6 holds the OEM name after SYSTASK_GETOEMINFO
public class SYSTASKPARAMS
{
	public byte[] Param6;

	public static String byteArray2String(byte[] abyData)
	{
		return new String(abyData);
	}
}
