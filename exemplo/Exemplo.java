// Exemplo de uso da biblioteca: para cada chave, o status do serviço do estado e a situação do CT-e.
// Uso: java -cp "target/classes:target/dependency/*" exemplo/Exemplo.java <pastaConfig> <certificado.pfx> <senha> <chave>...
import xmlloader.CTeConsultaStatusServicoA1;
import xmlloader.ConsultaStatusServCTe;
import xmlloader.PrintLog;

public class Exemplo {

	public static void main(String[] args) throws Exception {
		PrintLog log = new PrintLog();
		// The config folder is also the log folder.
		log.IniciaLOG(args[0]);
		// Each argument after folder, certificate and password is a key and gets both queries.
		// With no key, only the log is opened and closed.
		for (int i = 3; i < args.length; i++) {
			ConsultaStatusServCTe status = new ConsultaStatusServCTe();
			status.setPastaConfig(args[0]);
			status.setCaminhoCertificado(args[1]);
			status.setSenhaCertificado(args[2]);
			status.setChaveNFE(args[i]);
			System.out.println(ConsultaStatusServCTe.ConsultaSituacao(null));
			CTeConsultaStatusServicoA1 consulta = new CTeConsultaStatusServicoA1();
			consulta.setPastaConfig(args[0]);
			consulta.setCaminhoCertificado(args[1]);
			consulta.setSenhaCertificado(args[2]);
			consulta.setChaveNFE(args[i]);
			System.out.println(CTeConsultaStatusServicoA1.ConsultaSituacaoCTe(null));
		}
		log.FinalizaLOG("Fim do exemplo");
	}
}
