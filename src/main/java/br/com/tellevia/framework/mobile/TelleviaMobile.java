package br.com.tellevia.framework.mobile;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import br.com.tellevia.framework.mobile.comunicacao.AComunicacao;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import br.com.tellevia.framework.mobile.exception.TelleviaECFException;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.exception.TelleviaWebServiceException;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;
import br.com.tellevia.framework.mobile.log.TelleviaLoggerConst;
import br.com.tellevia.framework.mobile.log.listeners.ITraceListener;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

@SuppressLint({"NewApi", "DefaultLocale"})
public class TelleviaMobile {
	
	/**
	 * Versao Maior
	 */
	private static final int MAJOR_VERSION = 1;
	
	/**
	 * Versao Intermediaria
	 */
	private static final int MINOR_VERSION = 1;
	
	/**
	 * Versao Menor
	 */
	private static final int BUILD_VERSION = 1;
	
	/**
	 * Valor padrão para DEFAULT_KEYS_DIALER = 0
	 */
	private static final int DEFAULT_KEYS_DIALER = 0;
	
	/**
	 * Numero de instancias criadas
	 */
	private static int numInstances = 1;
	
	/**
	 * Tipo de dispatcher que vai passar pelo o processo de enviarComando()
	 */
	private int dispatchEnvio = 10000;
	
	/**
	 * Tipo de dispatcher que vai passar pelo o processo de respostaComando()
	 */
	private int dispatchResposta = 20000;
	
	/**
	 * Tipo de dispatcher que vai passar pelo o processo de confParametros()
	 */
	private int dispatchParametro = 30000;
	
	/**
	 * Lista das Chaves
	 */
	private Map<String, String> mpConstFramework;
	
	/**
	 * Log em memória da fachada
	 */
	private LogMemoria logMemoria;
	
	/**
	 * Flag de Aplicação de configuração de Comunicação
	 */
	private boolean blFlagAplicaComunicacao;
	
	/**
	 * Nome da fachada em questão
	 */
	private String nomeFachada;
	
	/**
	 * Comunicação usada pela fachada
	 */
	private AComunicacao comm;
	
	/**
	 * Construtor da Classe pública da fachada
	 * 
	 * @param strNomeInstancia -> Nome de uma determinada fachada
	 * @param strParametroInicializacao -> Configuração que cada fachada tem para entrar em funcionamento
	 * @throws TelleviaException
	 */
	private TelleviaMobile(String strNomeInstancia, String strParametroInicializacao)
			throws TelleviaException {
		// definirValorFramework rejects keys not seeded here, so these puts are the full set of
		// accepted @FRAMEWORK keys. Their values are the defaults.
		this.mpConstFramework = new HashMap<String, String>();
		blFlagAplicaComunicacao = false;
		logMemoria = new LogMemoria();
		/** Inicializa as chaves conhecidas para configuração do framework */
		this.mpConstFramework.put("FECHARCOMUNICACAO", "FALSE");
		// "0" matches the rule in definirValorFramework: a positive value starts or resizes the
		// memory log, 0 stops it.
		this.mpConstFramework.put("LOGMEMORIA", "0");
		// Every public method compares this with equals("FALSE"), so any other value, "false"
		// included, makes errors throw instead of returning -1.
		this.mpConstFramework.put("TRATAEXCECAO", "FALSE");
		this.mpConstFramework.put("APLICACONFIGURACAO", "TRUE");
		this.mpConstFramework.put("CHAVEWSNFCE", "");
		this.mpConstFramework.put("URLWSNFCE", "https://simula.invoicy.com.br/awsrecepcaonfce.aspx?wsdl");

		// The default name gets the current counter, so the first default facade is "FRAMEWORK_1".
		// LogMemoria.check matches log origins against this name, so it must be set before the
		// first log call.
		this.nomeFachada = strNomeInstancia.equals("FRAMEWORK") ? "FRAMEWORK_"
				+ TelleviaMobile.numInstances : strNomeInstancia;

		// Procura pelo @FRAMEWORK
		if (!strParametroInicializacao.startsWith("@"))
			throw new TelleviaComunicacaoException(
					"Não foi encontrado um identificador de configuração inciado por '@'.");

		// For "@FRAMEWORK(LOGMEMORIA=10)@BLUETOOTH(...)" the block runs from "@FRAMEWORK" to the
		// first ')' after it. Parentheses inside a block are not supported. It is parsed before
		// the first log line so a LOGMEMORIA setting already captures it.
		int iniFramework = strParametroInicializacao.indexOf("@FRAMEWORK");
		if (iniFramework != -1) {
			String strConfFramework = strParametroInicializacao
					.substring(iniFramework);
			if ((strConfFramework.indexOf("(") == -1)
					|| (strConfFramework.indexOf(")") == -1))
				throw new TelleviaComunicacaoException(
						"Formatação incorreta. "
								+ "Não foi identificado o '(' e o ')' que delimitam o identificador de configuração @FRAMEWORK");
			strConfFramework = strConfFramework.substring(0,
					strConfFramework.indexOf(")") + 1);

			definirValorFramework(strConfFramework);
		}
		log(TelleviaLoggerConst.LVL_ENTRADA, "Faz nova fachada [Instancia = "
				+ TelleviaMobile.numInstances + "]");

		// With @FRAMEWORK first, the communication part is everything after its ')'. With
		// @FRAMEWORK later, it is everything before it.
		String strComunicacao;
		if (iniFramework == -1)
			strComunicacao = strParametroInicializacao;
		else if (iniFramework == 0)
			strComunicacao = strParametroInicializacao.substring(strParametroInicializacao.indexOf(")") + 1);
		else
			strComunicacao = strParametroInicializacao.substring(0,strParametroInicializacao.indexOf("@FRAMEWORK"));

		iniFramework = strComunicacao.indexOf("@");
		// No '@' left means no communication block, and the default communication is used.
		if (iniFramework == -1)
			this.comm = AComunicacao.COMUNICACAO_PADRAO;
		else {
			if ((strComunicacao.indexOf("(") == -1)
					|| (strComunicacao.indexOf(")") == -1))
				throw new TelleviaComunicacaoException(
						"Formatação incorreta. "
								+ "Não foi identificado o '(' e ')' que delimitam o identificador de configuração de Comunicação.");
			// Only the first '@...(...)' block is kept; any text after its ')' is ignored.
			strComunicacao = strComunicacao.substring(iniFramework,strComunicacao.indexOf(")") + 1);

			Map<String, String> mpComunicacao = new HashMap<String, String>();
			definirValorComunicacao(mpComunicacao, strComunicacao);
			this.comm = AComunicacao.getComunicacao(mpComunicacao);
		}

		// The counter is static, shared by all facades, and advances only after a successful
		// construction. The default NOME "##n" was built before this increment, so it carries the
		// same number as the facade name.
		TelleviaMobile.numInstances++;
		log(TelleviaLoggerConst.LVL_SAIDA, "Nova Fachada criada!");
	}

	/**
	 * Registra uma mensagem no log
	 * 
	 * @param level -> Nível do log
	 * @param msgLog -> Mensagem
	 */
	private void log(int level, String msgLog) {
		TelleviaLogger.getReference().log(level, this.nomeFachada, msgLog);
	}

	/**
	 * Retorno da Versão do Framework
	 * 
	 * @return Versão no formato 00.00.00
	 */
	public static String retornaVersao() {
		// Two digits per part, so version 1.1.1 gives "01.01.01".
		return String.format("%02d.%02d.%02d", TelleviaMobile.MAJOR_VERSION,
				TelleviaMobile.MINOR_VERSION, TelleviaMobile.BUILD_VERSION);
	}

	/**
	 * Tipo de Instanciação que tem que ser informada
	 * 
	 * @param parametroInicializacao -> Parâmetro para a Inicialização
	 * @return a fachada criada ou null em caso de erro
	 * @throws TelleviaException
	 */
	public static TelleviaMobile inicializar(String parametroInicializacao)
			throws TelleviaException {
		return TelleviaMobile.inicializar("FRAMEWORK", parametroInicializacao);
	}

	/**
	 * Classe de Inicialização do Framework. Todo inicio do framework começa por aqui.
	 * @param strNomeInstancia -> Nome da fachada
	 * @param strParametroInicializacao -> Parâmetros das configurações da fachada
	 * @return a fachada criada ou null em caso de erro
	 * @throws TelleviaException 
	 */
	public static TelleviaMobile inicializar(String strNomeInstancia,
			String strParametroInicializacao) throws TelleviaException {
		// No facade exists yet to read TRATAEXCECAO from, so the raw string is searched instead.
		// The text after the first '=' that follows the first "TRATAEXCECAO" must start with TRUE,
		// in any case, for the error to be rethrown; otherwise any failure returns null. This test
		// ignores case, while the instance methods treat every value other than exactly "FALSE" as
		// on. A null parameter string makes these catch blocks throw NullPointerException
		// themselves.
		try {
			return new TelleviaMobile(strNomeInstancia, strParametroInicializacao);
		} catch (TelleviaComunicacaoException dce) {
			int pos = strParametroInicializacao.indexOf("TRATAEXCECAO");
			if (pos != -1) {
				String par = strParametroInicializacao.substring(pos);
				if (par.substring(par.indexOf("=") + 1).toUpperCase().startsWith("TRUE"))
					throw dce;
			}
		} catch (Exception e) {
			int pos = strParametroInicializacao.indexOf("TRATAEXCECAO");
			if (pos != -1) {
				String par = strParametroInicializacao.substring(pos);
				if (par.substring(par.indexOf("=") + 1).toUpperCase().startsWith("TRUE"))
					throw new TelleviaException("Não pôde construir a fachada.[CAUSE : " + e.getMessage() + "]");
			}
		}
		return null;
	}

	/**
	 * Começa a comunicação
	 * 
	 * @return 0 - erro nenhum e caso contrário - 1
	 * @throws TelleviaException
	 */
	public int iniciarComunicacao() throws TelleviaException {
		try {
			this.comm.iniciar();
		} catch (TelleviaComunicacaoException dce) {
			if (!this.mpConstFramework.get("TRATAEXCECAO").equals("FALSE"))
				throw dce;
			return -1;
		}
		return 0;
	}

	/**
	 * Fecha a comunicação
	 * 
	 * @return 0 - erro nenhum e caso contrário - 1
	 * @throws TelleviaException
	 */
	public int fecharComunicacao() throws TelleviaException {
		try {
			this.comm.fechar();
		} catch (TelleviaComunicacaoException dce) {
			if (!this.mpConstFramework.get("TRATAEXCECAO").equals("FALSE"))
				throw dce;
			return -1;
		}
		return 0;
	}
	
	/**
	 * Checksum Calculation For Fiscal Printers
	 * 
	 *  @param comando -> O comando para calcular o checksum em uma String
	 *  @return cCalcCheckSum
	 */
	public String checkSum(String comando) {
		// XOR of the low byte of every char, kept in 0..255; "AB" gives 0x41 ^ 0x42 = 0x03. The
		// result is always three chars: the checksum, then 0x0D only when the checksum is 0x1B,
		// 0x1C, 0x1D or 0 (otherwise 0), then 0. An empty command gives checksum 0 and so the 0x0D
		// form.
		long uszXORR = 0;
		char[] cComando = comando.toCharArray();
		char[] checkSumCalc = new char[3];

		for (int i = 0; i < comando.length(); i++) {
			uszXORR = (uszXORR ^ cComando[i]) & 0xFF;
		}

		checkSumCalc[0] = (char) uszXORR;
		checkSumCalc[1] = (char) 0;
		checkSumCalc[2] = (char) 0;

		if ((uszXORR == 0x1B) || (uszXORR == 0x1C) || (uszXORR == 0x1D) || (uszXORR == 0))
			checkSumCalc[1] = (char) 0x0D;

		return new String(checkSumCalc);
	}
	
