import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

//Reads the Windows registry with Windows' own "reg query"
public class WinRegistry
{
	// hkey: the one root this program reads, 0x80000002 (HKEY_LOCAL_MACHINE)
	public static String readString(int hkey, String strKey, String strValueName) throws IOException
	{
		Process proc = Runtime.getRuntime().exec(new String[] {"reg", "query", "HKLM\\" + strKey, "/v", strValueName});
		BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		String strLine;
		while((strLine = reader.readLine()) != null)
		{
			// "    <name>    REG_SZ    <value>"
			String[] astrParts = strLine.trim().split("\\s{4}");
			if(astrParts.length == 3 && astrParts[0].equalsIgnoreCase(strValueName))
			{
				return astrParts[2];
			}
		}
		return null;
	}
}
