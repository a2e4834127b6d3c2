/*
 * Keeps one Oracle connection, opened by init, which must succeed before dropTrigger or commit is
 * used. Auto-commit is off, so statements stay pending until commit. Each method returns 0 on
 * success or the SQLException's vendor code on failure.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

//JDBC calls on the Oracle database, through Oracle's thin driver on the classpath
public class TCJDBCServices
{
	Connection m_connection;

	public long init(String strHost, String strPort, String strSID, String strUser, String strPass, String strConnectAs)
	{
		Properties props = new Properties();
		props.setProperty("user", strUser);
		props.setProperty("password", strPass);
		// strConnectAs must not be null. An empty string gives a plain logon, and anything else is
		// passed as internal_logon, for example SYSDBA.
		if(strConnectAs.length() > 0)
		{
			props.setProperty("internal_logon", strConnectAs);
		}
		try
		{
			// Host "db1", port "1521" and SID "ORCL" give jdbc:oracle:thin:@db1:1521:ORCL.
			m_connection = DriverManager.getConnection("jdbc:oracle:thin:@" + strHost + ":" + strPort + ":" + strSID, props);
			m_connection.setAutoCommit(false);
		}
		catch(SQLException e)
		{
			return hResult(e);
		}
		return 0;
	}

	public long dropTrigger(String strTrigger)
	{
		try
		{
			m_connection.createStatement().execute("DROP TRIGGER " + strTrigger);
		}
		catch(SQLException e)
		{
			return hResult(e);
		}
		return 0;
	}

	public long commit()
	{
		try
		{
			m_connection.commit();
		}
		catch(SQLException e)
		{
			return hResult(e);
		}
		return 0;
	}

	long hResult(SQLException e)
	{
		// A vendor code of 0 becomes -1, so a failure never reads as the success value 0.
		return (e.getErrorCode() != 0) ? e.getErrorCode() : -1;
	}
}
