/*
 * Appends timestamped lines to xmlloader.log in a chosen folder through one static PrintWriter
 * shared by all callers: IniciaLOG opens it in append mode, GeraLog writes messages, and
 * FinalizaLOG writes a closing line and closes it.
 */
package xmlloader;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class PrintLog {
	private static PrintWriter xmlLog;
	
	public void IniciaLOG(String PastaDestino) throws IOException
	{ 
	xmlLog = new PrintWriter(new FileWriter(PastaDestino+"/"+"xmlloader.log",true));
	Date dateTime = GregorianCalendar.getInstance().getTime();
	SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");	
	xmlLog.println (df.format(dateTime)+" *************** Iniciando Processamento ***************");
	xmlLog.println (df.format(dateTime));
	}
	
	public void FinalizaLOG(String cParte) throws IOException
	{
	Date dateTime = GregorianCalendar.getInstance().getTime();
	SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");	
	xmlLog.println (df.format(dateTime)+" "+cParte);
	xmlLog.println (df.format(dateTime)+" *************** Fim Processamento ***************");
	xmlLog.close();
	}
		
	/**
	 * Needs IniciaLOG first, or xmlLog is null and println throws NullPointerException; it always
	 * returns null. With no autoflush, lines may reach the file only when FinalizaLOG closes the
	 * writer.
	 */
	public static String GeraLog (String mensagem) throws IOException
	{ 
	Date dateTime = GregorianCalendar.getInstance().getTime();	
	SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");			
	xmlLog.println (df.format(dateTime)+" "+mensagem);
	
	return null;
	}

}
