//Chunk ids of the Oracle agent's action provider data
public class TChunks
{
	public final static String ORATRIGCT_COMP = "COMP";	// computer name
	public final static String ORATRIGCT_INST = "INST";	// instance name
	public final static String ORATRIGCT_AEID = "AEID";	// agent entry id
	public final static String ORATRIGCT_POLI = "POLI";	// polling interval
}
