//Console output shared by the installer's threads, one line at a time
public class TCSynchronizedOutput
{
	public static synchronized void display(String strText)
	{
		System.out.println(strText);
	}
}