	/**
	 * Realiza o Discovery de Dispositivos conectados ao Device
	 * 
	 * @return Lista de Dispositivos
	 * @throws TelleviaException
	 */
	public static List<String> retornaDispositivosBluetooth() throws TelleviaException {
		TelleviaLogger.getReference().log(TelleviaLoggerConst.LVL_API | TelleviaLoggerConst.LVL_ENTRADA, "DISCOVERY", "Início de discovery.");
		List<String> lsDispositivos = null;
		try {
			/** Pegando dados do Bluetooth */
			BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			// Any failure is only logged, and the method then returns null. A disabled adapter is
			// switched on and its state is polled for up to 10 × 100 ms, about 1 s. Only already
			// bonded devices are listed, each as "address [name]"; devices found by the discovery
			// step are not collected.
			if(mBtAdapter == null)
				throw new TelleviaComunicacaoException("Bluetooth não está presente ou está desligado.");
			/** Ativar o Bluetooth do SO */
			if(!mBtAdapter.isEnabled())
				mBtAdapter.enable();
			/** Espera o SO ativo o dispotivo Bluetooth */
			int numTentativas = 1;
			while(mBtAdapter.getState() != BluetoothAdapter.STATE_ON) {
				if(numTentativas > 10)
					throw new TelleviaComunicacaoException("Bluetooth não está presente ou está desligado.");
				numTentativas++;
				Thread.sleep(100);
			}
			/** Pega dispositivos emparelhado no discovery*/
			if(mBtAdapter.startDiscovery())
				while(!mBtAdapter.isDiscovering() && mBtAdapter.getState() == BluetoothAdapter.STATE_ON);
			mBtAdapter.cancelDiscovery();
			/** Pega dispositivos com emparelhadas */
			Set<BluetoothDevice> setOfDevices = mBtAdapter.getBondedDevices();
			if(setOfDevices.isEmpty())
				throw new TelleviaComunicacaoException("Não foi achado nenhum dispositivo para realizar a comunicação.");
			
			lsDispositivos = new ArrayList<String>();
			for(BluetoothDevice bt : setOfDevices)
				lsDispositivos.add(String.format("%s [%s]", bt.getAddress(), bt.getName()));
		} catch(Exception e) {
			TelleviaLogger.getReference().log(TelleviaLoggerConst.LVL_ERRO | TelleviaLoggerConst.LVL_API, "DISCOVERY", 
			"Erro ao tentar localizar algum dispositivo apto a se conectar. CAUSA["+e.getMessage()+"]");
		}
		TelleviaLogger.getReference().log(TelleviaLoggerConst.LVL_API | TelleviaLoggerConst.LVL_SAIDA, "DISCOVERY", "Discovery finalizado.");
		return lsDispositivos;
	}

	/**
	 * Envia um comando pela comunicação
	 * 
	 * @param comando - de acordo com cabeçalho
	 * @return 0 - erro nenhum e caso contrário - 1
	 * @throws TelleviaException
	 */
	public int enviarComando(String comando) throws TelleviaException {
		// Only TelleviaComunicacaoException is turned into -1; other exceptions propagate.
		boolean ret;
		log(TelleviaLoggerConst.LVL_ENTRADA, "enviarComando("+comando+")");
		try {
			preDispatch(this.dispatchEnvio);
			ret = this.comm.escreverDados(comando);
			posDispatch(this.dispatchEnvio);
		} catch (TelleviaComunicacaoException dce) {
			if (!this.mpConstFramework.get("TRATAEXCECAO").equals("FALSE"))
				throw dce;
			ret = false;
		}
		log(TelleviaLoggerConst.LVL_SAIDA, "enviarComando [" + (ret ? 0 : -1) + "]");
		// 0 on success and -1 on failure, not 1.
		return !ret ? -1 : 0;
	}

	/**
	 * 
	 * @param retorno - Buffer for Response
	 * @return 0 - erro nenhum e caso contrário - 1
	 * @throws TelleviaException
	 */
	public int respostaComando(char[] retorno) throws TelleviaException {
		// Unlike enviarComando, every TelleviaException follows TRATAEXCECAO here. The buffer is
		// logged trimmed, and it is also logged when the read failed.
		boolean ret;
		log(TelleviaLoggerConst.LVL_ENTRADA, "respostaComando( <Buffer de Tamanho " + retorno.length + ">)");
		try {
			preDispatch(this.dispatchResposta);
			ret = this.comm.lerDados(retorno);
			posDispatch(this.dispatchResposta);
		} catch (TelleviaException dce) {
			if (!this.mpConstFramework.get("TRATAEXCECAO").equals("FALSE"))
				throw dce;
			ret = false;
		}
		log(TelleviaLoggerConst.LVL_SAIDA, "respostaComando ["
				+ new String(retorno).trim() + "] >> " + (ret ? 0 : -1)
				+ " <<");
		return !ret ? -1 : 0;
	}

	/**
	 * Envia o comando e depois pega a resposta
	 * 
	 * @param comando -> O comando que vai ser realizado
	 * @param retorno - Buffer for Response
	 * @return 0 - erro nenhum e caso contrário - 1
	 * @throws TelleviaException 
	 */
	public int enviarResponderComando(String comando, char[] retorno)
			throws TelleviaException {
		// The response is read only when the send returned 0.
		int ret = this.enviarComando(comando);

		if (ret == 0)
			ret = this.respostaComando(retorno);

		return ret;
	}

	/**
	 * Realiza a mensagem de status da conexão
	 * 
	 * @return 0 - Se estiver conectado ou -1 se não estiver conectado
	 */
	public int retornarStatusConexao() {
		return this.comm.isConnected() ? 0 : -1;
	}

	/**
	 * Monta a String do buffer de retorno dos parâmetros
	 * 
	 * @param paramConf -> String contendo parametros para serem retornados
	 * @param ValorRet -> Valores de retorno contendo o retorno de cada parâmetro pedido.
	 * @return 0 para sucesso e caso contrário, -1
	 * @throws TelleviaException
	 */
	public int retornarParametros(String paramConf, String[] ValorRet)
			throws TelleviaException {
		// "@FRAMEWORK(LOGMEMORIA,TRATAEXCECAO)" yields those two values, in request order, in
		// ValorRet[0] and ValorRet[1]. The caller must size ValorRet for every key requested; an
		// overflow goes through the generic catch.
		int posValorRet = 0;
		try {
			if (!paramConf.trim().startsWith("@"))
				throw new TelleviaException("Parametro inválido, deve iniciar por @.");
			
			// Spaces split tokens too, so "@FRAMEWORK (X)" becomes "FRAMEWORK" and "(X)" and fails
			// the parenthesis check.
			String[] param = paramConf.split("[@; ]+");
			/** Começa em 1 por causa do split em '@' */
			for (int i = 1; i < param.length; i++) {
				String strConf = param[i];
				if (strConf.trim().equals(""))
					continue;
				if ((strConf.indexOf("(") == -1)
						|| (strConf.indexOf(")") == -1))
					throw new TelleviaComunicacaoException(
							"Parametro incorreto. "
									+ "Não foi identificado o '(' e o ')' que delimitam o identificador de configuração @FRAMEWORK");
				if (strConf.startsWith("FRAMEWORK")) {
					String[] strParametros = param[i].substring(param[i].indexOf("(") + 1).split("[(),]+");

					for (int j = 0; j < strParametros.length; j++) {
						if (strParametros[j].trim().equals(""))
							continue;
						// Lookup is exact, and the stored keys are upper case.
						String strValor = this.mpConstFramework.get(strParametros[j]);
						if (strValor == null)
							throw new TelleviaComunicacaoException(
									"Parametro incorreto. "
											+ "Não foi possível encontrar a chave '"
											+ strParametros[j]
											+ "' no identificador de configuração @FRAMEWORK");
						ValorRet[posValorRet] = strValor;
						posValorRet++;
					}
				} else if ((strConf.startsWith("SOCKET")) || (strConf.startsWith("BLUETOOTH"))) {
					String[] strParametros = param[i].substring(param[i].indexOf("(") + 1).split("[(),]+");

					for (int j = 0; j < strParametros.length; j++) {
						if (strParametros[j].trim().equals(""))
							continue;
						String strValor = this.comm.getParameter(strParametros[j]);
						if (strValor == null)
							throw new TelleviaComunicacaoException(
									"Parametro incorreto. "
											+ "Não foi possível encontrar a chave '"
											+ strParametros[j]
											+ "' no identificador de configuração @FRAMEWORK");
						ValorRet[posValorRet] = strValor;
						posValorRet++;
					}
				} else {
					throw new TelleviaException("Configuração incorreta ou inexistente. ["+ strConf + "].");
				}
			}
			return 0;
		} catch (TelleviaException de) {
			if (!this.mpConstFramework.get("TRATAEXCECAO").equals("FALSE"))
				throw de;
		} catch (Exception e) {
			if (!this.mpConstFramework.get("TRATAEXCECAO").equals("FALSE"))
				throw new TelleviaException("Erro ao pegar os parâmetros. [CAUSE :" + e.getMessage() + "]");
		}
		return -1;	
	}

	/**
	 * Retorna o valor de um parâmetro do framework
	 * 
	 * @param strParametro -> Nome do parâmetro
	 * @return valor do parâmetro ou null se não existir
	 */
	public String retornarParametroFramework(String strParametro) {
		return (strParametro != null)
				&& (this.mpConstFramework.containsKey(strParametro)) ? this.mpConstFramework.get(strParametro) : null;
	}

	/**
	 * Retorna o valor de um parâmetro da comunicação
	 * 
	 * @param strParametro -> Parâmetro selecionado
	 * @return valor do parâmetro ou null em caso de erro
	 */
	public String retornarParametroComunicacao(String strParametro) {
		if (strParametro != null)
			try {
				return this.comm.getParameter(strParametro);
			} catch (TelleviaComunicacaoException e) {
				return null;
			}
		return null;
	}

	/**
	 * Código de acordo com o cabeçalho. Tipo do código que foi usado para FISCAL
	 * 
	 * @param tipoComando -> FISCAL | RELATORIO | CUPOM
	 * @param comando -> comando da Fiscal
	 * @param retorno -> Buffer da resposta do retorno
	 * @return 0 para não HÁ ERRO e diferente disso deve HÁ um ERRO
	 * @throws TelleviaException
	 */
	public int enviarComando_FS(String tipoComando, String comando,
			char[] retorno) throws TelleviaException {
		try {
			int ret;
			// The first three characters are a decimal command number sent as one char, so
			// "200ABC" sends char 200 followed by "ABC". Fewer than three chars, or non-digits,
			// raise StringIndexOutOfBoundsException or NumberFormatException. The catch below does
			// not handle these, so they propagate whatever TRATAEXCECAO says.
			char caracterComand = (char) Integer.parseInt(comando.substring(0, 3));
			String strParametro = comando.substring(3);
			// Frame: char 28, the one-letter tipoComando, the command char, the parameters, then
			// the three chars from checkSum computed over everything before it.
			String strCmdBaixoNivel = (char) 28 + tipoComando + caracterComand + strParametro;
			strCmdBaixoNivel = strCmdBaixoNivel + checkSum(strCmdBaixoNivel);

			ret = enviarComando(strCmdBaixoNivel);
			if (ret == 0)
				ret = respostaComando(retorno);

			// The reply is parsed even when the send or read failed, because retorno is still the
			// caller's buffer. Without a ':' it becomes TelleviaECFException with code -1. The
			// status is the text after the first ':'.
			String strRet = new String(retorno);
			int posRet = strRet.indexOf(":");
			if (posRet == -1)
				throw new TelleviaECFException(-1,
						"Impressora obteve um erro na recepção e não pode completar a resposta. "
								+ "[Retorno : " + new String(retorno) + "]");
			strRet = strRet.substring(posRet + 1);

			// Success is a status starting with "00000", and type "R" skips that test. Any other
			// status raises TelleviaECFException with its first five chars as the code: ":00123..."
			// gives 123.
			if ((strRet.startsWith("00000")) || (tipoComando.equals("R"))) {
				// For non-R types, a '0' at offset 0 and a '4' at offset 6 of the status hand over
				// to aguardaCompactacao, whose result replaces ret. Offset 6 is read here, so a
				// status shorter than seven chars throws StringIndexOutOfBoundsException.
				if ((strRet.charAt(0) == '0') && (strRet.charAt(6) == '4')
						&& (strCmdBaixoNivel.length() > 2)
						&& (!tipoComando.equals("R"))) {
					ret = aguardaCompactacao();
				}
			} else {
				int iCod = Integer.parseInt(strRet.substring(0, 5));
				throw new TelleviaECFException(iCod,
						"Impressora recebeu o comando mas retornou erro. "
								+ "[Retorno : " + new String(retorno) + "]");
			}
			
			return ret;
		} catch (TelleviaException de) {
			if (!this.mpConstFramework.get("TRATAEXCECAO").equals("FALSE"))
				throw de;
		}
		return -1;
	}

