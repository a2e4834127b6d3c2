/*
 * Installs and removes an agent directory tree on disk. Init stores the agent path, the source
 * path and an optional service name in fields. Copy then either unpacks a source archive into the
 * agent directory or recursively copies a source directory there. Remove recursively deletes the
 * agent directory and its parent, and reports the names it could not delete.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TCInstallFilesServices {

	String m_strAgentDir;
	String m_strSourceDir;
	String strNotDeleted;
	String m_strServiceName;

	/**
	 * An empty service name means extraction leaves the default service name text unchanged.
	 */
	public void Init(String strAgentDir, String strSourceDir)
	{
		Init(strAgentDir, strSourceDir, "");
	}	
	public void Init(String strAgentDir, String strSourceDir, String strServiceName)
	{
		m_strAgentDir = strAgentDir;
		m_strSourceDir = strSourceDir;
		m_strServiceName = strServiceName;
	}

	/**
	 * A source that is a plain file is treated as a jar or zip archive and unpacked; anything else
	 * goes through the recursive copy.
	 */
	public void Copy() throws IOException
	{
		File targetFile = new File(m_strAgentDir);
		File sourceFile = new File(m_strSourceDir);

		if (sourceFile.isFile())
		{
			ExtractFiles(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
		}
		else
		{
			CopyFile(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
		}
	}

	/**
	 * Contents go first because File.delete only removes empty directories, and the parent is
	 * removed only if nothing else remains in it. The returned text names failed children only,
	 * not the agent directory or its parent.
	 */
	public String Remove()
    {
		File targetDir = new File(m_strAgentDir);
		File parentDir = targetDir.getParentFile();
		// Reset here so each Remove reports only its own failures, since Delete appends to this
		// field.
		strNotDeleted = "";
        Delete(targetDir);
        targetDir.delete();
        parentDir.delete();
		return strNotDeleted;
    }

	String Delete(File dir)
    {
       File[] list = dir.listFiles();

       if(list == null) //dir is not a directory, or it could not be listed
          return strNotDeleted;

       for (int i=0; i<list.length; i++)
       {
          // A subdirectory is emptied before its own delete is tried, otherwise that delete would
          // fail. Two failures give, for example, "a.log; lib; ".
          if(list[i].isDirectory())
             Delete(list[i]);

          boolean delete = list[i].delete();
          if (!delete)
          {
        	  strNotDeleted += (list[i].getName() + "; ");
          }
       }
       return strNotDeleted;
    }

	public boolean AgentDirExists()
	{
		File targetFile = new File(m_strAgentDir);
		return targetFile.exists();
	}

	public void CopyFile (String source, String dest) throws IOException {

		File sFile = new File(source);
		File dFile = new File(dest);

		// A directory is created with mkdirs and each child is copied recursively under the same
		// name, so the whole tree is mirrored.
		if (sFile.isDirectory())
		{

			dFile.mkdirs();
			String[] children = sFile.list();

			for( int i=0; i< children.length; i++ )
			{
				String strDestChild = dFile.getAbsolutePath() + '/' + children[i];
				String strSourceChild = sFile.getAbsolutePath() + '/' + children[i];

				CopyFile(strSourceChild, strDestChild);   
			}
		}
		else
		{

			FileChannel srcChannel = new FileInputStream(sFile).getChannel();

			dFile.createNewFile();

			FileChannel dstChannel = new FileOutputStream(dFile).getChannel();

			srcChannel.transferTo(0, srcChannel.size(), dstChannel);

			srcChannel.close();
			dstChannel.close();
		}
	}

	void ExtractFiles(String jarSource, String dest) throws IOException 
	{    	
		JarFile jar = new JarFile(jarSource);
		Enumeration<? extends ZipEntry> enumEntries = jar.entries();

		// This first pass only creates folders for directory entries, so the second pass can open
		// output files whose parent folders already exist.
		while (enumEntries.hasMoreElements()) 
		{
			ZipEntry entry = enumEntries.nextElement();

			//Create directories in file system if entries correspond to directories in jar
			if(entry.isDirectory())
			{
				String strTmp = entry.getName();
				String strTempDest = dest + "/" + strTmp;
				new File(strTempDest).mkdirs();
			}
		}

		jar.close();		

		try
		{
			BufferedInputStream bufInput = null;

			ZipFile zipFile = new ZipFile(jarSource);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while( entries.hasMoreElements() ) 
			{
				ZipEntry entry = entries.nextElement();

				String strTmpDest = entry.getName();
				String strFinalDest = dest + "/" + strTmpDest;
				if ( ! entry.isDirectory()) {  // if the entry is a file, extract it
					String strEval = "<<Extracting: " + entry +"->" + strFinalDest +">>";
					System.out.println(strEval);

					// Replace the default service name in these files
					if(strTmpDest.equals("TCOracleAgent/conf/wrapper.conf") || strTmpDest.equals("TCOracleAgent/bin/TCOraAgent"))
					{
						// These two entries are copied as text in the platform default charset,
						// and each line is ended by the platform line separator, so line endings
						// may differ from the archive.
						BufferedReader bis = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));
						File objDestFile = new File(strFinalDest);
						BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(objDestFile)));
						String strLine;
						while( (strLine = bis.readLine())!=null )
						{
							if(!m_strServiceName.equals(""))
								strLine = strLine.replace("TaskCentre Oracle Agent", m_strServiceName);
							bos.write(strLine);							
							bos.newLine();
						}

						bos.close();
						bis.close();
					}
					else
					{
						
						byte[] buffer = new byte[8000];					
						int len;

						File objDestFile = new File(strFinalDest);
						objDestFile.createNewFile();

						bufInput = new BufferedInputStream(zipFile.getInputStream(entry));

						FileOutputStream objFileOutputStream = new FileOutputStream(objDestFile);

						BufferedOutputStream bufOutput = new BufferedOutputStream(objFileOutputStream, 8000);	
						
						// Other entries are copied unchanged in chunks of up to 8000 bytes until
						// read returns -1.
						while((len = bufInput.read(buffer, 0, buffer.length))!=-1)
						{
							bufOutput.write(buffer, 0, len);
						}

						bufInput.close();

						bufOutput.flush();
						bufOutput.close();
					}
				}

			} //end while			
			zipFile.close();
		} 
		catch (Exception e)
		{
			// The same exception is rethrown, so Copy's caller still sees the failure.
			e.printStackTrace();
			throw e;
		}

	}
}
