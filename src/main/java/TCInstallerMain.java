/*
 * Installs or removes a database agent from the console, driven by command-line arguments and
 * typed answers. main loads the shared configuration, parses the arguments and dispatches to
 * Install or Uninstall. Install registers the agent with the server, creates its configuration
 * store entries, copies files and writes the saved configuration, then runs the platform install
 * script and patches the start script. Uninstall unregisters the agent, runs the uninstall or stop
 * script, drops the recorded database triggers and removes files. Both paths read and update the
 * static m_agentConfig, so main must load it before either runs.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TCInstallerMain 
{
	/**
	 * Name of the configuration file, read in main and written by Install, relative to the working
	 * directory; Install also copies it into the agent's bin folder.
	 */
	final static String m_strCfgFile		= "oraconfig.cfg";
	/**
	 * Shared configuration filled by main's read; Install overwrites server, folder and credential
	 * fields, and Uninstall relies on the folder and agent entry id loaded here.
	 */
	static TCAgentOraConfig m_agentConfig 	= new TCAgentOraConfig ();
	static TCLogHandler		m_LogHandler	= new TCLogHandler();
	/**
	 * Script file name taken from the third argument; Uninstall uses it to find the uninstall or
	 * stop script under the agent's bin folder.
	 */
	static String			m_ScriptName;
	static String			m_OSpckg;

	/**
	 * Requires at least three arguments: the action, the OS package and the script name, each with
	 * a leading character that is dropped, followed by optional "-key=value" options.
	 */
	public static void main(String[] args) 
	{
		// Java version check. We require at least 1.6
		String strJavaVersion = System.getProperty("java.version");
		System.out.println("Detected java version: " + strJavaVersion);
		if(strJavaVersion.compareTo("1.6") < 0)
		{
			System.out.println("Oracle agent requires at least Java 1.6");
			try
			{
				System.in.read();
			}
			catch (Throwable w)
			{
			}
			return ;
		}

		m_LogHandler.Init("Install.log");
		TCAgentOraConfigServices agentConfigServices = new TCAgentOraConfigServices();
		agentConfigServices.init(m_strCfgFile);
		try
		{
			// A nonzero result stops the program, but an exception while reading is only logged
			// and the run continues with whatever the configuration holds.
			if(agentConfigServices.read(m_agentConfig) != 0)
			{
				m_LogHandler.CreateLogEntry("Main", 0, "Unable to read configuration file");
				return ;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				m_LogHandler.CreateLogEntry(e, 0);
			}
			catch(IOException ec)
			{
				ec.printStackTrace();
			}
		}

		// With two or fewer arguments, only the usage line is printed; an action other than
		// -INSTALL or -UNINSTALL does nothing.
		if(args.length > 2)
		{
			String strParam = args[0].toUpperCase();
			
			// substring(1) drops the leading dash, so "-linux" becomes "linux".
			m_OSpckg	= args[1].substring(1);
			m_ScriptName= args[2].substring(1);
			
			Map<String, String> cmdOptions = new HashMap<String, String>();
			
			for (int i = 3; i < args.length; ++i)
			{
				// Splitting on "=" ignores any option whose value itself contains "=", since that
				// gives more than two parts; for example "-DEST=/opt" stores key "DEST" with value
				// "/opt".
				String[] option = args[i].split("=");
				if (option.length == 2)
				{
					cmdOptions.put(option[0].substring(1), option[1]);
				}
			}
			
			if(strParam.compareTo("-INSTALL") == 0)
			{			
				Install(m_OSpckg, m_ScriptName, cmdOptions);
			}
			else if(strParam.compareTo("-UNINSTALL") == 0)
			{
				try
				{
					Uninstall();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					try
					{
						m_LogHandler.CreateLogEntry(e, 0);
					}
					catch(IOException ec)
					{
						ec.printStackTrace();
					}
				}
			}
		}
		else
		{
			System.out.println("Usage: TCOraInstaller -[INSTALL/UNINSTALL] -[OSPCKG] -[SCRIPT]");
			try
			{
				System.in.read();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Each step logs and continues on failure, so removal goes as far as it can even when the
	 * server cannot be reached or the script is missing; Install also calls this to undo a failed
	 * install.
	 */
	static void Uninstall() throws IOException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, TCUnexpectedException, TCBufferTooSmallException, TCNullParameterException, TCInvalidPacketException, InterruptedException
	{
		String strBanner		 = "/******************************************************************\n************ TaskCentre Oracle Agent Uninstaller ******************\n/******************************************************************\n";
		byte[] inputBuffer		 = new byte[300];	
		TCClientConnectorServices tcConnector = null;
		SYSTASKPARAMS	lsystaskparams = null;
		try
		{
			// Connection errors are swallowed; tcConnector then stays null, and unregistration
			// below reports -1 instead of throwing.
			tcConnector = new TCClientConnectorServices(m_agentConfig, false);
			lsystaskparams = tcConnector.DoSysTask(TCDOSYSTASKCODE.SYSTASK_GETOEMINFO, new SYSTASKPARAMS());
		}
		catch(Exception e)
		{
		}
		if (lsystaskparams != null)
		{
			strBanner = strBanner.replace("TaskCentre Oracle Agent", SYSTASKPARAMS.byteArray2String(lsystaskparams.Param6));
		}
		TCSynchronizedOutput.display(strBanner);
		
		m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Reading configuration file...");
		TCSynchronizedOutput.display("Reading configuration file...");
		TCInstallFilesServices instFilesServices = new TCInstallFilesServices();
		
		instFilesServices.Init(m_agentConfig.m_agentFolder, "TCOracleAgent.jar");
		
		long hResult = 0;
		
		m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Performing agent unregistration...");
		TCSynchronizedOutput.display("Performing agent unregistration...");
		hResult = (tcConnector != null) ? tcConnector.UnregisterAgent(m_agentConfig.m_eidAgent) : -1;	// -1: the server could not be reached
		if(hResult != 0)
		{
			// result code returned when the agent entry is not registered
			if(hResult == -9222243916449841152L)
			{
				m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Agent not registered");
				TCSynchronizedOutput.display("Agent not registered");
			}
			else
			{
				m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Agent Unregistration failure hResult = " + hResult);
				TCSynchronizedOutput.display("Agent Unregistration failure hResult = " + hResult);
			}
		}
		else
		{
			m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Agent unregistered successfully.");
			TCSynchronizedOutput.display("Agent unregistered successfully.");
		}
		
		m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Uninstalling...");
		TCSynchronizedOutput.display("Uninstalling...");
		File agentFolder = new File(m_agentConfig.m_agentFolder);
		
		String[] cmdline = {};
		
		// The dedicated Un-prefixed script is preferred; otherwise the install script is run with
		// "stop". If neither exists, no command is run.
		if (new File(agentFolder + "/bin/Un" + m_ScriptName).isFile())
		{
			cmdline = new String[] {agentFolder + "/bin/Un" + m_ScriptName};
		}
		else if (new File(agentFolder + "/bin/" + m_ScriptName).isFile())
		{
			cmdline = new String[] {agentFolder + "/bin/" + m_ScriptName, "stop"};
		}

		
		if (cmdline.length > 0)
		{
			// waitFor blocks until the script ends, so the agent has stopped before its files are
			// removed.
			Runtime.getRuntime().exec(cmdline).waitFor();
		}
		else
		{
			m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Unable to locate uninstall script");
			TCSynchronizedOutput.display("Unable to locate uninstall script");
		}
				
		try
		{
			m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Removing installed triggers...");
			System.out.println("Removing installed triggers...");
			
			// Copies the recorded trigger list into the working directory; if it is absent, the
			// FileNotFoundException branch reports that no triggers are located.
			instFilesServices.CopyFile(m_agentConfig.m_agentFolder + "/bin/oratriggers.dat", "oratriggers.dat");
			
			TCOraTriggersFileServices otfServices = new TCOraTriggersFileServices();
			if(otfServices.getTriggers() != 0)
			{
				throw new Exception("Unable to enumerate triggers");
			}
			DropTriggers(otfServices.m_vecTriggers);

			// The working copy is deleted only after the triggers are dropped; an exception before
			// this leaves it in place.
			new File("oratriggers.dat").delete();
		}
		catch(FileNotFoundException fnfe)
		{
			m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "No triggers located");
			System.out.println("No triggers located");			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			m_LogHandler.CreateLogEntry(e, 2);
		}

		m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Removing files...");
		System.out.println("Removing files");
		String strRemoveErr = instFilesServices.Remove();
		// Remove returns a description of the paths it could not delete; length greater than one
		// counts as a failure.
		if(strRemoveErr.length() > 1)
		{
			System.out.println("Failed to remove following files and folders: " + strRemoveErr);
			m_LogHandler.CreateLogEntry("TCInstallerMain.Uninstall", 0, "Failed to remove following files and folders: " + strRemoveErr);
			System.out.println("Would you like to retry?");
			String strUserChoice;
			do
			{
				// The same 300-byte buffer is reused for each answer; only an answer of exactly
				// "Y", in either case, retries, and the loop ends once Remove reports nothing
				// left.
				System.in.read(inputBuffer);
				strUserChoice = Byte2String(inputBuffer).toUpperCase();
				if(strUserChoice.compareTo("Y") != 0)
					break;
				strRemoveErr = instFilesServices.Remove();
				if(strRemoveErr.length() > 1)
				{
					System.out.println("Failed to remove following files and folders: " + strRemoveErr);
					m_LogHandler.CreateLogEntry("TCInstallerMain.Uninstall", 0, "Failed to remove following files and folders: " + strRemoveErr);
				}
				else
				{
					break;
				}
			}
			while(strUserChoice.compareTo("Y") == 0);
		}
		try
		{
			// Init scripts in the rc directories are deleted one by one; delete results are
			// ignored, so missing files are not errors.
			File fInit = new File("/etc/rc.d/init.d/TCOraAgent");
			fInit.delete();
	
			fInit = new File("/etc/rc.d/rc2.d/S99TCOraAgent");
			fInit.delete();

			fInit = new File("/etc/rc.d/rc3.d/S99TCOraAgent");
			fInit.delete();

			fInit = new File("/etc/rc.d/rc5.d/S99TCOraAgent");
			fInit.delete();
		}
		catch(Exception e)
		{
			
		}
		try
		{
			TCSynchronizedOutput.display("Agent removed from system");
			m_LogHandler.CreateLogEntry("Uninstall", 2, "Agent removed from system");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a separate connection per recorded trigger with that trigger's own host, port, SID and
	 * credentials. The try surrounds the whole loop, so an exception on one trigger stops
	 * processing of all the triggers after it.
	 */
	private static void DropTriggers(Vector<TCORAFILETRIGGERS> vecTriggers)
	{
		long hResult = 0;
		try
		{
			for(int t = 0; t < vecTriggers.size(); ++t)
			{
				TCORAFILETRIGGERS currentTrigger = vecTriggers.get(t);
				TCJDBCServices jdbc = new TCJDBCServices();
	
				hResult = jdbc.init(currentTrigger.HOST,
									currentTrigger.PORT,
									currentTrigger.SID,
									currentTrigger.USER,
									currentTrigger.PASS,
									currentTrigger.CONNECTAS);
				if(hResult != 0)
				{
					m_LogHandler.CreateLogEntry("DropTriggers", 0, "jdbc init failed with " + hResult);
					// A failed connection skips only this trigger; the rest are still tried.
					continue;
				}
				
				TCSynchronizedOutput.display("Removing trigger '" + currentTrigger.USER + "." + currentTrigger.TRIGGER + "'");
				hResult = jdbc.dropTrigger(currentTrigger.USER + "." + currentTrigger.TRIGGER);
				if(hResult != 0)
				{
					m_LogHandler.CreateLogEntry("DropTriggers", 0, "Droptrigger failed with hResult " + hResult);
				}
	
				// Also drops the agent's API trigger on every connection; its result is
				// overwritten by the commit below and never checked.
				hResult = jdbc.dropTrigger("TCAGENTAPI450");
				
				hResult = jdbc.commit();
				if(hResult != 0)
				{
					m_LogHandler.CreateLogEntry("DropTriggers", 0, "Commit failed with hResult " + hResult);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				m_LogHandler.CreateLogEntry(e, 0);
			}
			catch (IOException ec)
			{
				ec.printStackTrace();
			}
		}
	}

	
	/**
	 * Builds a new string without any occurrence of c, one character at a time; for example
	 * ("a-b-c", '-') gives "abc", and an empty input gives "".
	 */
	public static String removeChar(String s, char c) 
	{
		String str = "";
		   for( int i = 0; i < s.length( ); i++ ) 
		   {
			   if( s.charAt(i) != c )
				   str += s.charAt(i);
		   }
		   return str;
	}
	
	/**
	 * Matches by text rather than by id: the local key is the config GUID type plus "+" and this
	 * host name, with braces and hyphens stripped, compared to each entry's LKP1 chunk with
	 * hyphens stripped. For example "{AB-CD}+host-1" becomes "ABCD+host1".
	 */
	static boolean isAgentRegistered(TCClientConnectorServices agentServices) throws TCInvalidParameterException, TCNullParameterException, TCUnexpectedException, TCBufferTooSmallException, UnknownHostException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, IOException, TCInvalidPacketException
	{
		boolean bRet = false;
		
		InetAddress thisIp = InetAddress.getLocalHost();

		TCSTOREENTRY[] entries =  agentServices.OpenMultipleEntriesByGUID(TCSTORETYPE.STYP_CONFIG, new TCGUID("{FCDE15AC-F8AD-4925-98040C781571232C}", ""));
		final String strDestGUID = removeChar(removeChar(removeChar(TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_CONFIG + "+" + thisIp.getHostName(), '{'), '}'), '-');

		for(int i = 0; i < entries.length; ++i)
		{
			TCData entryData = entries[i].getData();
			try
			{
				// Entries without a readable LKP1 chunk throw and are skipped rather than ending
				// the search.
				if(strDestGUID.compareTo(removeChar(entryData.getTextChunk("LKP1"), '-')) == 0)
				{
					bRet = true;
					break;
				}
			}
			catch(Exception e)
			{
			}	
		}
		return bRet;
	}
	
	/**
	 * Each value comes from cmdOptions when present, otherwise from a console prompt. Any
	 * exception ends the process with exit code 50 after undoing the install once bCleanUp is set;
	 * the early returns for an existing registration or a declined folder skip the final messages.
	 */
	static void Install(String strOSpckg, String strScript, Map<String, String> cmdOptions)
	{
		String strBanner    =  "************************************************************\n************ TaskCentre Oracle Agent Installer *************\n************************************************************";
		String strOEMName	=  "";
		TCAgentOraConfigServices agentConfigServices = new TCAgentOraConfigServices();
		agentConfigServices.init(m_strCfgFile);
		boolean bCleanUp = false;	// set once this run starts laying out the agent: a failure before leaves the machine as it was
		try
		{
			byte[] inputBuffer		 = new byte[300];			

			SYSTASKPARAMS	lsystaskparams = null;
			m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Installer started...");
			if (!cmdOptions.containsKey(InstallationParameters.TC_ADDRESS))
			{
				System.out.println("\nPlease enter TaskCentre server address: (default: localhost)");
				System.in.read(inputBuffer);
				m_agentConfig.m_tcServer = Byte2String(inputBuffer);
			}
			else
			{
				m_agentConfig.m_tcServer = cmdOptions.get(InstallationParameters.TC_ADDRESS);
			}
			
			// An empty answer, meaning Enter alone, selects localhost.
			if(m_agentConfig.m_tcServer.compareTo("") == 0)
			{
				m_agentConfig.m_tcServer = "localhost";
			}
				
			String tcPort = "";
			if (!cmdOptions.containsKey(InstallationParameters.TC_PORT))
			{
				System.out.println("Please enter TaskCentre server port (default: 4222):");
				System.in.read(inputBuffer);
				tcPort = Byte2String(inputBuffer);
			}
			else
			{
				tcPort = cmdOptions.get(InstallationParameters.TC_PORT);
			}
			
			try
			{
				// Any value that does not parse, including an empty answer, falls back to 4222.
				m_agentConfig.m_tcPort = Integer.parseInt(tcPort);
			}
			catch(Exception e1)
			{
				m_agentConfig.m_tcPort = 4222;
			}
			
			// The server is queried for OEM information before logon; if that fails, the default
			// banner is kept and strOEMName stays empty for Init.
			TCClientConnectorServices tcConnector = new TCClientConnectorServices(m_agentConfig, false);
			try
			{
				lsystaskparams   = tcConnector.DoSysTask(TCDOSYSTASKCODE.SYSTASK_GETOEMINFO, new SYSTASKPARAMS());
			}
			catch(Exception e)
			{
				
			}
			if (lsystaskparams != null)
			{
				strOEMName = SYSTASKPARAMS.byteArray2String(lsystaskparams.Param6);
				strBanner = strBanner.replace("TaskCentre Oracle Agent", strOEMName);
			}
			TCSynchronizedOutput.display(strBanner);
			
			String adminName = "";
			String adminPassword = "";
			
			if (!cmdOptions.containsKey(InstallationParameters.ADMIN_NAME))
			{
				System.out.println("\nPlease enter administrator account name: (default: Administrator)");
				System.in.read(inputBuffer);
				adminName = Byte2String(inputBuffer);
				if(adminName.compareTo("") == 0)
				{
					adminName = "Administrator";
				}
			}
			else
			{
				adminName = cmdOptions.get(InstallationParameters.ADMIN_NAME);
			}
			
			if (!cmdOptions.containsKey(InstallationParameters.ADMIN_PASSWORD))
			{
				System.out.println("\nPlease enter administrator account password:");
				System.in.read(inputBuffer);
				adminPassword = Byte2String(inputBuffer);
			}
			else
			{
				adminPassword = cmdOptions.get(InstallationParameters.ADMIN_PASSWORD);
			}
			
			// A logon failure throws before bCleanUp is set, so nothing is uninstalled.
			if(tcConnector.LogonNamedEx(adminName, adminPassword) == null)
				throw new Exception("Logon failed(" + tcConnector.m_hResult + ")");
			
			if(isAgentRegistered(tcConnector) == true)
			{
				System.out.println("The agent has already been installed. Please uninstall it first in order to reinstall.");
				return;
			}
			
			if (!cmdOptions.containsKey(InstallationParameters.DEST_DIR))
			{
				System.out.println("Please enter destination directory:");
				System.in.read(inputBuffer);
				
				m_agentConfig.m_agentFolder = Byte2String(inputBuffer);
			}
			else
			{
				m_agentConfig.m_agentFolder = cmdOptions.get(InstallationParameters.DEST_DIR);
			}
			
			File agentFolder = new File(m_agentConfig.m_agentFolder);
			
			TCInstallFilesServices instFilesServices = new TCInstallFilesServices();				
			m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Copying files to:" + m_agentConfig.m_agentFolder);

			instFilesServices.Init(m_agentConfig.m_agentFolder, strOSpckg, strOEMName);
			// Declining to create a missing folder returns without any change; only an answer
			// starting with "Y" creates it, including parent folders.
			if(!instFilesServices.AgentDirExists())
			{
				String uinput;
				if (!cmdOptions.containsKey(InstallationParameters.CREATE_DIR))
				{
					System.out.println("Specified directory doesn't exist. Do you want to create it (Y/N)?");
					System.in.read(inputBuffer);
					uinput = Byte2String(inputBuffer);
					
				}
				else
				{
					uinput = cmdOptions.get(InstallationParameters.CREATE_DIR);
				}
				
				if(uinput.toUpperCase().startsWith("Y"))
				{
					m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Creating " + m_agentConfig.m_agentFolder);
					agentFolder.mkdirs();
				}
				else
				{
					return;
				}
			}				
			// Init and Copy received the parent folder, while later paths point into the
			// TCOracleAgent subfolder set here; from here on a failure triggers Uninstall.
			m_agentConfig.m_agentFolder += "/TCOracleAgent";
			bCleanUp = true;
				
			instFilesServices.Copy();
			
			instFilesServices.CopyFile("classes.jar", m_agentConfig.m_agentFolder + "/bin/classes.jar");
			instFilesServices.CopyFile("classes12.zip", m_agentConfig.m_agentFolder + "/bin/classes12.zip");
			
			try
			{
				Runtime.getRuntime().exec(new String[] {"chmod", "+x", m_agentConfig.m_agentFolder + "/bin/wrapper"}).waitFor();
				Runtime.getRuntime().exec(new String[] {"chmod", "+x", m_agentConfig.m_agentFolder + "/bin/TCOraAgent"});
			}
			catch(Exception e2)
			{
			}
			
			// Rebuilt as an absolute path, so a relative destination typed by the user still gives
			// full paths in the saved configuration and the init script.
			m_agentConfig.m_agentFolder = agentFolder.getAbsolutePath() + "/TCOracleAgent";
			
			String inst_name;
			
			if (!cmdOptions.containsKey(InstallationParameters.ORA_INSTANCE_NAME))
			{
				System.out.println("\nPlease enter Oracle agent instance name: (default: ORAAGENT)");
				System.in.read(inputBuffer);
				inst_name = Byte2String(inputBuffer);
			}
			else
			{
				inst_name = cmdOptions.get(InstallationParameters.ORA_INSTANCE_NAME);
			}
			
			if(inst_name.compareTo("") == 0)
			{
				inst_name = "ORAAGENT";
			}			
			
			TCData regData;
			long lEntryID = 0;
			
			TCIWENTRYID eidFolder;
			TCIWENTRYID eidAgentEntry;
			TCIWENTRYID eidActionEntry;
			
			eidFolder 		= new TCIWENTRYID();
			eidAgentEntry 	= new TCIWENTRYID();
			eidActionEntry	= new TCIWENTRYID();
			long hResult;
			TCSTOREENTRY tcEntry;
	
			InetAddress thisIp = InetAddress.getLocalHost();
	
			// The agent is registered under this host name and instance name; eidAgentEntry
			// receives the new entry id, which is later saved as m_eidAgent.
			hResult	= tcConnector.RegisterAgent(TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_CONFIG,
											    thisIp.getHostName(),
												inst_name,
												eidAgentEntry);		
			if(hResult != 0)
				throw new Exception("Agent Registration failure hResult = " + hResult);
	
	
			// The cast assumes the last received packet is the RegisterAgent reply; its user name
			// and password are stored in the configuration below.
			TCRegisterAgentReplyPacket packet = (TCRegisterAgentReplyPacket)tcConnector.m_lastReceivedPacket;
									
			// Locate installation root
			tcEntry = new TCSTOREENTRY();
			lEntryID = 0;

			// Finds the root entry of the agent's configuration data; tcEntry receives it, and its
			// id becomes the parent of the action entry saved below, so the context handle can be
			// closed straight away.
			lEntryID =	tcConnector.FindFirstByParentCTX(	TCSTORETYPE.STYP_CONFIG,		// store type
															eidFolder,						// EIDFolder
															TCENTRYTYPE.ET_APDROOT,			// entry class
															TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL,
															tcEntry);

			if(tcConnector.m_hResult != 0)
				throw new Exception("Agent Registration failure hResult = " + tcConnector.m_hResult);
			
			tcConnector.CloseCTXHandle(TCSTORETYPE.STYP_CONFIG, lEntryID);
						
			hResult	= tcConnector.CreateEntry(	TCSTORETYPE.STYP_CONFIG,						// store type
												TCENTRYTYPE.ET_ACTIONPROVDATA,
												TCGUIDENTRYTYPE.ETGUID_TCORAAGENT_GUID_GLOBAL,
												eidActionEntry);				

			if(hResult != 0)
				throw new Exception("Agent Registration failure hResult = " + hResult);
			
			
			// Chunks
			regData = new TCData();
			regData.AddChunk(TChunks.ORATRIGCT_COMP, thisIp.getHostName());
			regData.AddChunk(TChunks.ORATRIGCT_INST, inst_name);
			regData.AddChunk(TChunks.ORATRIGCT_AEID, eidAgentEntry.getBytes());
			regData.AddChunk(TChunks.ORATRIGCT_POLI, m_agentConfig.m_pollingInterval);
			
			// Saves host, instance, agent entry id and polling interval as chunks of the new
			// action entry, placed under the root entry found above.
			hResult = tcConnector.SaveEntry(TCSTORETYPE.STYP_CONFIG,		// store type
											eidActionEntry,					// eid entry
											tcEntry.getEntryID(),			// eid parent (entry class ET_APDROOT)
											0,								// preceding entry
											regData);

			if(hResult != 0)
				throw new Exception("Agent Registration failure hResult = " + hResult);
			
			// update config
			
			m_agentConfig.m_eidAgent	= eidAgentEntry;
			m_agentConfig.m_agentPass	= packet.getPasswordStr();
			m_agentConfig.m_agentName	= packet.getUsernameStr();
			
			// An existing slave server from the loaded config is kept; otherwise both slave and
			// master point to the server used for this install.
			if(m_agentConfig.m_SlaveSvr == null)
			{
				m_agentConfig.m_SlaveSvr= m_agentConfig.m_tcServer; 	// server defaults to master
			}
			m_agentConfig.m_MasterSvr	= m_agentConfig.m_tcServer;
			
			hResult	= agentConfigServices.write(m_agentConfig);
			
			if(hResult != 0)
				throw new Exception("Failed to save agent configuration: hResult = " + hResult);
			
			
			m_LogHandler.CreateLogEntry(TCInstallerMain.class.toString(), 2, "Running installation script");
			
			if(strOSpckg.indexOf("Windows") != -1)
			{
				updateWrapperConf(m_agentConfig.m_agentFolder);
			}
			
			// Copied after write so the bin folder receives the configuration that includes the
			// new credentials.
			instFilesServices.CopyFile(m_strCfgFile , m_agentConfig.m_agentFolder + "/bin/" + m_strCfgFile);
						
			String strScriptFile = m_agentConfig.m_agentFolder + "/bin/" + strScript;
			
			Process procInstall;
			
			System.out.println("Running " + strScriptFile);
			procInstall = Runtime.getRuntime().exec(new String[] {strScriptFile});
			procInstall.waitFor();
		
			
			// If the plain script run exits nonzero, the script is run again with "start", and
			// only that second exit code is logged and shown.
			if(procInstall.exitValue() != 0)
			{
				Process p = Runtime.getRuntime().exec(new String[] {strScriptFile, "start"});
				p.waitFor();
				
				m_LogHandler.CreateLogEntry("Install", 2, "Install script(cmd) returned " + p.exitValue());
				TCSynchronizedOutput.display("Install script returned " + p.exitValue());
			}
			else
			{
				m_LogHandler.CreateLogEntry("Install", 2, "Install script returned " + procInstall.exitValue());
				TCSynchronizedOutput.display("Install script returned " + procInstall.exitValue());
			}
			
			try
			{
				int	tBytesLeft 			 = 0;
				int tBytesTotal			 = 0;
				char[] szBuffer          = new char[50000];
				String strFile 			 = "";
				String initFileName		 = "/etc/init.d/TCOraAgent";
				String srcFileName		 = m_agentConfig.m_agentFolder + "/bin/TCOraAgent";
				
				// The start script is copied to the init.d path, then overwritten with a version
				// whose relative wrapper paths are replaced by absolute ones; any failure here,
				// such as missing write permission, is ignored.
				instFilesServices.CopyFile(srcFileName, initFileName);
				BufferedReader infile = new BufferedReader(new FileReader(srcFileName));
	            do
	            {
	            	// read returns -1 at end of file, which ends the loop; the whole script is
	            	// gathered into strFile first.
	            	tBytesLeft = infile.read(szBuffer, 0, szBuffer.length);
	            	if(tBytesLeft > 0)
	            	{
	            		strFile += String.copyValueOf(szBuffer, 0, tBytesLeft);
	            	}
	            	tBytesTotal		+= tBytesLeft;           	
	            }
	            while(tBytesLeft >= 0);
				
	            // /etc/init.d file
	            
				String	oFile = strFile.replaceAll("WRAPPER_CMD=\"./wrapper\"", "WRAPPER_CMD=\"" + m_agentConfig.m_agentFolder + "/bin/wrapper\"");
	            // replaceAll treats its first argument as a regular expression; the quoted lines
	            // are matched with their quotes, so a script with different spacing is left
	            // unchanged.
	            oFile = oFile.replaceAll("WRAPPER_CONF=\"../conf/wrapper.conf\"", "WRAPPER_CONF=\"" + m_agentConfig.m_agentFolder + "/conf/wrapper.conf\"");
	            
	            infile.close();
				
	            BufferedWriter outfile;
	            outfile = new BufferedWriter(new FileWriter(initFileName));

	            outfile.write(oFile);
	            outfile.flush();
	            outfile.close();
			}
			catch(Exception e)
			{
			}	
			
			TCSynchronizedOutput.display("Agent registration successfull.");
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				m_LogHandler.CreateLogEntry(e, 0);
				// Cleanup runs only once files have been laid out; Uninstall then uses the
				// configuration as it stands at the failure.
				if(bCleanUp)
					Uninstall();
			}
			catch(Exception oe)
			{
				oe.printStackTrace();
			}
			System.exit(50);

		}
		try
		{
			TCSynchronizedOutput.display("Installation finished");
			m_LogHandler.CreateLogEntry("Install", 2, "Installation finished");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the full path of the registered Windows JRE's java executable, or plain "java" when
	 * the registry lookup fails. The Wow6432Node key, where a 32-bit JRE on 64-bit Windows is
	 * recorded, is tried first, then the native key.
	 */
	public final static String readJRE()
	{
		String cmdJRE = "java";
		
		try
		{
			String subkey = "SOFTWARE\\Wow6432Node\\JavaSoft\\Java Runtime Environment\\";
			String currentver = WinRegistry.readString(
					0x80000002,		// HKEY_LOCAL_MACHINE
					subkey,
					"CurrentVersion"
					);
			if (currentver == null)
			{
				subkey = "SOFTWARE\\JavaSoft\\Java Runtime Environment\\";
				currentver = WinRegistry.readString(
					0x80000002,		// HKEY_LOCAL_MACHINE
					subkey,
					"CurrentVersion"
					);
			}
			
			// CurrentVersion names the subkey holding JavaHome, so for a version "1.8" the lookup
			// reads ...Java Runtime Environment\1.8.
			subkey += currentver;
			String jreHome = WinRegistry.readString(
				0x80000002,		// HKEY_LOCAL_MACHINE
				subkey,
				"JavaHome"
				);
			
			if (jreHome != null)
			{
				cmdJRE = jreHome + "\\bin\\java";			
			}
		}
		catch(Exception e)
		{
		}
		return (cmdJRE);
	}

	
	/**
	 * Rewrites the first "wrapper.java.command=java" line in conf\wrapper.conf with the JRE path
	 * from readJRE; lines are rejoined with CRLF. Read or write errors are printed, and the result
	 * is always 0.
	 */
	public final static int updateWrapperConf(String installfolder)
	{
		System.out.println(installfolder);
		
		try
	    {
			File file =  new File(installfolder + "\\conf\\wrapper.conf");

	      	BufferedReader bf = new BufferedReader(new FileReader(file));

	      	// Read contents to String var
	      	String data = "";
	      	String str = "";

	      	while((str = bf.readLine()) != null)
	      		data += str + "\r\n";
	      	
			bf.close();
	      	
	      	// Replace "\" with "\\", and replace JAVA COMMAND.
	      	
	      	data = data.replaceFirst("wrapper.java.command=java", "wrapper.java.command="+ readJRE().replaceAll("\\\\", "\\\\\\\\"));
	      
	      	// replaceFirst reads backslashes in its replacement as escapes, so doubling them first
	      	// makes the file receive the path with single backslashes, for example
	      	// C:\jre\bin\java.
	      	FileWriter fw = new FileWriter (installfolder + "\\conf\\wrapper.conf");
	      	fw.write(data);
	      	fw.close();
	    }
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return (0);
	}
	
	/**
	 * Converts console input bytes to a string one byte per character, stopping at the first CR or
	 * LF; at most length minus two bytes are read, so a 300-byte buffer gives up to 298
	 * characters, and "abc\r\n" gives "abc".
	 */
	public final static String Byte2String(byte[] buff)
	{
		StringBuffer sbuff = new StringBuffer();
		for (int i = 0; i < buff.length - 2 && buff[i] != '\r' && buff[i] != '\n'; ++i)
		{
			sbuff.append((char)buff[i]);		
		}
		return sbuff.toString();
	}

}