	/**
	 * Tipo do código que foi usado para FISCAL
	 * 
	 * @param comando -> Comando do FISCAL
	 * @param retorno -> Buffer da resposta do retorno
	 * @return 0 para não HÁ ERRO e diferente disso deve HÁ um ERRO
	 */
	public int enviarComando_FS_F(String comando, char[] retorno) {
		return enviarComando_FS("F", comando, retorno);
	}

	/**
	 * Tipo do código que foi usado para RELATORIO
	 * 
	 * @param comando -> Comando do FISCAL
	 * @param retorno -> Buffer da resposta do retorno
	 * @return 0 para não HÁ ERRO e diferente disso deve HÁ um ERRO
	 */
	public int enviarComando_FS_R(String comando, char[] retorno) {
		return enviarComando_FS("R", comando, retorno);
	}

	/**
	 * Tipo do código que foi usado para CUPOM
	 * 
	 * @param comando -> Comando do FISCAL
	 * @param retorno -> Buffer da resposta do retorno
	 * @return 0 para não HÁ ERRO e diferente disso deve HÁ um ERRO
	 */
	public int enviarComando_FS_C(String comando, char[] retorno) {
		return enviarComando_FS("C", comando, retorno);
	}

	/**
	 * Aguarda maquina terminar funcionalidades
	 * 
	 * @return 0 para não HÁ ERRO e deve HÁ um erro caso contrário
	 */
	private int aguardaCompactacao() {
		// Polls by sending the two chars 29 and 6 and reading into a 20-char buffer. It stops when
		// offset 6 holds 30 or 38 and returns that read's result, sleeping 200 ms between polls.
		// There is no attempt count: the loop ends only on that status, or with -1 when a send or
		// read fails. Sends and reads follow the facade's TRATAEXCECAO mode, so they may throw
		// instead.
		char[] chStatus = new char[2];
		char[] retorno = new char[20];

		chStatus[0] = 29;
		chStatus[1] = 6;

		Date dtAtual = Calendar.getInstance().getTime();
		Date dtAntiga = Calendar.getInstance().getTime();

		while ((enviarComando(new String(chStatus))) >= 0) {
			log(TelleviaLoggerConst.LVL_API, "Aguardando Compactação");
			// Refilled with spaces every round so that a byte left from the previous poll is not
			// taken as the new status.
			for (int i = 0; i < retorno.length; i++) {
				retorno[i] = ' ';
			}
			int iRetorno = respostaComando(retorno);

			if (iRetorno < 0)
				return -1;

			if ((retorno[6] == 30) || (retorno[6] == 38)) {
				// Espera ao menos 2 ms antes de retornar
				while (dtAntiga.getTime() + 2 > dtAtual.getTime())
					dtAtual = Calendar.getInstance().getTime();
				return iRetorno;
			} else {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw new TelleviaException("Aguarda Compactação com erro. "
							+ "[CAUSE : " + ie.getMessage() + "]");
				}
			}
		}
		return -1;
	}

	/**
	 * Define valores de acordo com o cabeçalho
	 * 
	 * @param paramConf -> Parâmetros de configurações
	 * 
	 * @return 0 para o não HÁ erro e diferente pode HÁ problema com a 
	 * seta de configurações de parâmetros
	 * @throws TelleviaException
	 * @see definirValorFramework(String strConfFramework)
	 * @see definirValorComunicacao(Map<String, String> mpComunicacao, String strComunicacao)
	 */
	public int confParametros(String paramConf) throws TelleviaException {
		// Same syntax as the constructor. Framework keys take effect at once, and a communication
		// block goes to the existing connection through setParameter; a facade without one gets the
		// communication the block describes. Only
		// TelleviaComunicacaoException follows the TRATAEXCECAO rule; other failures, such as a
		// non-numeric LOGMEMORIA, propagate.
		try {
			if (!paramConf.startsWith("@"))
				throw new TelleviaComunicacaoException(
						"Não foi identificado um identificador de configuração inciado por '@'.");
			int iniFramework = paramConf.indexOf("@FRAMEWORK");
			String strConfFramework;
			if (iniFramework != -1) {
				strConfFramework = paramConf.substring(iniFramework);
				if ((strConfFramework.indexOf(")") == -1)
						|| (strConfFramework.indexOf("(") == -1))
					throw new TelleviaComunicacaoException(
							"Formatação incorreta. "
									+ "Não foi identificado o '(' e ')' que delimitam o identificador de configuração @FRAMEWORK");
				strConfFramework = strConfFramework.substring(0,strConfFramework.indexOf(")") + 1);
				definirValorFramework(strConfFramework);
			}

			String strComunicacao;
			if (iniFramework == -1)
				strComunicacao = paramConf;
			else if (iniFramework == 0)
				strComunicacao = paramConf.substring(paramConf.indexOf(")") + 1);
			else
				strComunicacao = paramConf.substring(0,paramConf.indexOf("@FRAMEWORK"));
			iniFramework = strComunicacao.indexOf("@");
			if (iniFramework != -1) {
				if ((strComunicacao.indexOf("(") == -1)
						|| (strComunicacao.indexOf(")") == -1))
					throw new TelleviaComunicacaoException(
							"Formatação incorreta. "
									+ "Não foi identificado o '(' e ')' que delimitam o identificador de configuração de Comunicação.");
				strComunicacao = strComunicacao.substring(iniFramework,strComunicacao.indexOf(")") + 1);

				Map<String, String> mpComunicacao = new HashMap<String, String>();
				definirValorComunicacao(mpComunicacao, strComunicacao);

				if (this.comm == null || this.comm == AComunicacao.COMUNICACAO_PADRAO)
					this.comm = AComunicacao.getComunicacao(mpComunicacao);
				else {
					Iterator<String> itKey = mpComunicacao.keySet().iterator();
					while (itKey.hasNext()) {
						String chave = itKey.next();
						// TIPO and the generated NOME are among the keys pushed here.
						definirValorComunicacao(chave, mpComunicacao.get(chave));
					}
				}
				this.blFlagAplicaComunicacao = true;
			}
			posDispatch(this.dispatchParametro);
			return 0;
		} catch (TelleviaComunicacaoException dce) {
			if (!this.mpConstFramework.get("TRATAEXCECAO").equals("FALSE"))
				throw dce;
		}
		return -1;
	}

	/**
	 * Valores de comunicação
	 * 
	 * @param mpComunicacao -> Lista que vai definir a nova comunicação
	 * @param strComunicacao -> String a ser definida na comunicação nova
	 */
	private void definirValorComunicacao(Map<String, String> mpComunicacao, 
			String strComunicacao) {
		// "@SOCKET(A=1;B=2)" splits into "", "SOCKET", "A=1", "B=2"; the trailing empty piece
		// after ')' is dropped by split. Each entry needs exactly one '=' with text on both sides,
		// so "A=" or "A=x=y" fails. Keys are uppercased and trimmed, values kept as written, and a
		// repeated key keeps the last value.
		String[] argsConf = strComunicacao.split("@|\\(|\\)|;");

		if ((argsConf.length < 3) || (argsConf[1].trim().equals("")))
			throw new TelleviaComunicacaoException(
					"Não foi encontrado parâmetros para o identificador de Comunicação.");
		for (int i = 2; i < argsConf.length; i++) {
			if (argsConf[i].trim().equals(""))
				throw new TelleviaComunicacaoException(
						"Parâmetro de inicialização incorreto! "
								+ "Cheque o parâmetro "
								+ (i - 1)
								+ " do identificador de Comunicação.");
			String[] valores = argsConf[i].split("=");
			if (valores.length != 2)
				throw new TelleviaComunicacaoException(
						"Parâmetro de inicialização incorreto! "
								+ "Cheque o parâmetro "
								+ (i - 1)
								+ " do identificador de Comunicação.");
			mpComunicacao.put(valores[0].toUpperCase().trim(), valores[1]);
		}
		if (!mpComunicacao.containsKey("NOME"))
			mpComunicacao.put("NOME", "##" + TelleviaMobile.numInstances);
		// TIPO always becomes the block name in upper case, replacing any TIPO given as a key.
		mpComunicacao.put("TIPO", argsConf[1].toUpperCase());
	}

	/**
	 * Define os valores de acordo com a classe definida
	 * 
	 * @param strConfFramework -> Tipo de classe para ser transformada em String
	 */
	private void definirValorFramework(String strConfFramework) {
		// "@FRAMEWORK(LOGMEMORIA=10)" splits into "", "", "LOGMEMORIA=10", so settings start at
		// index 2. A value may contain '=' because only the first one separates key and value. An
		// empty key is rejected.
		String[] argsConf = strConfFramework.split("@FRAMEWORK|\\(|\\)|;");
		if (argsConf.length < 3)
			throw new TelleviaComunicacaoException("Não foi encontrado " +
			"parâmetros para o identificador @FRAMEWORK. Pelo menos um deve ser configurado.");

		for (int i = 2; i < argsConf.length; i++) {
			if (argsConf[i].trim().equals(""))
				throw new TelleviaComunicacaoException("Parâmetro de " +
						"inicialização incorreto! " + "Cheque o parâmetro " + (i - 1) + " do identificado @FRAMEWORK.");
			int pos = argsConf[i].indexOf('=');
			if (pos <= 0)
				throw new TelleviaComunicacaoException("Parâmetro de " +
						"inicialização incorreto! " + "Cheque o parâmetro " + (i - 1) + " do identificado @FRAMEWORK.");
			String chave = argsConf[i].substring(0, pos);
			String valor = argsConf[i].substring(pos + 1);
			if (!this.mpConstFramework.containsKey(chave.toUpperCase().trim())) {
				throw new TelleviaComunicacaoException(
						"Parâmetro do identificado @FRAMEWORK inesistente! "
								+ "Parametro[" + chave + "=" + valor + "]");
			}
			this.mpConstFramework.put(chave.toUpperCase().trim(), valor);
			if (chave.equalsIgnoreCase("LOGMEMORIA")) {
				// Negative values are stored but change nothing. A non-number throws
				// NumberFormatException after the map has already been updated, and the callers'
				// TelleviaComunicacaoException catches do not take it.
				int capacidade = Integer.parseInt(valor);
				if (capacidade > 0)
					this.logMemoria.iniciaLog(capacidade);
				else if (capacidade == 0)
					this.logMemoria.fechaLog();
			}
		}
	}

	/**
	 * Define os valores de comunicação
	 * 
	 * @param strChave -> Chave para a aplicação da devida comunicação da fachada
	 * @param strValor -> Valor do parâmetro
	 */
	private void definirValorComunicacao(String strChave, String strValor) throws TelleviaException {
		this.comm.setParameter(strChave, strValor);
	}

	/**
	 * Ações executadas antes do envio de um comando
	 * 
	 * @param typeDispatcher -> Nome do dispatch
	 * @throws TelleviaException
	 */
	private void preDispatch(int typeDispatcher) throws TelleviaException {
		// Only the send path acts: with FECHARCOMUNICACAO TRUE (any case) the connection is opened
		// before every send. posDispatch closes it after the read, so each command pair opens and
		// closes once.
		if (typeDispatcher == this.dispatchEnvio) {
			String strValorChave = this.mpConstFramework.get("FECHARCOMUNICACAO").trim();
			if ((strValorChave == null)
					|| (!strValorChave.equalsIgnoreCase("TRUE")))
				return;
			this.comm.iniciar();
		}
	}

	/**
	 * Ações executadas após a resposta de um comando ou a configuração de parâmetros
	 * 
	 * @param typeDispatcher -> Nome do dispatch
	 * @throws TelleviaException
	 */
	private void posDispatch(int typeDispatcher) throws TelleviaException {
		String strChave = null;
		String strValorChave = null;
		// Walking all keys to find one has the same effect as a direct lookup. The send path
		// (dispatchEnvio) falls through both branches and does nothing.
		Iterator<String> itComand = this.mpConstFramework.keySet().iterator();
		if (typeDispatcher == this.dispatchResposta) {
			while (itComand.hasNext()) {
				strChave = itComand.next();
				strValorChave = this.mpConstFramework.get(strChave.trim());

				if ((strChave.equals("FECHARCOMUNICACAO"))
						&& (strValorChave.equalsIgnoreCase("TRUE")))
					this.comm.fechar();
			}
		} else if (typeDispatcher == this.dispatchParametro) {
			while (itComand.hasNext()) {
				strChave = itComand.next();
				strValorChave = this.mpConstFramework.get(strChave.trim());

				// The close and reopen happen only when a communication block was just applied and
				// APLICACONFIGURACAO is TRUE. The flag is cleared only after a successful reopen.
				if ((strChave.equals("APLICACONFIGURACAO"))
						&& (this.blFlagAplicaComunicacao)
						&& (strValorChave.equalsIgnoreCase("TRUE"))) {
					try {
						this.comm.fechar();
						this.comm.iniciar();
						this.blFlagAplicaComunicacao = false;
					} catch (TelleviaComunicacaoException dce) {
						throw new TelleviaComunicacaoException(
								"Não pode executar a Aplicação das configurações de Comunicação. "
										+ "[CAUSE :" + dce.getMessage() + "]");
					}
				}
			}
		}
	}
	
	/**
	 * Utilização de Web Services
	 * 
	 * @param strXmlDadosEnvio -> String de dados de envio
	 * @param strEmpPK -> Parâmetro para a empresa
	 * @param strEmpCO -> Definição do parâmetro
	 * @param strEmpCK -> Definição da chave a ser utilizada para a fachada
	 * @param pszVersaoGNE -> Define a versão a ser utilizada para a nota fiscal
	 * @param iQtdeDoc -> Valor de quantidade de documentos a ser usado como parâmetro
	 * @param strXmlResp -> Resposta dos dados do parâmetro
	 * @return 0 em caso de sucesso e -1 caso contrário
	 * @throws TelleviaWebServiceException 
	 */
	public int wsEnviarCupomNFCe(String strXmlDadosEnvio, String strEmpPK, 
			String strEmpCO, String strEmpCK, String pszVersaoGNE, int iQtdeDoc,  String[] strXmlResp) throws TelleviaWebServiceException {
		// All text parameters must be non-blank and iQtdeDoc positive, or the call fails before
		// any network access. The response document is written to strXmlResp[0], so the array
		// needs at least one slot.
		try {
			Object objResponse;
			log(TelleviaLoggerConst.LVL_ENTRADA, "Inicia Web services!");
			if ((strXmlDadosEnvio == null) || (strXmlDadosEnvio.trim().equals("")))
				throw new TelleviaWebServiceException(
						"O parâmetro de XML de Dados está vazio ou inválido.");
			if ((strEmpPK == null) || (strEmpPK.trim().equals("")))
				throw new TelleviaWebServiceException(
						"O parâmetro de Chave da Empresa está vazia ou inválida.");
			if ((strEmpCO == null) || (strEmpCO.trim().equals("")))
				throw new TelleviaWebServiceException(
						"O parâmetro de Identificação de PDV está vazio ou inválido.");
			if ((strEmpCK == null) || (strEmpCK.trim().equals("")))
				throw new TelleviaWebServiceException(
						"O parâmetro de MD5 do XML de Dados está vazio ou inválido.");
			if ((pszVersaoGNE == null) || (pszVersaoGNE.trim().equals("")))
				throw new TelleviaWebServiceException(
						"O parâmetro de Versão do GNE está vazio ou inválido.");
			if (iQtdeDoc <= 0)
				throw new TelleviaWebServiceException(
						"O parâmetro de Quantidade de Documentos está inválido.");

			HttpTransportSE androidHttpTransport = new HttpTransportSE(this.mpConstFramework.get("URLWSNFCE"));
			
			SoapObject request = new SoapObject("NFCe", "Execute");
			SoapObject InvoiCy = new SoapObject("NFCe", "InvoiCy");
			SoapObject Cabecalho = new SoapObject("NFCe", "Cabecalho");
			
			Cabecalho.addProperty("EmpPK", strEmpPK);
			Cabecalho.addProperty("EmpCK", strEmpCK);
			Cabecalho.addProperty("EmpCO", strEmpCO);
			InvoiCy.addProperty("Cabecalho", Cabecalho);
			SoapObject Dados = new SoapObject("NFCe", "Dados");
			SoapObject DadosItem = new SoapObject("NFCe", "DadosItem");
			DadosItem.addProperty("Documento", strXmlDadosEnvio);
			DadosItem.addProperty("Parametros", "");
			Dados.addProperty("DadosItem", DadosItem);
			InvoiCy.addProperty("Dados", Dados);
			request.addProperty("Recepcaows", InvoiCy);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			// ksoap2's .NET compatibility mode; the request is built as Execute > Recepcaows >
			// InvoiCy with Cabecalho and Dados > DadosItem.
			envelope.dotNet = true;
	
			// The SOAP action is the request's namespace plus method name, "NFCe" + "/Execute".
			androidHttpTransport.call("NFCe/Execute", envelope);
	
			objResponse = envelope.getResponse();
			if (objResponse == null)
				throw new TelleviaWebServiceException(
						"Erro ao pegar a resposta. Resposta NULA.");
			if (!(objResponse instanceof SoapObject))
				throw new TelleviaWebServiceException(
						"Erro ao pegar a resposta. (" + objResponse.toString() + ")");
			
			// The reply must be Retorno > RetornoItem > Documento. Any other shape raises
			// ClassCastException or NullPointerException, and the generic catch handles it.
			SoapObject soapRetorno = (SoapObject) ((SoapObject) objResponse).getProperty("Retorno");
			SoapObject soapRetornoItem = (SoapObject) soapRetorno.getProperty("RetornoItem");
			strXmlResp[0] = ((SoapPrimitive) soapRetornoItem.getProperty("Documento")).toString();
			log(TelleviaLoggerConst.LVL_SAIDA, "Web Service Executado com sucesso!");
			return 0;
		} catch (TelleviaWebServiceException dwse) {
			if (!this.mpConstFramework.get("TRATAEXCECAO").equals("FALSE"))
				throw dwse;
		} catch (Exception e) {
			if (!this.mpConstFramework.get("TRATAEXCECAO").equals("FALSE"))
				throw new TelleviaWebServiceException(
						"Falha ao realizar o serviço. [CAUSE: " + e.getCause() + "]");
		}
		return -1;
	}

	// -----------------------------------------------DANFE

	/**
	 * Impressão da Nota Fiscal de acordo com o tipo definido
	 * 
	 * @param xml_gerado -> String com o tipo de ser impresso
	 * @param num_colunas -> Parâmetro para o número de colunas
	 * @param xml_web -> Conteudo do XML
	 * @return Buffer com o layout do DANFE a ser impresso
	 */
	public StringBuffer ImprimirNF_GNE(String xml_gerado, int num_colunas,
			String xml_web) {
		// Only num_colunas 48 produces a layout; any other value returns an empty buffer. Every
		// exception is caught and logged, and an empty buffer is returned too, never part of a layout.
		log(TelleviaLoggerConst.LVL_ENTRADA, new StringBuilder().append("ImprimirNF_GNE(")
				.append(xml_gerado).append(",").append(num_colunas)
				.append(",").append(xml_web).append(")").toString());
		SAXBuilder builder = criarSAXBuilder();
		String cformat_nItem = "";
		double total_pagar = 0;
		String[] cabecalho = new String[20];
		String[] tpag = new String[2];
		String[] dest = new String[20];
		StringBuffer retorno_danfe = new StringBuffer();

		try {
			String link = "";
			String data_final = "";
			switch (num_colunas) {

			case 48:
				// All lookups use the root element's namespace and the first infNFe element.
				Element nfe = builder.build(new StringReader(xml_gerado))
						.getRootElement();
				Namespace NFE_NAMESPACE = nfe.getNamespace();
				List<Element> lista_emit = nfe.getChildren("infNFe",
						NFE_NAMESPACE).get(0).getChildren("emit",
						NFE_NAMESPACE);
				Iterator<Element> it_emit = lista_emit.iterator();
				while (it_emit.hasNext()) {
					Element el_emit = it_emit.next();
					cabecalho[0] = el_emit.getChildText("CNPJ", NFE_NAMESPACE);
					cabecalho[1] = el_emit.getChildText("xNome", NFE_NAMESPACE);
					cabecalho[2] = el_emit.getChildText("IE", NFE_NAMESPACE);
					for (Element e1 : lista_emit.get(0).getChildren(
							"enderEmit", NFE_NAMESPACE)) {
						cabecalho[3] = e1.getChildText("xLgr", NFE_NAMESPACE);
						cabecalho[4] = e1.getChildText("nro", NFE_NAMESPACE);
						cabecalho[5] = e1.getChildText("xBairro",
								NFE_NAMESPACE);
						cabecalho[6] = e1.getChildText("xMun", NFE_NAMESPACE);
						cabecalho[7] = e1.getChildText("UF", NFE_NAMESPACE);
					}
				}
				retorno_danfe.append((char) 27 + "" + (char) 15);
				retorno_danfe.append(cabecalho[1]).append("\n");
				retorno_danfe.append("CNPJ-");
				// The CNPJ must have at least 14 chars; "12345678000199" prints as
				// "12.345.678/0001-99".
				char[] format_cnpj = cabecalho[0].toCharArray();

				String fim_cnpj = ("" + format_cnpj[0] + format_cnpj[1] + "." + format_cnpj[2] + format_cnpj[3] + 
						format_cnpj[4] + "." + format_cnpj[5] + format_cnpj[6] + format_cnpj[7] + "/" + format_cnpj[8] + 
						format_cnpj[9] + format_cnpj[10] + format_cnpj[11] + "-" + format_cnpj[12] +format_cnpj[13]);
				
				retorno_danfe.append(fim_cnpj).append("   ");
				retorno_danfe.append("I.E-").append(cabecalho[2]).append("\n");
				String texto = new StringBuilder().append(cabecalho[3])
						.append(",").append(cabecalho[4]).append(",")
						.append(cabecalho[5]).append(",").append(cabecalho[6])
						.append("-").append(cabecalho[7]).toString();
				quebra_linha(texto, 57, retorno_danfe, 0);
				retorno_danfe
						.append("---------------------------------------------------------")
						.append("\n");
				retorno_danfe
						.append("           DANFE NFC-e - Documento Auxiliar")
						.append("\n");
				retorno_danfe
						.append("     da Nota Fiscal Eletrônica para Consumidor Final")
						.append("\n");
				retorno_danfe
						.append("      Não permite aproveitamento de crédito de ICMS")
						.append("\n");
				retorno_danfe
						.append("---------------------------------------------------------")
						.append("\n");
				retorno_danfe
						.append("Item  Cod.   Descricao         Qtde Un   VlrUnit   VlrTot")
						.append("\n");

				List<Element> lista_det = nfe.getChildren("infNFe",
						NFE_NAMESPACE).get(0).getChildren("det", NFE_NAMESPACE);
				Iterator<Element> itr = lista_det.iterator();
				while (itr.hasNext()) {
					Element el_det = itr.next();
					String[] itens = new String[20];
					itens[0] = el_det.getAttributeValue("nItem");
					List<Element> lista_prod = el_det.getChildren("prod",
							NFE_NAMESPACE);
					Iterator<Element> itr_det = lista_prod.iterator();

					while (itr_det.hasNext()) {
						Element c = itr_det.next();
						itens[1] = c.getChildText("cProd", NFE_NAMESPACE);
						itens[2] = c.getChildText("xProd", NFE_NAMESPACE);
						itens[4] = c.getChildText("uCom", NFE_NAMESPACE);
						itens[3] = c.getChildText("qCom", NFE_NAMESPACE);
						itens[5] = c.getChildText("vUnCom", NFE_NAMESPACE);
						// Parsing expects a '.' decimal point, but String.format uses the default
						// locale, so in a pt-BR locale 2 × 3.50 prints as "7,00". The total is
						// summed as a double.
						double sformt_d_qunCom = Double.parseDouble(itens[3]);
						String cformt_qUncom = String.format("%.2f",sformt_d_qunCom);
						double sformt_d_vUnCom = Double.parseDouble(itens[5]);
						String cformt_vUnCom = String.format("%.2f",sformt_d_vUnCom);
						int sformt_i_nItem = Integer.parseInt(itens[0]);
						// Holds the last item's nItem, which is later printed as the item count.
						// This equals the count only when items are numbered 1..n in order.
						cformat_nItem = String.format("%03d", sformt_i_nItem);
						double valor_pagar = Double.parseDouble(itens[3])
								* sformt_d_vUnCom;
						String valor_pagar_formatado = String.format("%.2f",valor_pagar);
						total_pagar = total_pagar + valor_pagar;
						char[] qtd_itens = new StringBuilder().append(cformat_nItem).append("  ").append(itens[1]).append("   ").toString().toCharArray();
						char[] xprod_itens = itens[2].toCharArray();
						int qtd_andar = 56 - qtd_itens.length;
						// Descriptions that would push the line past 57 columns are wrapped, and
						// the values go on the next line.
						if ((qtd_itens.length + xprod_itens.length) > 57) {
							int b = 0;
							retorno_danfe.append(cformat_nItem).append("  ")
									.append(itens[1]).append("   ");

							for (int i = 0; i < xprod_itens.length; i++) {
								if (i < qtd_andar) {
									retorno_danfe.append(xprod_itens[i]);
								} else {
									if (b == 0) {
										retorno_danfe.append("\n");

									}
									if (b < 55) {
										retorno_danfe.append(xprod_itens[i]);
										b++;
									} else {
										retorno_danfe.append(xprod_itens[i]);
										b = 0;
									}
								}
							}
							retorno_danfe.append("\n");
							texto = new StringBuilder().append(cformt_qUncom)
									.append(valor_pagar_formatado).toString();
							escrevaComCasasFaltantes(
									texto, 56, 3, retorno_danfe,
									cformt_qUncom, 0);
							escrevaComCasasFaltantes(
									texto, 56, 3, retorno_danfe,
									itens[4], 0);
							escrevaComCasasFaltantes(
									texto, 56, 3, retorno_danfe, "X",
									0);
							escrevaComCasasFaltantes(
									texto, 56, 3, retorno_danfe,
									cformt_vUnCom, 0);
							retorno_danfe.append(valor_pagar_formatado).append("\n");
							Thread.sleep(100);

						} else {

							
							int contaespaço = new StringBuilder().append(cformat_nItem).append(itens[1]).
									append(itens[2]).append(cformt_qUncom).append(itens[4]).append("x")
									.append(cformt_vUnCom).toString().toCharArray().length;

							texto = new StringBuilder().append(cformat_nItem)
									.append(itens[1]).append(itens[2])
									.append(cformt_qUncom).append(itens[4])
									.append("x").append(cformt_vUnCom)
									.append(valor_pagar_formatado).toString();

							contaespaço = escrevaComCasasFaltantes(
									texto, 57, 7, retorno_danfe,
									cformat_nItem, contaespaço);
							contaespaço = escrevaComCasasFaltantes(
									texto, 57, 7, retorno_danfe,
									itens[1], contaespaço);
							contaespaço = escrevaComCasasFaltantes(
									texto, 57, 7, retorno_danfe,
									itens[2], contaespaço);
							char[] qtd_valores = new StringBuilder()
									.append(cformt_qUncom).append(itens[4])
									.append(cformt_vUnCom).append("X")
									.append(valor_pagar_formatado).toString()
									.toCharArray();
							String texto2 = new StringBuilder()
									.append(cformt_qUncom).append(itens[4])
									.append(cformt_vUnCom).append("X")
									.append(valor_pagar_formatado).toString();

							// If code, description and values exceed the space counted so far, the
							// values move to their own line, right-aligned by
							// finaliza_espacamento.
							if ((qtd_valores.length + qtd_itens.length + xprod_itens.length) > (contaespaço)) {

								retorno_danfe.append("\n");
								contaespaço = new StringBuilder() 
										.append(cformt_qUncom)
										.append(itens[4]).append(cformt_vUnCom)
										.append("X").toString()
										.toCharArray().length;

								contaespaço = escrevaComCasasFaltantes(
										texto2, 57, 4, retorno_danfe,
										cformt_qUncom, contaespaço);

								contaespaço = escrevaComCasasFaltantes(
										texto2, 57, 4, retorno_danfe,
										itens[4], contaespaço);

								contaespaço = escrevaComCasasFaltantes(
										texto2, 57, 4, retorno_danfe,
										"X", contaespaço);

								contaespaço = escrevaComCasasFaltantes(
										texto2, 57, 4, retorno_danfe,
										cformt_vUnCom, contaespaço);

								finaliza_espacamento(contaespaço,
										valor_pagar_formatado, retorno_danfe);

							} else {

								contaespaço = escrevaComCasasFaltantes(
										texto, 56, 7, retorno_danfe,
										cformt_qUncom, contaespaço);

								contaespaço = escrevaComCasasFaltantes(
										texto, 57, 7, retorno_danfe,
										itens[4], contaespaço);

								contaespaço = escrevaComCasasFaltantes(
										texto, 57, 7, retorno_danfe,
										"X", contaespaço);

								contaespaço = escrevaComCasasFaltantes(
										texto, 57, 7, retorno_danfe,
										cformt_vUnCom, contaespaço);

								finaliza_espacamento(contaespaço,
										valor_pagar_formatado, retorno_danfe);
							}
						}
					}
				}

				retorno_danfe
						.append("---------------------------------------------------------");
				retorno_danfe.append((char) 27 + "" + (char) 64);
				retorno_danfe.append("\n");
				retorno_danfe.append("QTD. TOTAL DE ITENS                          ");
				retorno_danfe.append(cformat_nItem);
				retorno_danfe.append("\n");
				texto = new StringBuilder().append(total_pagar)
						.append("VALOR TOTAL R$").toString();
				escrevaSemWhile(texto, retorno_danfe, "VALOR TOTAL R$",
						47);
				String valor_pagar_formatado = String.format("%.2f", total_pagar);
				retorno_danfe.append(valor_pagar_formatado);
				retorno_danfe.append("\n");
				retorno_danfe.append("\n");
				retorno_danfe
						.append("FORMA DE PAGAMENTO                    Valor Pago");
				retorno_danfe.append("\n");
				List<Element> lista_pgto = nfe.getChildren("infNFe",
						NFE_NAMESPACE).get(0).getChildren("pag", NFE_NAMESPACE);
				Iterator<Element> pg = lista_pgto.iterator();
				while (pg.hasNext()) {
					Element el_pag = pg.next();
					tpag[0] = el_pag.getChildText("tPag", NFE_NAMESPACE);
					tpag[1] = el_pag.getChildText("vPag", NFE_NAMESPACE);
					int tPag_num = Integer.parseInt(tpag[0]);
					double vPag_num = Double.parseDouble(tpag[1]);
					String format_vPAg = String.format("%.2f", vPag_num);
					switch (tPag_num) {
					case 1:
						escrevaSemWhile("Dinheiro" + format_vPAg, retorno_danfe, "Dinheiro",
								48);
						break;
					case 2:

						escrevaSemWhile("Cheque" + format_vPAg, retorno_danfe, "Cheque", 48);
						break;
					case 3:

						escrevaSemWhile("Cartão de Crédito" + format_vPAg, retorno_danfe, "Cartão de Crédito",
								48);

						break;
					case 4:

						escrevaSemWhile("Cartão de Débito" + format_vPAg , retorno_danfe, "Cartão de Débito",
								48);
						break;
					case 5:

						escrevaSemWhile("Crédito Loja" + format_vPAg, retorno_danfe, "Crédito Loja", 48);
						
						break;
					case 10:

						escrevaSemWhile("Vale alimentação"
								+ format_vPAg, retorno_danfe,
								"Vale alimentação", 48);
						break;
					case 11:

						escrevaSemWhile("Vale Refeição" + format_vPAg, retorno_danfe, "Vale Refeição", 48);
						
						break;
					case 12:

						escrevaSemWhile("Vale presente" + format_vPAg, retorno_danfe, "Vale presente", 48);
						break;
					case 13:

						escrevaSemWhile("Vale combustivel" + format_vPAg, retorno_danfe,
								"Vale combustivel", 48);

						break;
					case 99:

						escrevaSemWhile("Outros" + format_vPAg, retorno_danfe, "Outros", 48);
						
						break;
					}
					retorno_danfe.append(format_vPAg);
					retorno_danfe.append("\n");
				}

				retorno_danfe.append((char) 27 + "" + (char) 15);
				retorno_danfe
						.append("---------------------------------------------------------");
				retorno_danfe.append((char) 27 + "" + (char) 64);
				retorno_danfe.append("\n");
				texto = "Informação dos Tributos Totais Incidentes(Lei Federal 12.741/2012)";
				// Pads so the document's tax total (total/ICMSTot/vTotTrib) ends at column 48. If the
				// last line written holds 19 chars and the value 4, 48 - 19 - 4 = 25 spaces.
				int casa_faltantes = quebra_linha(texto, 47, retorno_danfe, 0);
				String v_trib = String.format("%.2f", Double.parseDouble(nfe.getChildren("infNFe",
						NFE_NAMESPACE).get(0).getChild("total", NFE_NAMESPACE).getChild("ICMSTot", NFE_NAMESPACE)
						.getChildText("vTotTrib", NFE_NAMESPACE)));
				casa_faltantes = 48 - casa_faltantes - v_trib.length();

				for (int f = 0; f < casa_faltantes; f++) {
					retorno_danfe.append(" ");
				}
				retorno_danfe.append(v_trib);
				retorno_danfe.append("\n");
				retorno_danfe.append((char) 27 + "" + (char) 15);
				retorno_danfe
						.append("---------------------------------------------------------");
				retorno_danfe.append("\n");
				retorno_danfe.append("             AREA DE MENSAGEM FISCAL");
				retorno_danfe.append("\n");
				String[] ide = new String[20];
				List<Element> lista_ide = nfe.getChildren("infNFe",
						NFE_NAMESPACE).get(0).getChildren("ide", NFE_NAMESPACE);
				Iterator<Element> id = lista_ide.iterator();
				while (id.hasNext()) {
					Element el_ide = id.next();
					ide[0] = el_ide.getChildText("cNF", NFE_NAMESPACE);
					ide[1] = el_ide.getChildText("nNF", NFE_NAMESPACE);
					ide[2] = el_ide.getChildText("dhEmi", NFE_NAMESPACE);
					ide[3] = el_ide.getChildText("tpAmb", NFE_NAMESPACE);
					ide[4] = el_ide.getChildText("cUF", NFE_NAMESPACE);
					ide[5] = el_ide.getChildText("mod", NFE_NAMESPACE);
					ide[6] = el_ide.getChildText("serie", NFE_NAMESPACE);
					ide[7] = el_ide.getChildText("tpEmis", NFE_NAMESPACE);
					ide[8] = el_ide.getChildText("cDV", NFE_NAMESPACE);

				}
				retorno_danfe.append("Número:");
				retorno_danfe.append(ide[1]);
				retorno_danfe.append(" ");
				retorno_danfe.append("Série:");
				retorno_danfe.append(ide[6]);
				retorno_danfe.append(" ");
				// Only the "-03:00" offset is removed. Other offsets stay, and their '-' also
				// turns into '/'.
				String format_data = ide[2].replace("-03:00", " ").replace("-", "/").replace("T", " ");
				retorno_danfe.append("Emissão:");
				retorno_danfe.append(format_data);
				retorno_danfe.append("\n");
				retorno_danfe.append("                 - Via consumidor");
				retorno_danfe.append("\n");
				retorno_danfe.append((char) 27 + "" + (char) 64);

				texto = "Consulte pela Chave de Acesso em: https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx";
				quebra_linha(texto, 47, retorno_danfe, 0);
				retorno_danfe.append("\n");
				retorno_danfe.append((char) 27 + "" + (char) 15);
				retorno_danfe.append("                 CHAVE DE ACESSO");
				retorno_danfe.append("\n");
				// The access key is infNFe's Id without "NFe", in groups of four.
				retorno_danfe.append(" ").append(nfe.getChildren("infNFe", NFE_NAMESPACE).get(0)
						.getAttributeValue("Id").replaceAll("\\D", "").replaceAll("(\\d{4})", " $1"));
				retorno_danfe.append("\n");
				retorno_danfe
						.append("---------------------------------------------------------");
				retorno_danfe.append("\n");
				String data_qrcode = format_data.replace("/", "");
				char[] data = data_qrcode.toCharArray();

				// From "YYYYMMDD ..." this takes offsets 2..5, that is "YYMM".
				for (int i = 2; i < 6; i++)
					data_final = data_final + data[i];

				try {
				List<Element> lista_dest = nfe.getChildren("infNFe",
						NFE_NAMESPACE).get(0).getChildren("dest", NFE_NAMESPACE);
				Iterator<Element> idd = lista_dest.iterator();
					while (idd.hasNext()) {
						Element el_dest = idd.next();
						if (el_dest.getChildText("CPF", NFE_NAMESPACE) != null)
							dest[0] = el_dest.getChildText("CPF", NFE_NAMESPACE);
						else if (el_dest.getChildText("CNPJ", NFE_NAMESPACE) != null)
							dest[0] = el_dest.getChildText("CNPJ", NFE_NAMESPACE);
						else if (el_dest.getChildText("idEstrangeiro", NFE_NAMESPACE) != null)
							dest[0] = el_dest.getChildText("idEstrangeiro", NFE_NAMESPACE);
					}
					new StringBuilder().append(link)
							.append("chNFe=").append(cabecalho[4])
							.append(data_final).append(cabecalho[0])
							.append(ide[5]).append(ide[6]).append(ide[1])
							.append(ide[7]).append(ide[0]).append(ide[8])
							.append("&nVersao=100").append("&tpAmb=")
							.append(ide[3]).append("&cDest=").append(dest[0])
							.toString();
				} catch (Exception x) {
					new StringBuilder().append(link)
							.append("chNFe=").append(cabecalho[4])
							.append(data_final).append(cabecalho[0])
							.append(ide[5]).append(ide[6]).append(ide[1])
							.append(ide[7]).append(ide[0]).append(ide[8])
							.append("&nVersao=100").append("&tpAmb=")
							.append(ide[3]).toString();
				}
				
				retorno_danfe.append((char) 27 + "" + (char) 64);
				retorno_danfe.append("                   CONSUMIDOR");
				retorno_danfe.append("\n");
				if (dest[0] == null) {
					texto = "CNPJ/CPF/ID Estrangeiro-  ";
					escrevaComCasasFaltantes(texto, 48, 3, retorno_danfe,
							"", 0);
					escrevaComCasasFaltantes(texto, 48, 3, retorno_danfe, "CNPJ/CPF/ID Estrangeiro", 0);
					escrevaComCasasFaltantes(texto, 48, 3, retorno_danfe,
							"-", 0);
					escrevaComCasasFaltantes(texto, 48, 3, retorno_danfe, "  ", 0);

				} else {
					texto = "CNPJ/CPF/ID Estrangeiro-" + dest[0];
					escrevaComCasasFaltantes(texto, 48, 3, retorno_danfe,
							"", 0);
					escrevaComCasasFaltantes(texto, 48, 3, retorno_danfe, "CNPJ/CPF/ID Estrangeiro", 0);
					escrevaComCasasFaltantes(texto, 48, 3, retorno_danfe,
							"-", 0);
					escrevaComCasasFaltantes(texto, 48, 3, retorno_danfe, dest[0], 0);
				}
				retorno_danfe.append("\n");
				retorno_danfe.append((char) 27 + "" + (char) 15);
				retorno_danfe
						.append("---------------------------------------------------------");
				retorno_danfe.append("\n");
				String[] lista_retorno = new String[20];
				int d = 0;
				SAXBuilder bldr = criarSAXBuilder();
				// Wrapped in <migrate> so that a fragment with several top-level elements still
				// parses. Children of the first element are stored by position: index 5 is printed
				// as the protocol and index 6 goes into the QR code. More than 20 children
				// overflow lista_retorno.
				Document doc1 = bldr.build(new StringReader("<migrate>"
						+ xml_web + "</migrate>"));
				Element raiz_web = doc1.getRootElement();
				Iterator<Element> itr_e = raiz_web.getChildren().get(0).getChildren()
						.iterator();
				while (itr_e.hasNext()) {
					Element e = itr_e.next();
					lista_retorno[d] = e.getValue();
					d++;
				}
				retorno_danfe.append("         Consulta via leitor de QR Code");
				retorno_danfe.append((char) 27 + "" + (char) 64);
				retorno_danfe.append("\n");
				retorno_danfe.append((char) 27 + "" + (char) 106 + "" + (char) 49);
				retorno_danfe.append(montaQrCode(lista_retorno[6], "M", "4"));
				retorno_danfe.append("\n");
				retorno_danfe.append((char) 27 + "" + (char) 106 + "" + (char) 48);
				texto = "Protocolo de Autorização: " + lista_retorno[5] + " " + format_data;
				quebra_linha(texto, 47, retorno_danfe, 3);
				retorno_danfe.append("\n");

				retorno_danfe.append("\n");
				retorno_danfe.append("\n");
				retorno_danfe.append("\n");
				retorno_danfe.append("\n");
				retorno_danfe.append("\n");
				retorno_danfe.append("\n");
				retorno_danfe.append("\n");
				log(TelleviaLoggerConst.LVL_SAIDA, 
						"ImprimirNF_GNE [ Layout gerado com sucesso ]");
				return retorno_danfe;

			}
		} catch (Exception e) {
			log(TelleviaLoggerConst.LVL_SAIDA, 
					"ImprimirNF_GNE [ Erro :" + e.getMessage() + "]");
			retorno_danfe.setLength(0);
		}

		return retorno_danfe;
	}

	/**
	 * Cria um SAXBuilder que não resolve entidades externas
	 * 
	 * @return SAXBuilder configurado
	 */
	private static SAXBuilder criarSAXBuilder() {
		// Every external entity or DTD resolves to empty input, so nothing is fetched while
		// parsing.
		SAXBuilder sb = new SAXBuilder();
		sb.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return sb;
	}

	/**
	 * Gera o hash do texto com o algoritmo informado
	 * 
	 * @param texto_conversao -> Texto a ser convertido
	 * @param algoritmo -> Nome do algoritmo de hash
	 * @return bytes do hash ou null se o algoritmo não existir
	 */
	private static byte[] gerarHash(String texto_conversao, String algoritmo) {
		// Uses the platform default charset. Returns null when the algorithm name is unknown.
		byte[] bs = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algoritmo);
			md.update(texto_conversao.getBytes());
			bs = md.digest();
		} catch (NoSuchAlgorithmException e) {
		}
		return bs;
	}

	/**
	 * Montar código QR de Acordo com o texto enviado e layout definido
	 * 
	 * @param dados -> Texto do código QR
	 * @param tCorrecao -> Letra do nível de correção
	 * @param lModulo -> Largura do módulo
	 * 
	 * @return Comando do código QR para a impressora
	 */
	private String montaQrCode(String dados, String tCorrecao, String lModulo) {
		// Command layout: char 27, char 129, a 16-bit length with the low byte first, module
		// width, correction letter, then the data. The length is data length + 2; 300 chars give
		// 302 = 0x012E, so LSB 0x2E and MSB 0x01. The zero tests give the same bytes as a plain
		// shift and mask. tCorrecao must be non-empty and lModulo an integer.
		char[] modulo = new char[1];
		char[] bMSB = new char[1];
		char[] bLSB = new char[1];
		char[] correcao = tCorrecao.toCharArray();
		modulo[0] = (char) Integer.parseInt(lModulo);
		if (((dados.length() + 2) >> 8) == 0)
			bMSB[0] = 0;
		else {
			bMSB[0] = (char) ((dados.length() + 2) >> 8);
		}
		if (((dados.length() + 2) & 0xFF) == 0)
			bLSB[0] = 0;
		else
			bLSB[0] = (char) ((dados.length() + 2) & 0xFF);
		return new StringBuilder().append((char) 27).append((char) 129)
				.append(bLSB[0]).append(bMSB[0]).append(modulo[0])
				.append(correcao[0]).append(dados).toString();
	}

	/**
	 * Realiza a quebra de linha com base no ponto do tipo de coluna definida
	 * 
	 * @param textocontador -> texto a ser preenchido
	 * @param num_colunas -> número de colunas a serem preenchidas
	 * @param ret_buf -> Tipo de buffer a ser utilizado
	 * @param conta_espaco -> Contador de espaço do buffer
	 * @return Quantidade de caracteres escritos na última linha
	 */
	private int quebra_linha(String textocontador, int num_colunas,
			StringBuffer ret_buf, int conta_espaco) {
		// In the long branch a newline is inserted after every num_colunas + 1 chars, because b <=
		// num_colunas admits one more. With 47, lines hold 48 chars. It returns the count on the
		// last line and appends no final newline. Text that fits is written with a newline and 0
		// is returned.
		char[] qtd = textocontador.toCharArray();
		int b = 0;
		if (qtd.length > num_colunas) {

			for (int i = 0; i < qtd.length; i++) {
				if (b <= num_colunas) {
					ret_buf.append(qtd[i]);
					b++;
					conta_espaco++;
				} else {
					b = 0;
					i--;
					ret_buf.append("\n");
					conta_espaco = 0;
				}
			}
			return conta_espaco;

		} else {
			ret_buf.append(textocontador);
			ret_buf.append("\n");
			conta_espaco = 0;
			return conta_espaco;
		}
	}

	/**
	 * Finaliza espaçamento do layout a ser informado ao contador
	 * 
	 * @param conta_espaco -> Contador de espaço de layout
	 * @param texto_principal -> texto a ser corrigido
	 * @param ret_buf -> Tipo de buffer a ser utilizado
	 */
	private void finaliza_espacamento(int conta_espaco,
			String texto_principal, StringBuffer ret_buf) {
		// Right-aligns the value to end at column 57 counted from conta_espaco: with 30 and
		// "7,00", 23 spaces come first. A count already at or past 57 - length adds no padding.
		if (conta_espaco < 57) {
			for (; conta_espaco < (57 - texto_principal.length()); conta_espaco++) {
				ret_buf.append(" ");
			}

			ret_buf.append(texto_principal);
			ret_buf.append("\n");
		} else {
			ret_buf.append(texto_principal);
			ret_buf.append("\n");
		}

	}

	/**
	 * Escreve o texto principal seguido de espaços até completar as colunas
	 * 
	 * @param textocontador -> o texto para contagem da execução 
	 * @param ret_buf -> Tipo de buffer a ser utilizado
	 * @param texto_principal -> texto a ser corrigido
	 * @param num_colunas -> Número de colunas parea o valor de escrita
	 */
	private void escrevaSemWhile(String textocontador, StringBuffer ret_buf,
			String texto_principal, int num_colunas) {
		// textocontador is the label plus the value printed after it, so the value ends at
		// num_colunas. "Dinheiro" + "12,50" is 13 chars, giving 35 spaces at 48 columns.
		char[] tipo_pg = textocontador.toCharArray();

		int casas_andar1 = num_colunas - tipo_pg.length;

		ret_buf.append(texto_principal);

		for (int f = 0; f < casas_andar1; f++) {
			ret_buf.append(" ");
		}
	}

	/**
	 * Escreve no buffer com as casas do texto a realizar comparação
	 * 
	 * @param textocontar -> texto a ser realizado o parâmetro de comparação
	 * @param num_colunas -> número de colunas da linha
	 * @param qtd_espacos -> quantidade de espaços entre os campos
	 * @param ret_buf -> Tipo de buffer a ser utilizado
	 * @param texto_principal -> texto a ser corrigido
	 * @param conta_espaco -> Contador de espaço
	 * @return Valor de casa andar
	 */
	private int escrevaComCasasFaltantes(String textocontar, int num_colunas, int qtd_espacos,
			StringBuffer ret_buf, String texto_principal, int conta_espaco) {
		// Pads with max(1, (num_colunas - length of textocontar) / qtd_espacos) spaces. A 41-char
		// line at 57 columns with 7 gaps gives 2 spaces. Only the spaces are added to the returned
		// counter, not the text.
		char[] qtd_itens_totais = textocontar.toCharArray();
		int casas_andar = (num_colunas - qtd_itens_totais.length)
				/ qtd_espacos;

		if (((num_colunas - qtd_itens_totais.length) / qtd_espacos) < 1) {
			casas_andar = 1;
		}
		ret_buf.append(texto_principal);
		for (int f = 0; f < casas_andar; f++) {
			ret_buf.append(" ");
			conta_espaco++;
		}
		return conta_espaco;
	}

	// -----------------------------------------------Código de Barras
	
	/**
	 * Construção da String definir de acordo com o código
	 * 
	 * @param StrTipoCodigo -> Código em questão
	 * @param strDados -> Dados da String
	 * @param strTextoLivre -> Valor do texto livre
	 * @param strConfigCodigo -> Nome da configuração para o código em questão
	 * @return -1 para ERRO e 0 para nenhum ERRO HÁ
	 * @throws TelleviaException
	 */
	public int ImprimeCodBarras(String StrTipoCodigo, String strDados, String strTextoLivre, String strConfigCodigo) throws TelleviaException {
		// The index of StrTipoCodigo in tipos is the internal type: 1..11 are linear codes, and
		// the index is also the type byte sent; 12 is QR and 13 is PDF417. Matching is
		// case-sensitive. Any TelleviaException is logged and rethrown.
		log(TelleviaLoggerConst.LVL_ENTRADA, new StringBuilder().append("ImprimeCodBarras(").append(StrTipoCodigo).append(",").append(strDados)
						.append(",").append(strTextoLivre).append(",").append(strConfigCodigo).append(")")
						.toString());
		StringBuffer comando = new StringBuffer();
		String[] tipos = new String[20];
		int[] digitos = new int[20];
		int i = 0;
		int retorno_enviacomando;
		boolean resposta;
		String[] ret_conf = new String[10];
		char[] byte_hex = new char[2];
		boolean escolhido = false;
		try {
			tipos[1] = "EAN13";
			tipos[2] = "EAN8";
			tipos[3] = "S20F5";
			tipos[4] = "I20F5";
			tipos[5] = "CODE128";
			tipos[6] = "CODE39";
			tipos[7] = "CODE93";
			tipos[8] = "UPC_A";
			tipos[9] = "CODABAR";
			tipos[10] = "MSI";
			tipos[11] = "CODE11";
			tipos[12] = "QRCODE";
			tipos[13] = "PDF417";
			
			// Maximum lengths: EAN13 12, EAN8 7, UPC_A 11. The others use the data's own length,
			// so only the character checks apply. QR and PDF417 stay 0 and fall to the byte limits
			// in verifica_tamanho.
			digitos[1] = 12;
			digitos[2] = 7;
			digitos[3] = strDados.length();
			digitos[5] = strDados.length();
			digitos[6] = strDados.length();
			digitos[7] = strDados.length();
			digitos[8] = 11;
			digitos[9] = strDados.length();
			digitos[10] = strDados.length();
			digitos[11] = strDados.length();

			do {
				if (StrTipoCodigo.equals(tipos[i])) {
					escolhido = true;
					break;
				}
				if ((i == 13) && (!escolhido)) {
					throw new TelleviaException("Tipo inválido: Verifique o tipo de código digitado");
				}
				i++;
			} while (i < tipos.length);

			// I20F5 needs an even number of digits.
			if (i == 4) {
				if (strDados.length() % 2 != 0) {
					throw new TelleviaException("Dado inválido: Tamanho dados inválido");
				} 
				
				digitos[4] = strDados.length();
			}

			if (i == 12) {
				resposta = verifica_tamanho(i, digitos[i], strDados);
				if (resposta) {
					throw new TelleviaException("Dado inválido: Tipo de dados inválido");
				}

				// QR config is "width|correction" with exactly one pipe. A blank field falls back
				// to width 0 and correction '0'.
				resposta = verifica_pipe(strConfigCodigo, 1);
				if (resposta) {
					throw new TelleviaException("Parâmetro inválido: Complete com 1 pipe");
				} else {
					montaConf(strConfigCodigo, ret_conf);
				}
				int largura;
				try {
					if (ret_conf[0] != null) {
						largura = Integer.valueOf(ret_conf[0]);

						// Width must be 3..7 or 0, and the correction must be M, Q or H.
						if (!(((largura >= 3) && (largura <= 7)) || (largura == 0)))
							throw new TelleviaException("Parâmetro inválido: Largura inválida");
					} else {
						largura = 0;
					}
				} catch (Exception e) {
					throw new TelleviaException("Parâmetro inválido: Largura inválida");
				}
				String correcao;
				if (ret_conf[1] != null) {
					if ((ret_conf[1].equals("M"))
							|| (ret_conf[1].equals("Q"))
							|| (ret_conf[1].equals("H"))) {
						correcao = ret_conf[1];
					} else {
						throw new TelleviaException("Parâmetro inválido: Correção inválida");
					}
				} else {
					correcao = "0";
				}
				comando.append(montaQrCode(strDados, correcao, String.valueOf(largura)));
			} else if (i == 13) {
				resposta = verifica_tamanho(i, digitos[i], strDados);
				if (resposta) {
					throw new TelleviaException("Dado inválido: Tipo de dados inválido");
				}

				resposta = verifica_pipe(strConfigCodigo, 2);
				if (resposta) {
					throw new TelleviaException("Parâmetro inválido: Complete com 2 pipes");
				}

				montaConf(strConfigCodigo, ret_conf);
				int largura;
				int colunas;
				// PDF417 config is "width|height|columns" with exactly two pipes. Width and height
				// are required; columns default to 3. Only the first char is tested for a digit,
				// so "3a" throws NumberFormatException, which the final catch does not take.
				if (ret_conf[0] != null) {
					if (Character.isDigit(ret_conf[0].charAt(0))) {
						largura = Integer.valueOf(ret_conf[0]);
					} else
						throw new TelleviaException("Parâmetro inválido: Largura inválida");
				} else {
					throw new TelleviaException("Parâmetro inválido: Largura obrigatória");
				}
				int altura;
				if (ret_conf[1] != null) {
					if (Character.isDigit(ret_conf[1].charAt(0))) {
						altura = Integer.valueOf(ret_conf[1]);
					} else
						throw new TelleviaException("Parâmetro inválido: Altura inválida");
				} else {
					throw new TelleviaException("Parâmetro inválido: Altura obrigatória");
				}
				if (ret_conf[2] != null) {
					if (Character.isDigit(ret_conf[2].charAt(0))) {
						colunas = Integer.valueOf(ret_conf[2]);
					} else
						throw new TelleviaException("Parâmetro inválido: Coluna inválida");
				} else {
					colunas = 3;
				}
				// Accepted ranges: width 2..4, height 4..7, columns 3..14.
				if ((largura < 2) || (largura > 4) || (altura < 4)
						|| (altura > 7) || (colunas < 3) || (colunas > 14)) {
					throw new TelleviaException("Parâmetro(s) inválido(s): Largura, Altura ou Coluna inválido(s)");
				}
				comando.append(montaPDF(strDados, String.valueOf(largura), String.valueOf(altura),String.valueOf(colunas)));
			} else {
				// Linear config is "orientation|width|height|S/N" with exactly three pipes, for
				// example "H|3|60|S". Orientation V sends 'a' and H sends 'b'. Width is 2..5 and
				// height 50..90, with 0 sent when blank. The last field gives 1 for S or blank and
				// 0 for N. The data ends with a 0 char.
				comando.append((char) 27);
				resposta = verifica_tamanho(i, digitos[i], strDados);
				if (resposta) {
					throw new TelleviaException("Dado inválido: Tipo de dados inválido");
				}
				resposta = verifica_pipe(strConfigCodigo, 3);
				if (resposta) {
					throw new TelleviaException("Parâmetro inválido: Complete com 3 pipes");
				}
				String carac = String.valueOf(strConfigCodigo.toCharArray()[0]);
				if ((carac.equals("H")) || (carac.equals("V"))) {
					if (carac.equals("V"))
						comando.append("a");
					else
						comando.append("b");
				} else {
					throw new TelleviaException("Parâmetro inválido: Horientação inválida");
				}
				byte_hex[1] = (char) i;
				comando.append(byte_hex[1]);
				montaConf(strConfigCodigo, ret_conf);

				try {
					int largura;
					if (ret_conf[1] != null) {
						largura = Integer.valueOf(ret_conf[1]);
						if ((largura < 2) || (largura > 5))
							throw new TelleviaException("Parâmetro inválido: Largura inválida");
						else {
							byte_hex[1] = (char) largura;
							comando.append(byte_hex[1]);
						}

					} else {
						byte_hex[1] = 0;
						comando.append(byte_hex[1]);
					}
					int altura;
					if (ret_conf[2] != null) {
						altura = Integer.valueOf(ret_conf[2]);
						if ((altura < 50) || (altura > 90))
							throw new TelleviaException("Parâmetro inválido: Altura inválida");
						else {
							byte_hex[1] = (char) altura;
							comando.append(byte_hex[1]);
						}
					} else {
						byte_hex[1] = 0;
						comando.append(byte_hex[1]);
					}
				} catch (Exception e) {
					throw new TelleviaException("Parâmetro(s) inválido(s): Largura ou Altura inválido(s)");
				}
				if (ret_conf[3] != null) {
					if (ret_conf[3].equals("S")) {
						byte_hex[1] = 1;
						comando.append(byte_hex[1]);
					} else if (ret_conf[3].equals("N")) {
						byte_hex[1] = 0;
						comando.append(byte_hex[1]);
					} else {
						throw new TelleviaException("Parâmetro(s) inválido(s): Apenas 'S' ou 'N' no ultimo parâmetro ");
					}
				} else {
					byte_hex[1] = 1;
					comando.append(byte_hex[1]);
				}
				comando.append(strDados);
				comando.append('\000');
				if (ret_conf[0].equals("V")) {
					if (strTextoLivre.equals("")) {
						comando.append("ÿ");
					} else {
						if (strTextoLivre.getBytes().length > 600) {
							throw new TelleviaException("Dado inválido: Tamanho texto livre inválido");
						} else {
							comando.append(strTextoLivre);
							comando.append("\n");
							comando.append("ÿ");
						}
					}
				}
			}

			retorno_enviacomando = enviarComando(comando.toString());
			log(TelleviaLoggerConst.LVL_SAIDA, "ImprimeCodBarras [ Código gerado com sucesso ]");
			return retorno_enviacomando;
		} catch (TelleviaException e) {
			log(TelleviaLoggerConst.LVL_SAIDA, "ImprimeCodBarras [ Erro: " + e.getMessage().toString() + "]");
			throw e;
		}

	}

	/**
	 * Verifica o tamanho da string de acordo com o tipo definido
	 * 
	 * @param tipo -> tipo de parâmetro
	 * @param qtd_digitos -> Qunatidade de digitos
	 * @param strtexto -> Texto a ser realizado o tamanho
	 * @return false para PASSOU no tamanho e true pra NÃO passou no tamanho
	 */
	private boolean verifica_tamanho(int tipo, int qtd_digitos, String strtexto) {
		// Returns true when the data fails. Types 1, 2, 3, 4, 8, 10 and 11 must be all digits.
		// Types 6 and 7 reject punctuation other than - . % / $ , + and space. Type 9 allows
		// digits, A-D and the class [$-:/.+]. Type 5 has no char check. Data longer than its limit
		// fails, except QR under 600 bytes and PDF417 under 900 bytes.
		char[] array_texto = strtexto.toCharArray();
		boolean carac;
		String letra;
		boolean numero_letra;
		boolean numero;
		boolean carac_letra;
		String maximo = String.valueOf(array_texto.length);
		// Builds "{0,n}" with n the text length, so "12345" gives "\\d{0,5}". The pattern then
		// simply means every char matches.
		maximo = "{0," + maximo + "}";
		byte[] bt = strtexto.getBytes();
		int num_byte = bt.length;
	    boolean erro = false;
		if (strtexto.length() <= qtd_digitos) {
			if ((tipo == 1) || (tipo == 2) || (tipo == 8) || (tipo == 11)
					|| (tipo == 3) || (tipo == 4) || (tipo == 10)) {
				numero_letra = strtexto.matches("\\d" + maximo);
				if(!numero_letra)
				erro = true;
			} else if ((tipo == 6) || (tipo == 7)) {

				numero_letra = strtexto.matches("\\w" + maximo);
				if (!numero_letra) {
					for (int i = 0; i < array_texto.length; i++) {
						letra = String.valueOf(array_texto[i]);
						carac = letra.matches("[\\p{Punct}&&[^-.%/$,+ ]]"+ maximo);
						numero_letra = letra.matches("\\w" + maximo);
						if ((carac) && (!numero_letra))
							return true;
					}
				}
			} else if (tipo == 9) {
				for (int i = 0; i < array_texto.length; i++) {
					letra = String.valueOf(array_texto[i]);
					// "$-:" inside the brackets is a range from '$' to ':', so digits, '%', '&'
					// and similar chars also pass.
					carac_letra = letra.matches("[$-:/.+]" + maximo);
					numero = letra.matches("\\d" + maximo);
					numero_letra = letra.matches("[ABCD]" + maximo);
					if ((!carac_letra) && (!numero) && (!numero_letra))
						return true;
				}
			}
		}else if(tipo == 12 && num_byte<600 || tipo == 13 && num_byte<900){
			erro = false;
		}
		else erro = true;
		return erro;
	}

	/**
	 * Verifica as posições do Pipe no texto passado para a formatção e configuração corretamente
	 * 
	 * @param dadosconfig -> Dados de configuração a serem verificados
	 * @param n -> Quant.
	 * @return false para se os pipes aceitaratm a configuração e true para caso contrário
	 */
	private boolean verifica_pipe(String dadosconfig, int n) {
		// Returns true when the number of '|' is not exactly n.
		char[] dados = dadosconfig.toCharArray();
		boolean erro = false; 
		int j = 0;
		int b = 0;
		while (j < dadosconfig.length()) {
			if (String.valueOf(dados[j]).equals("|")) {
				b++;
				j++;
			} else {
				j++;
			}

		}
		
		if(b!=n){
			erro= true;
		}
		return erro;

	}

	/**
	 * Configuração de Parâmetros
	 * 
	 * @param texto -> texto de configuração
	 * @param ret -> tipo de texto preenchido
	 * @return Tipo de retorno da configuração
	 */
	private String[] montaConf(String texto, String[] ret) {
		// Splits on '|' into ret; consecutive pipes leave that field null. ret must have a slot
		// for every field. An empty text never gets here because verifica_pipe requires at least
		// one pipe.
		int j = 0;
		int b = 0;
		char[] dados = texto.toCharArray();
		String carac = String.valueOf(dados[0]);
		do {
			carac = String.valueOf(dados[j]);
			if (carac.equals("|")) {
				b++;
				j++;
			} else if (ret[b] == null) {
				ret[b] = carac;
				j++;
			} else {
				ret[b] = new StringBuilder().append(ret[b]).append(carac)
						.toString();
				j++;
			}

		} while (j < dados.length);

		return ret;
	}

	/**
	 * Monta o comando de impressão do código PDF417
	 * 
	 * @param dados -> Texto do código
	 * @param largura -> Largura do módulo
	 * @param altura -> Altura do módulo
	 * @param colunas -> Número de colunas
	 * @return Comando do código PDF417 para a impressora
	 */
	private String montaPDF(String dados, String largura, String altura,
			String colunas) {
		// The length field is data length + 6, low byte first; 100 chars give 106, so LSB 106 and
		// MSB 0. Columns, height and width follow, each trailed by a 0 char, then the data.
		char[] alt = new char[1];
		char[] larg = new char[1];
		char[] col = new char[1];
		char[] bMSB = new char[1];
		char[] bLSB = new char[1];

		alt[0] = (char) Integer.parseInt(altura);
		larg[0] = (char) Integer.parseInt(largura);
		col[0] = (char) Integer.parseInt(colunas);

		if (((dados.length() + 6) >> 8) == 0)
			bMSB[0] = 0;
		else {
			bMSB[0] = (char) ((dados.length() + 6) >> 8);
		}
		if (((dados.length() + 6) & 0xFF) == 0)
			bLSB[0] = 0;
		else
			bLSB[0] = (char) ((dados.length() + 6) & 0xFF);
		return new StringBuilder().append((char) 27).append((char) 128)
				.append(bLSB[0]).append(bMSB[0]).append(col[0]).append('\000')
				.append(alt[0]).append('\000').append(larg[0]).append('\000')
				.append(dados).toString();
	}

	// -----------------------------------------------Log Em Memória
	/**
	 * Resetar log
	 * 
	 * @return código de saída
	 */
	public int resetarLog() {
		return this.logMemoria.resetarLog();
	}
	
	/**
	 * Mostra o log a ser exibido
	 * 
	 * @param logs -> Log associado
	 * @return Log a ser Mostrado
	 */
	public int mostrarLog(String[] logs) {
		return this.logMemoria.mostrarLog(logs);
	}
	
	/**
	 * Classe interna de Log de Memória usada para ser o Listener da execução dos logs
	 */
	private class LogMemoria implements ITraceListener {

		/** Capacidade maxima da pilha de mensagens */
		private int capacidade;
		
		/** Array de Mensagens. Sera usado como um Fila */
		private String[] logs;
		
		/** Apontador para o inicio da fila */
		private int iniFila;
		
		/** Apontador para o fim */
		private int finFila;
		
		/** Indica se o log em memória está ativo */
		private boolean active;

		/**
		 * Inicialização da Instanciação do log
		 */
		LogMemoria() {
			this.iniFila = 0;
			this.finFila = 0;
			this.active = false;
		}

		/**
		 * Defini um Inicio de Log
		 * 
		 * @param capacidade : capacidade de armazenamento das mensagens.
		 */
		void iniciaLog(int capacidade) {
			// The first call allocates the ring, registers this listener and turns on the shared
			// logger. Later calls only resize when the capacity changes.
			if (this.active) {
				if (this.capacidade != capacidade)
					modificaCapacidade(capacidade);
			} else {
				this.logs = new String[capacidade];
				TelleviaLogger.getReference().addTraceListener(this);
				this.active = true;
				TelleviaLogger.getReference().setActive(this.active);
				this.capacidade = capacidade;
			}
		}

		/**
		 * Encerra o log em memória
		 */
		void fechaLog() {
			// The array is kept. The next iniciaLog finds active false and allocates a new one.
			if (this.active) {
				TelleviaLogger.getReference().removeTraceListener(this);
				this.iniFila = 0;
				this.finFila = 0;
				this.active = false;
			}
		}

		/**
		 * Mostra o log desejado. NÃO pode estar VAZIO
		 * 
		 * @param log : Array que recebe as mensagens
		 * @return 0 se as mensagens foram copiadas
		 * @throws TelleviaException
		 */
		int mostrarLog(String[] log) throws TelleviaException {
			// Throws when empty. A full ring needs an array of at least capacidade slots. Lines
			// are copied oldest first, and slots past the last line are left untouched.
			if (isVazio())
				throw new TelleviaException("Lista de Logs está Vazia.");
			if (isCheio()) {
				if (log.length < this.capacidade)
					throw new TelleviaException("Array passado por parâmetro não tem tamanho suficiente. ["
									+ log.length + " < " + this.capacidade
									+ "]");
			} else if (log.length < this.finFila - this.iniFila)
				throw new TelleviaException(
						"Array passado por parâmetro não tem tamanho suficiente. ["
								+ log.length + " < " + (this.finFila - this.iniFila)
								+ "]");

			int inicial = this.iniFila;
			int count = 0;
			do {
				 log[count] = this.logs[inicial];
				 count++;
				 inicial = (inicial + 1) % this.capacidade;
			} while (inicial != this.finFila);//Inicial diferente do Fim

			return 0;
		}

		/**
		 * Resetar o Log
		 * 
		 * @return sempre 0
		 */
		int resetarLog() {
			// Returns 0 even when the log was never started. Capacity and registration are
			// unchanged.
			if (this.logs != null) {
				this.iniFila = 0;
				this.finFila = 0;
				for (int i = 0; i < this.logs.length; i++)
					this.logs[i] = null;
				return 0;
			}
			return 0;
		}

		/**
		 * Modifica a capacidade
		 * 
		 * @param nCapacidade -> o que será a nova capacidade
		 */
		private void modificaCapacidade(int nCapacidade) {
			// Keeps, oldest first from index 0, the newest lines that fit: at most nCapacidade - 1,
			// as the ring always leaves one slot free.
			String[] aux = this.logs;
			this.logs = new String[nCapacidade];

			int qtd = Math.min((this.finFila - this.iniFila + this.capacidade) % this.capacidade, nCapacidade - 1);
			int inicio = (this.finFila - qtd + this.capacidade) % this.capacidade;
			for (int i = 0; i < qtd; i++) {
				this.logs[i] = aux[inicio];
				inicio = (inicio + 1) % this.capacidade;
			}
			this.iniFila = 0;
			this.finFila = qtd;
			this.capacidade = nCapacidade;
		}

		/**
		 * Indica se a fila está cheia
		 */
		private boolean isCheio() {
			// The ring keeps one slot unused so that full and empty differ. It is full when the
			// slot after finFila is iniFila, so capacity N holds at most N-1 lines. With capacity
			// 3, two lines give ini=0 and fin=2, and (2+1)%3 = 0 means full. With capacity 1 both
			// isCheio and isVazio are always true, so no line is ever kept.
			return this.iniFila == (this.finFila + 1) % this.capacidade;
		}

		private boolean isVazio() {
			return this.iniFila == this.finFila;
		}

		private void enfileira(String linhaLog) {
			// When full, the oldest line is dropped by moving iniFila forward before the write, so
			// the newest N-1 lines survive.
			if (isCheio())
				this.iniFila = (this.iniFila + 1) % this.capacidade;
			this.logs[this.finFila] = linhaLog;
			this.finFila = (this.finFila + 1) % this.capacidade;
		}

		/**
		 * Enfileira a mensagem de log recebida
		 */
		public void traceOcurred(int level, String origem, String logMessage, Date timestamp) {
			
			// Each line reads "<local timestamp>: [origin] - message".
			enfileira(new StringBuilder().append(timestamp.toLocaleString()).append(": [").append(origem).append("] - ").append(logMessage).toString());
		}

		/**
		 * Checar de acordo com Nivel do Log + Origem do Log -> Validação ou NÃO 
		 * para ser concretizado
		 */
		public boolean check(int level, String origem) {
			// Only lines whose origin equals this facade's name are queued, and only when level
			// has LVL_ENTRADA or LVL_SAIDA set. log(LVL_API, ...) in aguardaCompactacao sets neither
			// bit and never reaches the memory log. Until iniciaLog runs, active is false and nothing
			// is accepted.
			return ((origem.equals(TelleviaMobile.this.nomeFachada))
					&& (((level & TelleviaLoggerConst.LVL_ENTRADA) != 0) || ((level & TelleviaLoggerConst.LVL_SAIDA) != 0))) ? this.active : false;
		}
	}
}
