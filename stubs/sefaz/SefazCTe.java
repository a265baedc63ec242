// Stand-in dos servidores CT-e da SEFAZ (CteStatusServico e CteConsulta), para testes e exemplo.
// HTTPS na porta 443, exige o certificado de cliente (A1) que o truststore guarda e responde no
// leiaute 1.04 do manual do CT-e. Uso: java stubs/sefaz/SefazCTe.java <pasta com servidor.jks e a1s.jks>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SefazCTe {

	static final String CTE = "http://www.portalfiscal.inf.br/cte";

	public static void main(String[] args) throws Exception {
		char[] senha = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(carrega(args[0] + "/servidor.jks", senha), senha);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(carrega(args[0] + "/a1s.jks", senha));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer servidor = HttpsServer.create(new InetSocketAddress(443), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters parametros) {
				SSLParameters sp = ssl.getDefaultSSLParameters();
				sp.setNeedClientAuth(true); //a SEFAZ exige o certificado A1
				parametros.setSSLParameters(sp);
			}
		});
		servidor.createContext("/", SefazCTe::responde);
		servidor.start();
	}

	static KeyStore carrega(String arquivo, char[] senha) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream entrada = new FileInputStream(arquivo)) {
			ks.load(entrada, senha);
		}
		return ks;
	}

	static Element elemento(Element pai, String nome) {
		NodeList lista = pai.getElementsByTagNameNS("*", nome);
		return lista.getLength() == 0 ? null : (Element) lista.item(0);
	}

	static String texto(Element pai, String nome) {
		Element e = elemento(pai, nome);
		return e == null ? "" : e.getTextContent();
	}

	static String protocolo(String chave) throws IOException {
		for (String linha : Files.readAllLines(Paths.get("stubs/sefaz/autorizados.txt"))) {
			String[] campos = linha.split(",");
			if (campos[0].trim().equals(chave)) return campos[1].trim();
		}
		return null;
	}

	static void responde(HttpExchange troca) throws IOException {
		try {
			DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
			fabrica.setNamespaceAware(true);
			Element envelope = fabrica.newDocumentBuilder().parse(troca.getRequestBody()).getDocumentElement();
			String cUF = texto(envelope, "cUF");
			Element dados = elemento(envelope, "cteDadosMsg");
			Element msg = (Element) dados.getElementsByTagNameNS(CTE, "*").item(0);
			String operacao = msg.getLocalName();
			String agora = OffsetDateTime.now().withNano(0).toString();
			String comum = "<tpAmb>" + texto(msg, "tpAmb") + "</tpAmb><verAplic>SEFAZ-STANDIN-1.04</verAplic>";
			String resultado, corpo;
			if (operacao.equals("consStatServCte")) {
				resultado = "cteStatusServicoCTResult";
				// Every status query gets cStat 107, whatever the cUF or certificate; the real
				// service can also answer with other codes when it is not in operation.
				corpo = "<retConsStatServCte versao=\"1.04\" xmlns=\"" + CTE + "\">" + comum
					+ "<cStat>107</cStat><xMotivo>Servico em Operacao</xMotivo><cUF>" + cUF + "</cUF><dhRecbto>" + agora + "</dhRecbto></retConsStatServCte>";
			} else if (operacao.equals("consSitCTe")) {
				resultado = "cteConsultaCTResult";
				String chave = texto(msg, "chCTe");
				// A chave's status comes only from the local file stubs/sefaz/autorizados.txt,
				// read relative to the working directory, with no check of its digits; the real
				// service also validates the chave itself.
				String nProt = protocolo(chave);
				corpo = "<retConsSitCTe versao=\"1.04\" xmlns=\"" + CTE + "\">" + comum + (nProt == null
					? "<cStat>217</cStat><xMotivo>Rejeicao: CT-e nao consta na base de dados da SEFAZ</xMotivo><cUF>" + cUF + "</cUF>"
					: "<cStat>100</cStat><xMotivo>Autorizado o uso do CT-e</xMotivo><cUF>" + cUF + "</cUF><protCTe versao=\"1.04\"><infProt>" + comum
						+ "<chCTe>" + chave + "</chCTe><dhRecbto>" + agora + "</dhRecbto><nProt>" + nProt + "</nProt><cStat>100</cStat><xMotivo>Autorizado o uso do CT-e</xMotivo></infProt></protCTe>")
					+ "</retConsSitCTe>";
			} else {
				throw new IllegalArgumentException("Operacao desconhecida: " + operacao);
			}
			System.out.println("SEFAZ stand-in: " + troca.getRequestHeaders().getFirst("Host") + troca.getRequestURI().getPath() + " " + operacao + " cUF=" + cUF);
			byte[] resposta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><"
				+ resultado + " xmlns=\"" + dados.getNamespaceURI() + "\">" + corpo + "</" + resultado + "></soap:Body></soap:Envelope>").getBytes("UTF-8");
			troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			troca.sendResponseHeaders(200, resposta.length);
			troca.getResponseBody().write(resposta);
		} catch (Exception e) {
			e.printStackTrace();
			troca.sendResponseHeaders(500, -1);
		}
		troca.close();
	}
}
