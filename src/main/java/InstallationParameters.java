//This class stores all the parameters required for setting up the Agent
class InstallationParameters
{
	/**
	 * Each constant's string value is the same as its constant name, so the name can be used
	 * directly as a key.
	 */
	public final static String TC_ADDRESS="TC_ADDRESS";
	public final static String TC_PORT="TC_PORT";
	public final static String ADMIN_NAME="ADMIN_NAME";
	public final static String ADMIN_PASSWORD="ADMIN_PASSWORD";
	public final static String DEST_DIR="DEST_DIR";
	public final static String CREATE_DIR="CREATE_DIR";
	public final static String ORA_INSTANCE_NAME="ORA_INSTANCE_NAME";
}
