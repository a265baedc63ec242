/*
 * Exercises the two CT-e queries and the log against a local HTTPS server configured under
 * target/sefaz, using a fixed A1 certificate and password. Each test gets a fresh temporary folder
 * in which @Before starts the log. finalizaELeLog closes the log and reads xmlloader.log back, so
 * it must be the last log call in a test. The two query helpers configure a new instance through
 * setters and then call the static query method with null.
 */
package xmlloader;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//Testes dos jobs contra o stand-in da SEFAZ (stubs/sefaz.sh mvn -B verify)
public class XmlLoaderTest {

	private static final String A1 = "target/sefaz/certificado.pfx";
	private static final String SENHA = "senhaA1";
	/**
	 * Expected to be found with protocol 143260012345678; CHAVE_DESCONHECIDA must be absent and
	 * get cStat 217.
	 */
	private static final String CHAVE_AUTORIZADA = "43261112345678000195570010000123451102938473";
	private static final String CHAVE_DESCONHECIDA = "31261211222333000181570010000099991121212125";
	private static final String CHAVE_ESTADO_SEM_SERVICO = "99261211222333000181570010000099991121212125";

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();
	private PrintLog log = new PrintLog();

	@Before
	public void iniciaLog() throws IOException {
		log.IniciaLOG(pasta.getRoot().getPath());
	}

	/**
	 * FinalizaLOG writes the given text before the closing "Fim Processamento" line, which the
	 * ordering test relies on.
	 */
	private String finalizaELeLog() throws IOException {
		log.FinalizaLOG("fim da parte");
		return new String(Files.readAllBytes(new File(pasta.getRoot(), "xmlloader.log").toPath()));
	}

	private String status(String certificado, String senha, String chave) throws IOException {
		ConsultaStatusServCTe consulta = new ConsultaStatusServCTe();
		consulta.setPastaConfig("target/sefaz");
		consulta.setCaminhoCertificado(certificado);
		consulta.setSenhaCertificado(senha);
		consulta.setChaveNFE(chave);
		return ConsultaStatusServCTe.ConsultaSituacao(null);
	}

	/**
	 * The password is always SENHA, so only the certificate file can make this query fail.
	 */
	private String situacao(String certificado, String chave) throws IOException {
		CTeConsultaStatusServicoA1 consulta = new CTeConsultaStatusServicoA1();
		consulta.setPastaConfig("target/sefaz");
		consulta.setCaminhoCertificado(certificado);
		consulta.setSenhaCertificado(SENHA);
		consulta.setChaveNFE(chave);
		return CTeConsultaStatusServicoA1.ConsultaSituacaoCTe(null);
	}

	@Test
	public void statusDoServicoDoEstadoDaChave() throws IOException {
		String retorno = status(A1, SENHA, "51261211222333000181570010000043211876543210");
		// The response must carry cStat 107 and cUF 51, the same two digits the chave starts with;
		// the message argument prints the full XML on failure.
		assertTrue(retorno, retorno.contains("<retConsStatServCte") && retorno.contains("<cStat>107</cStat>") && retorno.contains("<cUF>51</cUF>"));
		assertNull(status(A1, SENHA, CHAVE_ESTADO_SEM_SERVICO));
	}

	@Test
	public void situacaoDoCTeAutorizadoEDesconhecido() throws IOException {
		String autorizado = situacao(A1, CHAVE_AUTORIZADA);
		assertTrue(autorizado, autorizado.contains("<cStat>100</cStat>") && autorizado.contains("<nProt>143260012345678</nProt>"));
		String desconhecido = situacao(A1, CHAVE_DESCONHECIDA);
		assertTrue(desconhecido, desconhecido.contains("<cStat>217</cStat>"));
		assertNull(situacao(A1, CHAVE_ESTADO_SEM_SERVICO));
	}

	@Test
	public void logGravaInicioMensagemEFimEmOrdem() throws IOException {
		PrintLog.GeraLog("mensagem do teste");
		String texto = finalizaELeLog();
		int inicio = texto.indexOf("Iniciando Processamento");
		int mensagem = texto.indexOf("mensagem do teste");
		int fim = texto.indexOf("Fim Processamento");
		int parte = texto.indexOf("fim da parte");
		// A missing text gives -1, which breaks the chain of comparisons, so this checks presence
		// and order at once.
		assertTrue(texto, inicio >= 0 && inicio < mensagem && mensagem < parte && parte < fim);
	}

	@Test
	public void errosDoCertificadoVaoParaOLog() throws IOException {
		// Return values are ignored; only what the two certificate errors write to the log is
		// asserted below.
		status(A1, "senha errada", CHAVE_AUTORIZADA);
		situacao("target/sefaz/expirado.pfx", CHAVE_AUTORIZADA);
		String texto = finalizaELeLog();
		assertTrue(texto, texto.contains("Senha do Certificado Digital esta incorreta"));
		assertTrue(texto, texto.contains(" Certificado Expirado!"));
	}
}
