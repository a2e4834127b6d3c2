import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

//STAND-IN for the Oracle database, which can't be had here: a JDBC driver that takes
//jdbc:oracle:thin:@host:port:sid and hands the connection on to an H2 TCP server in Oracle mode,
//jdbc:h2:tcp://host:port/sid;MODE=Oracle, with the same user and password. H2 does the work.
public class OracleStandInDriver implements Driver
{
	final static String PREFIX = "jdbc:oracle:thin:@";

	static
	{
		try
		{
			DriverManager.registerDriver(new OracleStandInDriver());
		}
		catch(SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String strUrl, Properties props) throws SQLException
	{
		if(!acceptsURL(strUrl))
			return null;
		String[] astrParts = strUrl.substring(PREFIX.length()).split(":");
		Properties logon = new Properties();	// H2 has no internal_logon (CONNECTAS)
		logon.setProperty("user", props.getProperty("user"));
		logon.setProperty("password", props.getProperty("password"));
		return new org.h2.Driver().connect("jdbc:h2:tcp://" + astrParts[0] + ":" + astrParts[1] + "/" + astrParts[2] + ";MODE=Oracle", logon);
	}

	public boolean acceptsURL(String strUrl)
	{
		return strUrl.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String strUrl, Properties props)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
