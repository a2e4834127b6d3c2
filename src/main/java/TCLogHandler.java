/*
 * Writes a CSV event log. Init truncates the file and writes the header, CreateLogEntry appends
 * flushed rows, and Close ends it. The writer is static, so all instances share the last opened
 * file, and Init must run first.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class TCLogHandler {

	String strAgentDir;
	static BufferedWriter EventLogFileHandle;
	
	void Init(String strEventLogFile)
	{
		try 
		{			
			FileWriter fstream = new FileWriter(strEventLogFile);
			
			String strTmp;
			EventLogFileHandle = new BufferedWriter(fstream);		
			strTmp = "\"Source\",\"Type\",\"Description\",\"Time\"";
			EventLogFileHandle.write(strTmp);
			EventLogFileHandle.newLine();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	void CreateLogEntry(String strSource, int nSeverity, String strMessage) throws IOException
	{		
		// Quotes are doubled, as CSV requires. Severity 0 maps to Error, 1 to Warning, and any
		// other value to Information.
		String strTmp = "\"" + strSource.replace("\"", "\"\"") + "\",";
		switch (nSeverity)
		{
		case 0:
			strTmp += "\"Error\",";
			break;
		case 1:
			strTmp += "\"Warning\",";
			break;
		default:
			strTmp += "\"Information\",";
		}	
				
		strTmp += "\"" + String.valueOf(strMessage).replace("\"", "\"\"") + "\",\"" + new Date() + "\"";
		EventLogFileHandle.write(strTmp);
		EventLogFileHandle.newLine();
		EventLogFileHandle.flush();		
	}
	
	void CreateLogEntry(Exception e, int nSeverity) throws IOException
	{
		String strTrace = "";
		
		StackTraceElement[] objStackTraceEl = e.getStackTrace();
		// Each frame adds class.method and a backslash, giving for example A.run\B.main\ as the
		// Source column.
		for(int i=0;i<objStackTraceEl.length;i++){
			strTrace += objStackTraceEl[i].getClassName();
			strTrace += ".";
			strTrace += objStackTraceEl[i].getMethodName();
			strTrace += "\\";
		}
		CreateLogEntry(strTrace, nSeverity, e.getMessage());
	}
	
	void Close() throws IOException
	{
		EventLogFileHandle.flush();
		EventLogFileHandle.close();
	}
	
}
