/*
 * Runs TCInstallerMain as a separate JVM in a temporary folder under target. Each run feeds the
 * program its typed input, then checks the exit status, the console text, the files laid out and
 * the entries left in an in-memory configuration store served over loopback. setUp starts that
 * server on a free port and builds the agent zip, the config and the driver files a run needs, and
 * tearDown closes the socket, which ends the server's accept loop. Install, Uninstall and
 * RegisteredAgent wrap the common runs and lookups.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//Runs the installer as its users do: a java child process in a scratch folder, against the stand-ins
public class TCInstallerMainTest
{
	/**
	 * The rule removes the folder after each test, so one test's install never reaches the next.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder(new File("target"));

	/**
	 * JUnit builds the test class afresh for each test method, so every test starts with a store
	 * that holds only the ET_APDROOT entry; Install succeeds only with the password given here.
	 */
	TCServerStandIn	m_standIn = new TCServerStandIn("Administrator", "secret", "Acme Oracle Agent");
	ServerSocket	m_serverSocket;
	Path			m_dir;
	String			m_strInput = "";	// what the user types

	@Before
	public void setUp() throws Exception
	{
		// Port 0 takes any free port, and tests read it back with getLocalPort for -TC_PORT.
		m_serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The thread blocks in accept until tearDown closes the socket.
		new Thread(() -> m_standIn.Run(m_serverSocket)).start();
		m_dir = m_folder.getRoot().toPath().toAbsolutePath();

		// the OS package, with a script that records its argument and fails without one
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(m_dir.resolve("TCOracleAgent.zip").toFile()));
		// Only the last entry opened, bin/TCOraAgent, receives the script bytes written after the
		// loop; the folders and bin/wrapper stay empty.
		for(String strName : new String[] {"TCOracleAgent/", "TCOracleAgent/bin/", "TCOracleAgent/conf/", "TCOracleAgent/bin/wrapper", "TCOracleAgent/bin/TCOraAgent"})
		{
			zip.putNextEntry(new ZipEntry(strName));
		}
		// The log path is relative, and the tests read script.log from m_dir.
		zip.write("#!/bin/sh\n[ -z \"$1\" ] && exit 1\necho $1 >> script.log\n".getBytes());
		zip.putNextEntry(new ZipEntry("TCOracleAgent/conf/wrapper.conf"));
		// The install test expects this display name to be replaced by the OEM name the server
		// reports.
		zip.write("wrapper.ntservice.displayname=TaskCentre Oracle Agent\n".getBytes());
		zip.close();
		// Copied from the folder the tests run in, so setUp fails if that file is absent.
		Files.copy(Paths.get("oraconfig.cfg"), m_dir.resolve("oraconfig.cfg"));
		// These files are empty, because the install test checks only that classes12.zip lands in
		// bin.
		Files.createFile(m_dir.resolve("classes.jar"));
		Files.createFile(m_dir.resolve("classes12.zip"));
	}

	@After
	public void tearDown() throws Exception
	{
		m_serverSocket.close();
	}

	/**
	 * Starts a JVM from the same Java home with this test's class path and m_dir as working
	 * folder. It writes m_strInput and closes stdin, so any prompt reading past it sees end of
	 * input. All output, with stderr merged, is read before waitFor so a full pipe can't block the
	 * child, and the exit status is asserted with that output as the failure message.
	 */
	String Run(int nExpectedStatus, String... astrArgs) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "TCInstallerMain"));
		command.addAll(Arrays.asList(astrArgs));
		Process proc = new ProcessBuilder(command).directory(m_dir.toFile()).redirectErrorStream(true).start();
		proc.getOutputStream().write(m_strInput.getBytes());
		proc.getOutputStream().close();
		String strOutput = new String(proc.getInputStream().readAllBytes());
		assertEquals(strOutput, nExpectedStatus, proc.waitFor());
		return strOutput;
	}

	/**
	 * -CREATE_DIR=Y creates "my dest" (a name with a space) without a prompt; only the admin
	 * password varies between callers.
	 */
	String Install(String strPassword) throws Exception
	{
		return Run(0, "-install", "-TCOracleAgent.zip", "-TCOraAgent", "-TC_ADDRESS=localhost", "-TC_PORT=" + m_serverSocket.getLocalPort(),
				"-ADMIN_NAME=Administrator", "-ADMIN_PASSWORD=" + strPassword, "-DEST_DIR=my dest", "-CREATE_DIR=Y", "-ORA_INSTANCE_NAME=ORCL");
	}

	String Uninstall() throws Exception
	{
		return Run(0, "-uninstall", "-TCOracleAgent.zip", "-TCOraAgent");
	}

	/**
	 * Looks the agent up by GUID instead of by entry id; null means no agent entry is left.
	 */
	TCServerStandIn.ENTRY RegisteredAgent()
	{
		return m_standIn.m_mapEntries.values().stream().filter(e -> e.strGUID.equals(TCServerStandIn.AGENT_GUID)).findFirst().orElse(null);
	}

	@Test
	public void usageLine() throws Exception
	{
		// With no arguments the program prints its usage and still exits with 0.
		assertTrue(Run(0).contains("Usage: TCOraInstaller -[INSTALL/UNINSTALL] -[OSPCKG] -[SCRIPT]"));
	}

	@Test
	public void installRegistersAndLaysOutTheAgent() throws Exception
	{
		// Enter at the create-directory question declines
		m_strInput = "\n";
		// Without -CREATE_DIR the program asks, and the empty answer leaves no folder. The next
		// Install on the same store succeeds, which shows this declined run registered no agent.
		Run(0, "-install", "-TCOracleAgent.zip", "-TCOraAgent", "-TC_ADDRESS=localhost", "-TC_PORT=" + m_serverSocket.getLocalPort(),
				"-ADMIN_NAME=Administrator", "-ADMIN_PASSWORD=secret", "-DEST_DIR=my dest", "-ORA_INSTANCE_NAME=ORCL");
		assertFalse(Files.exists(m_dir.resolve("my dest")));

		String strOutput = Install("secret");
		assertTrue(strOutput, strOutput.contains("Acme Oracle Agent Installer"));
		assertTrue(strOutput, strOutput.contains("Agent registration successfull.\nInstallation finished"));
		Path agentDir = m_dir.resolve("my dest/TCOracleAgent");
		assertTrue(Files.isRegularFile(agentDir.resolve("bin/classes12.zip")));
		assertTrue(Files.readString(agentDir.resolve("conf/wrapper.conf")).contains("displayname=Acme Oracle Agent"));
		// Only one line, start, appears, so the install ran the script once.
		assertEquals("start\n", Files.readString(m_dir.resolve("script.log")));
		// (?s) lets .* span the earlier lines, so only the last line must be the finished record,
		// with any non-empty fourth field.
		assertTrue(Files.readString(m_dir.resolve("Install.log")).matches("(?s).*\n\"Install\",\"Information\",\"Installation finished\",\"[^\"]+\"\n"));

		Properties config = new Properties();
		config.load(new FileInputStream(agentDir.resolve("bin/oraconfig.cfg").toFile()));
		// The server builds the user as INST@HOST from the registration request, so this shows the
		// program sent ORCL and this machine's host name.
		assertEquals("ORCL@" + InetAddress.getLocalHost().getHostName(), config.getProperty("AgentName"));
		assertTrue(config.getProperty("AgentPass").length() > 0);

		// the agent's entry, and its action provider data under the ET_APDROOT entry
		String strAgentId = new String(HexFormat.of().parseHex(config.getProperty("AgentEID")));
		assertEquals(TCServerStandIn.AGENT_GUID, m_standIn.m_mapEntries.get(strAgentId).strGUID);
		// The one ET_ACTIONPROVDATA entry must have been saved with the ET_APDROOT entry's id as
		// its parent.
		TCServerStandIn.ENTRY action = m_standIn.m_mapEntries.values().stream().filter(e -> e.lType == TCENTRYTYPE.ET_ACTIONPROVDATA).findFirst().get();
		assertEquals(TCENTRYTYPE.ET_APDROOT, m_standIn.m_mapEntries.get(action.strParent).lType);
		assertEquals(InetAddress.getLocalHost().getHostName(), action.data.getTextChunk(TChunks.ORATRIGCT_COMP));
		assertEquals("ORCL", action.data.getTextChunk(TChunks.ORATRIGCT_INST));
		assertEquals(strAgentId, action.data.getTextChunk(TChunks.ORATRIGCT_AEID));
		// The polling interval is stored as text, so 60 is compared as a string.
		assertEquals("60", action.data.getTextChunk(TChunks.ORATRIGCT_POLI));
	}

	@Test
	public void secondInstallIsRefused() throws Exception
	{
		Install("secret");
		String strOutput = Install("secret");
		// The missing "Installation finished" shows the second run stopped before laying anything
		// out.
		assertTrue(strOutput, strOutput.contains("The agent has already been installed. Please uninstall it first in order to reinstall."));
		assertFalse(strOutput.contains("Installation finished"));
	}

	@Test
	public void failedLogonStopsWithStatus50() throws Exception
	{
		// and leaves the agent that is installed
		Install("secret");
		// This run gives no destination, no instance name and no input, yet it must end with
		// status 50 after the logon failure.
		String strOutput = Run(50, "-install", "-TCOracleAgent.zip", "-TCOraAgent", "-TC_ADDRESS=localhost", "-TC_PORT=" + m_serverSocket.getLocalPort(),
				"-ADMIN_NAME=Administrator", "-ADMIN_PASSWORD=wrong");
		assertTrue(strOutput, strOutput.contains("Logon failed("));
		assertFalse(strOutput, strOutput.contains("NullPointerException"));
		assertNotNull(RegisteredAgent());
		assertTrue(Files.isRegularFile(m_dir.resolve("my dest/TCOracleAgent/bin/TCOraAgent")));
	}

	@Test
	public void uninstallDropsTriggersUnregistersAndRemovesFiles() throws Exception
	{
		// -ifNotExists lets the first connection below create the orcl database under m_dir/h2, on
		// a free port.
		Server h2 = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", m_dir.resolve("h2").toString()).start();
		try
		{
			Connection db = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + h2.getPort() + "/orcl;MODE=Oracle", "sa", "sa");
			// SCOTT is an admin user who owns the schema, so the logon named in the triggers file
			// can drop both triggers.
			db.createStatement().execute("CREATE USER SCOTT PASSWORD 'tiger' ADMIN; CREATE SCHEMA SCOTT AUTHORIZATION SCOTT; CREATE TABLE SCOTT.EMP(ID INT)");
			for(String strTrigger : new String[] {"T1", "T2"})
			{
				// The trigger bodies do nothing; only their presence in
				// INFORMATION_SCHEMA.TRIGGERS matters.
				db.createStatement().execute("CREATE TRIGGER SCOTT." + strTrigger + " AFTER INSERT ON SCOTT.EMP AS $$org.h2.api.Trigger create() { return new org.h2.api.Trigger() { "
						+ "public void fire(java.sql.Connection c, Object[] o, Object[] n) { } }; } $$");
			}
			Install("secret");
			// HOST,PORT,SID,USER,PASS and an empty CONNECTAS; appending ",T1" gives the seven
			// fields a trigger line needs, as in localhost,9092,orcl,SCOTT,tiger,,T1.
			String strLogon = "localhost," + h2.getPort() + ",orcl,SCOTT,tiger,";
			// a line whose logon no longer works, and a blank line, hold up no other trigger
			Files.writeString(m_dir.resolve("my dest/TCOracleAgent/bin/oratriggers.dat"), strLogon.replace("tiger", "old") + ",T0\n" + strLogon + ",T1\n" + strLogon + ",T2\n\n");

			String strOutput = Uninstall();
			assertTrue(strOutput, strOutput.contains("Agent unregistered successfully."));
			// T1 and T2 must be reported on consecutive lines in file order, each named with the
			// USER field as its schema.
			assertTrue(strOutput, strOutput.contains("Removing trigger 'SCOTT.T1'\nRemoving trigger 'SCOTT.T2'"));
			assertTrue(strOutput, strOutput.contains("Agent removed from system"));
			ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TRIGGERS");
			rs.next();
			// A count of zero shows that both triggers were dropped through the file's logon.
			assertEquals(0, rs.getInt(1));
			db.close();
		}
		finally
		{
			// Stopping in finally keeps a failed assertion from leaving the H2 port open.
			h2.stop();
		}
		assertNull(RegisteredAgent());
		// The script ran twice, once with start at install and once with stop at uninstall.
		assertEquals("start\nstop\n", Files.readString(m_dir.resolve("script.log")));
		assertFalse(Files.exists(m_dir.resolve("my dest")));
	}

	@Test
	public void uninstallOfAnAgentNotRegistered() throws Exception
	{
		// An AgentEID that names no entry in the store, so the server answers the unregister
		// request with E_NOTREGISTERED, and no triggers file is present.
		Files.writeString(m_dir.resolve("oraconfig.cfg"), "TCServer=localhost\nTCPort=" + m_serverSocket.getLocalPort() + "\nAgentFolder=dest/TCOracleAgent\nAgentEID=00\n");
		String strOutput = Uninstall();
		assertTrue(strOutput, strOutput.contains("Agent not registered"));
		assertTrue(strOutput, strOutput.contains("No triggers located"));
		assertTrue(strOutput, strOutput.contains("Agent removed from system"));

		// nor with the server unreachable: the files still go
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// This time the folder exists, so the run shows it is removed even when the server can't
		// be reached.
		Files.createDirectories(m_dir.resolve("dest/TCOracleAgent/bin"));
		Files.writeString(m_dir.resolve("oraconfig.cfg"), "TCServer=localhost\nTCPort=" + closed.getLocalPort() + "\nAgentFolder=dest/TCOracleAgent\nAgentEID=00\n");
		strOutput = Uninstall();
		assertTrue(strOutput, strOutput.contains("Agent Unregistration failure"));
		assertFalse(Files.exists(m_dir.resolve("dest")));
	}
}
