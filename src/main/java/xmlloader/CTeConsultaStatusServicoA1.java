/*
 * Queries the state tax web service for the status of one CT-e key and returns the reply body as a
 * string, or null on any failure. Callers first set the key, certificate path, password and config
 * folder through the instance setters, which write static fields shared by every instance, then
 * call the static ConsultaSituacaoCTe. It picks the endpoint from the key's first two characters,
 * loads the PKCS#12 certificate, registers it for HTTPS and sends a consSitCTe request through the
 * generated stub.
 */
package xmlloader;

import br.inf.portalfiscal.www.cte.wsdl.cteconsulta.CteConsultaStub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class CTeConsultaStatusServicoA1 {
  
	private static final int SSL_PORT = 443;
	private static String senhaDoCertificadoDoCliente;
	private static String chaveDaCTe;
	private static String StatusCte;
	private static String caminhoDoCertificadoDoCliente;
	private static String cCodUF;
	private static String cPastaConfig;
	static PrintLog Log = new PrintLog();
	
	
	public void setSenhaCertificado(String senha) {senhaDoCertificadoDoCliente= senha;}	
	/**
	 * Also takes the key's first two characters as the state code, so a key beginning "35" sets
	 * cCodUF to "35"; a null or one-character key throws here in the setter, outside the query's
	 * catch.
	 */
	public void setChaveNFE(String chave) {chaveDaCTe= chave;cCodUF =chave.substring(0,2);}		
	public void setCaminhoCertificado(String caminho) {caminhoDoCertificadoDoCliente= caminho;}	
	public void setSerieCTE(String serie) {}	
	public void setPastaConfig(String pasta) {	cPastaConfig= pasta;}	
	public static void main(String[] args){}
		
	
	/**
	 * Ignores args and reads only the static fields; if setChaveNFE never ran, cCodUF is null and
	 * the first equals call throws, which the catch below turns into a null return.
	 */
	public static String ConsultaSituacaoCTe(String[] args) throws IOException
	{
	try {
		
		
		String CodigoDoEstado=cCodUF;
		String urlDoEstado = null;
	
		// Each test is a separate if and no code appears in two lists, so at most one URL is
		// assigned; a code in no list leaves urlDoEstado null, new URL throws and the method
		// returns null.
		if (CodigoDoEstado.equals("31")){
			urlDoEstado = "https://cte.fazenda.mg.gov.br/cte/services/CteConsulta"; //ws-mg
		}
		if (CodigoDoEstado.equals("35")){
			urlDoEstado = "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteConsulta.asmx"; //ws-sp
		}
		if (CodigoDoEstado.equals("43")){
			urlDoEstado = "https://cte.sefaz.rs.gov.br/ws/cteconsulta/cteconsulta.asmx";//ws-rs
		}
		if (CodigoDoEstado.equals("51")){
			urlDoEstado = "https://cte.sefaz.mt.gov.br/ctews/services/CteConsulta"; //ws-mt
		}
		if (CodigoDoEstado.equals("50")){
			urlDoEstado = "https://producao.cte.ms.gov.br/cteWEB/CteConsulta.asmx";//ws-ms
		}
		if (CodigoDoEstado.equals("41")){
			urlDoEstado = "https://cte.fazenda.pr.gov.br/cte/CteConsulta?wsdl";//pr
		}
		
		//WS-SP
		if (CodigoDoEstado.equals("26")||CodigoDoEstado.equals("14")||CodigoDoEstado.equals("16")){
			urlDoEstado = "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteConsulta.asmx";
		}
		

	//WS-RS
		
	if (CodigoDoEstado.equals("27")||
			CodigoDoEstado.equals("13")||
			CodigoDoEstado.equals("29")||
			CodigoDoEstado.equals("23")||
			CodigoDoEstado.equals("32")||
			CodigoDoEstado.equals("52")||
			CodigoDoEstado.equals("21")||
			CodigoDoEstado.equals("25")||
			CodigoDoEstado.equals("22")||
			CodigoDoEstado.equals("33")||
			CodigoDoEstado.equals("24")||
			CodigoDoEstado.equals("11")||
			CodigoDoEstado.equals("42")||
			CodigoDoEstado.equals("28")||
			CodigoDoEstado.equals("17") )
			{
				urlDoEstado=  "https://cte.sefaz.rs.gov.br/ws/cteconsulta/cteconsulta.asmx";
			}
		
		URL url = new URL(urlDoEstado);
		
	   
        	String arquivoCacerts =cPastaConfig+ "/NFeCacertsCTe"; //disponibilizar o certificado
	        InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
	        KeyStore ks = KeyStore.getInstance("pkcs12");
	     
	        try {
	            // A wrong password is only logged here; the keystore then stays uninitialized, so
	            // ks.aliases() throws KeyStoreException into the outer catch.
	            ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
	        } catch (IOException e)  {
	        	PrintLog.GeraLog("Senha do Certificado Digital esta incorreta ou Certificado inválido.");
	            
	        }
	         
	        // Stops at the first alias holding a private key; with none, alias ends as the last
	        // one listed, and an empty keystore leaves it empty, giving a null certificate that
	        // fails at checkValidity.
	        String alias = "";
	        Enumeration aliasesEnum = ks.aliases();
	        while (aliasesEnum.hasMoreElements()) {
	                alias = (String) aliasesEnum.nextElement();
	             if (ks.isKeyEntry(alias)) {
	                    break;
	            }
	        }
	         
	       
	        X509Certificate certificate = (X509Certificate) ks.getCertificate(alias); 
	        PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());	
	        SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
	        
	        
	       
	        try {
			// Expiry is only logged and the call goes on; a certificate not yet valid throws
			// CertificateNotYetValidException into the outer catch.
			certificate.checkValidity();
	        } catch (CertificateExpiredException ex) {
	        	PrintLog.GeraLog (" Certificado Expirado!"); 
	        
	        }
	 
	        
	        socketFactoryDinamico.setFileCacerts(arquivoCacerts);
	        Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
	        // Registration replaces the https protocol globally in commons-httpclient, so later
	        // HTTPS connections through that library in this JVM present this certificate.
	        Protocol.registerProtocol("https", protocol);
 	    
		//montagem do XML da consulta conforme manual
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<consSitCTe versao=\"1.04\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xml.append("<tpAmb>1</tpAmb>");
			xml.append("<xServ>CONSULTAR</xServ>");
			xml.append("<chCTe>"+ chaveDaCTe + "</chCTe>");
		xml.append("</consSitCTe>");
		
		//transformação do String em objeto do axiom
		OMElement ome = AXIOMUtil.stringToOM(xml.toString());
		CteConsultaStub.CteDadosMsg dadosMsg = new CteConsultaStub.CteDadosMsg();
		dadosMsg.setExtraElement(ome);
		//cabeçalho do SOAP
		CteConsultaStub.CteCabecMsg cteCabecMsg = new CteConsultaStub.CteCabecMsg();
		//DEclara versao e estado do WS
		cteCabecMsg.setCUF(CodigoDoEstado);
		cteCabecMsg.setVersaoDados("1.04");
		CteConsultaStub.CteCabecMsgE cteCabecMsgE = new CteConsultaStub.CteCabecMsgE();
		cteCabecMsgE.setCteCabecMsg(cteCabecMsg);
		//instancia o stub apontando para a URL do estado
		CteConsultaStub stub = new CteConsultaStub(url.toString());
		//invoca o metodo passando os parametros.
		CteConsultaStub.CteConsultaCTResult result = stub.cteConsultaCT(dadosMsg,cteCabecMsgE);
		//retorna em objeto do axiom e transforma em string do retorno
		StatusCte = result.getExtraElement().toString();

		
	}

		catch (Exception e)
		{
			// PrintLog.IniciaLOG must have run first, otherwise this logging call throws
			// NullPointerException out of the method.
			PrintLog.GeraLog (e.toString()); 
			StatusCte = null; //falha: não devolve a resposta da consulta anterior

		}
       
		 
	return StatusCte;  
	
 
		}
}
