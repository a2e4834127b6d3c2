/*
 * Loads oratriggers.dat from the working folder into m_vecTriggers, one entry for each line that
 * has at least seven comma-separated fields; getTriggers returns 0 once the file is read and 1 on
 * an I/O failure.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

//Reads oratriggers.dat in the working folder: one trigger a line, HOST,PORT,SID,USER,PASS,CONNECTAS,TRIGGER
public class TCOraTriggersFileServices
{
	/**
	 * Each call to getTriggers appends to this vector, so a second call adds every line again.
	 */
	public Vector<TCORAFILETRIGGERS> m_vecTriggers = new Vector<TCORAFILETRIGGERS>();

	public long getTriggers()
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("oratriggers.dat"));
			String strLine;
			while((strLine = reader.readLine()) != null)
			{
				// The limit of -1 keeps trailing empty fields, so a line such as
				// h,1521,orcl,u,p,,T1 gives seven fields with an empty CONNECTAS.
				String[] astrFields = strLine.split(",", -1);
				if(astrFields.length < 7)
					continue;	// a blank or short line names no trigger
				TCORAFILETRIGGERS trigger = new TCORAFILETRIGGERS();
				trigger.HOST		= astrFields[0];
				trigger.PORT		= astrFields[1];
				trigger.SID			= astrFields[2];
				trigger.USER		= astrFields[3];
				trigger.PASS		= astrFields[4];
				trigger.CONNECTAS	= astrFields[5];
				trigger.TRIGGER		= astrFields[6];
				m_vecTriggers.add(trigger);
			}
			reader.close();
		}
		catch(IOException e)
		{
			// Triggers read before the failure stay in m_vecTriggers.
			return 1;
		}
		return 0;
	}
}
