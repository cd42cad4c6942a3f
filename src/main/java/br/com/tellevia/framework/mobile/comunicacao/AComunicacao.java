package br.com.tellevia.framework.mobile.comunicacao;

import br.com.tellevia.framework.mobile.comunicacao.impl.BluetoothTellevia;
import br.com.tellevia.framework.mobile.comunicacao.impl.ComunicacaoNaoImpl;
import br.com.tellevia.framework.mobile.comunicacao.impl.SocketTellevia;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;
import br.com.tellevia.framework.mobile.log.TelleviaLoggerConst;

import java.util.Map;

/**
 * Define o contrato padrão de entrada e saída de uma Comunicação desde o Setup, Escrever Dados, Ler Dados, Fechar e definir/retornar outros 
 * parâmetros da Comunicação.
 * 
 * <p>Possui o método estático que cria os objetos de Comunicação. Esse método é o único utilizado externamente para a criação dos objetos
 * de Comunicação. Mais informações em {@linkplain #getComunicacao(Map)}.</p> 
 * 
 */
public abstract class AComunicacao {
	
	/**
	 * Classe Padrão de Comunicação (comunicação não implementada). A Classe Padrão de comunicação é utilizada
	 * quando é pedida a criação de uma Comunicação que não tenha sido implementada. Serve também para fazer possível 
	 * a identificação de quais comunicacões não foram implementadas.
	 * 
	 * @see ComunicacaoNaoImpl
	 */
	public static final AComunicacao COMUNICACAO_PADRAO = new ComunicacaoNaoImpl();

	/**
	 * Retorna um objeto de comunicação.<br>
	 * A comunicação pode ser Socket ou Bluetooth (conforme sua mensagem de parâmetros).<br>
	 *	 
	 * <br><p>
	 * <b>Exemplo de configuração:</b><BR>
	 * Map<String, String> mpInit = new HashMap<String, String>();<BR>
	 * mpInit.put("TIPO", "SOCKET");<BR>
	 * mpInit.put("PORTA", "9100");<BR>
	 * mpInit.put("IP", "192.168.3.211");<BR>
	 * mpInit.put("TIMEOUT", "5000");<BR>
	 * mpInit.put("ATTEMPTS", "3");<BR>
	 * mpInit.put("NOME", "COMUNICACAO_1");<BR>
	 * +--------------------+--------------------------------------------------+<BR>
	 * <b>| Chave              |     Descrição                                    |</b><BR>
	 * +--------------------+--------------------------------------------------+<BR>
	 * | TIPO (OBRIGATÓRIO) | Tipo da Conexão (Atualmente SOCKET,BLUETOOTH)    |<BR>
	 * +--------------------+--------------------------------------------------+<BR>
	 * | NOME (OBRIGATÓRIO) | Nome do identificador de Comunicação             |<BR>
	 * +--------------------+--------------------------------------------------+<BR>
	 * | TIMEOUT            | Timeout para espera de um retorno.               |<BR>
	 * |                    |  ATENCAO! Não colocar "" (string vazia)          |<BR>
	 * +--------------------+--------------------------------------------------+<BR>
	 * | ATTEMPTS           | Número máximo de tentativas de conexão.          |<BR>
	 * |                    |  ATENCAO! Não colocar "" (string vazia)          |<BR>
	 * +--------------------+--------------------------------------------------+<BR>
	 * | PORTA              | Número da Porta do Socket                        |<BR>
	 * +--------------------+--------------------------------------------------+<BR>
	 * | IP                 | Endereço do Soquete IP a ser Acessado            |<BR>
	 * +--------------------+--------------------------------------------------+<BR>
	 *	 
	 * <br><p>
	 *          
	 * @param mpComunicacao Parâmetro que contém as configurações a serem conectadas (TIPO do Modelo, NOME do identificador de Comunicação)
	 * @return Instancia da Classe de Comunicação.
	 * @throws TelleviaComunicacaoException Caso não consiga criar o objeto de Comunicação com a configuração passada em <code>mpComunicacao</code>. 
	 */
	public static AComunicacao getComunicacao(Map<String, String> mpComunicacao) throws TelleviaComunicacaoException {
		// NOME is checked before anything else because every log line of this call uses it as
		// origin. A null map fails here with a NullPointerException, before any logging.
		String originLog = mpComunicacao.get("NOME");
		if(originLog == null){
			throw new TelleviaComunicacaoException("Não foi encontrado o parâmetro para NOME do identificador de Comunicação.");
		}else if(originLog.startsWith("##")){
			// A NOME starting with "##" is a short form: "##1" becomes "COMUNICACAO_1" in the log
			// header. Only this local log name changes; the map still holds "##1", and the
			// Bluetooth constructor applies its own prefix, giving "BLUETOOTH_1".
			originLog = "COMUNICACAO_"+originLog.substring(2);
		}
		
		TelleviaLogger.getReference().log(		
				TelleviaLoggerConst.LVL_ENTRADA, 
				originLog, 
				"Entrada de Comunicação."
		);
		
		// Every branch below either assigns com or throws, so this method never returns null.
		AComunicacao com = null;
		
		String strInstance = mpComunicacao.get("TIPO");
		
		// TIPO is matched with equals, so the match is exact and case-sensitive: "socket" or "
		// SOCKET" falls through to the error branch.
		if(strInstance == null) {
			throw new TelleviaComunicacaoException("Não foi encontrado o parâmetro para TIPO do identificador de Comunicação.");
			
		} else if(strInstance.equals("SOCKET")) {
			// The whole map, including NOME and TIPO, is handed to the implementation, which reads
			// its own keys from it.
			com = new SocketTellevia(mpComunicacao);
			
		} else if(strInstance.equals("BLUETOOTH")) {
			com = new BluetoothTellevia(mpComunicacao);
			
		} else {
			throw new TelleviaComunicacaoException("Erro nos parâmetros de inicialização!");
			
		}
		
		// The exit log is written only on success. An exception from a constructor propagates
		// without it, so the entry log is left unmatched.
		TelleviaLogger.getReference().log(
				TelleviaLoggerConst.LVL_SAIDA,
				originLog,
				"Saída de Comunicação."
		);
		
		// For BluetoothTellevia the returned object is not yet connected; iniciar() must be called
		// before reading or writing.
		return com;
	}
	
	/**
	 * Cria uma nova instância da Comunicação.
	 * 
	 * @throws TelleviaComunicacaoException caso não seja possível abrir a conexão/canal de retorno do modelo.<br/>
	 * Pode ocorrer por outras razões,
	 * <ul>
	 * <li>Conectar com o Soquete especificado (caso esteja sendo utilizado);</li>
	 * <li>Não encontrar o dispositivo Bluetooth (caso esteja sendo utilizado);</li>
	 * </ul>
	 */
	public abstract void iniciar() throws TelleviaComunicacaoException;
	
	/**
	 * Finaliza o fluxo de execução de comunicação com o modelo e fecha os canais de comunicação.
	 *  
	 * @throws TelleviaComunicacaoException caso não consiga fechar os streams/canais de comunicação do modelo.
	 */
	public abstract void fechar() throws TelleviaComunicacaoException;
	
	/**
	 * Envia dados para o Modelo (<code>dados</code>).
	 * 
	 * @param dados A mensagem a ser enviada para o Modelo.
	 * @return valor true caso tenha conseguido enviar os dados para o Modelo.
	 * @throws TelleviaComunicacaoException caso não consiga enviar os dados para o Modelo. 
	 * Pode ocorrer por outras razões, 
	 * <ul>
	 * <li>A Comunicação não foi inicializada previamente (não foi executado {@link #iniciar()}) ou;</li> 
	 * <li>A Conexão não foi estabelecida na inicialização da comunicação ou foi encerrada previamente.</li>
	 * </ul>
	 */
	public abstract boolean escreverDados(String dados) throws TelleviaComunicacaoException;
	
	/**
	 * Lê o retorno de alguma operação de comunicação, armazenando no buffer de leitura (<code>bufferLeitura</code>) os dados lidos do streaming/canal de Leitura do Modelo.
	 *
	 * @param bufferLeitura Buffer onde são armazenados os dados lidos do streaming/canal de Leitura do Modelo. 
	 * @return <code>true</code> caso consiga ler os dados do streaming/canal de Leitura do Modelo.<br/>
	 * Sendo o retorno na string <code>bufferLeitura</code>.
	 * @throws TelleviaComunicacaoException caso não consiga ler os dados. 
	 * Pode ocorrer por outras razões, 
	 * <ul>
	 * <li>A Comunicação não foi inicializada previamente (não foi executado {@link #iniciar()}) ou;</li> 
	 * <li>A Conexão não foi estabelecida na inicialização da comunicação ou foi encerrada previamente.</li>
	 * </ul>
	 */
	public abstract boolean lerDados(char[] bufferLeitura) throws TelleviaComunicacaoException;
	
	/**
	 * Define um parâmetro da Comunicação.
	 * <BR>
	 * A chave procurada depende do tipo de conexão e direção da mensagem. 
	 * <BR><p>
	 * As chaves possíveis são:
	 * <br>
	 * <br>
	 * <BR>
	 * <p>
	 * <b>Exemplo de configuração:</b><BR>
	 * Map<String, String> mpInit = new HashMap<String, String>();<BR>
	 * mpInit.put("TIPO", "BLUETOOTH");<BR>
	 * mpInit.put("ADDRESS", "00:11:22:33:44:55");<BR>
	 * mpInit.put("TIMEOUT", "5");<BR>
	 * mpInit.put("ATTEMPTS", "3");<BR>
	 * mpInit.put("NOME", "COMUNICACAO_1");<BR>
	 *  <BR>
	 * <b>+---------------------+--------------------------------------------------+</b><BR>
	 * <b>| Chave               |     Descrição                                    |</b><BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | TIPO (OBRIGATÓRIO)  | Tipo da Conexão (Atualmente SOCKET,BLUETOOTH)    |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | NOME                | Nome do identificador de Comunicação             |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | TIMEOUT             | Timeout para espera de um retorno.               |<BR>
	 * |                     | ATENCAO ! Não colocar "" (string vazia)          |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | ATTEMPTS            | Número máximo de tentativas de conexão.          |<BR>
	 * |                     | ATENCAO ! Não colocar "" (string vazia)          |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | Bluetooth           |<BR>
	 * | ADDRESS (OBRIGATÓRIO)| Endereço do device BLUETOOTH Buscado            |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * </p>                         
	 *                         
	 * @param chave Nome do parâmetro da Comunicação.
	 * @param valor Valor a ser definido para o parâmetro da Comunicação (<code>chave</code>).
	 * @throws TelleviaComunicacaoException caso <code>chave</code> não seja reconhecida
	 * 
	 * @see #getParameter(String)
	 */
	public abstract void setParameter(String chave, String valor) throws TelleviaComunicacaoException;
	
	/**
	 * Retorna o valor de um parâmetro da Comunicação.
	 * <BR>
	 * A chave procurada depende do tipo de conexão. 
	 * <BR><p>
	 * As chaves possíveis são:
	 * <br>
	 * <br>
	 * <BR>
	 * <p>
	 * <b>Exemplo de configuração:</b><BR>
	 * Map<String, String> mpInit = new HashMap<String, String>();<BR>
	 * mpInit.put("TIPO", "BLUETOOTH");<BR>
	 * mpInit.put("ADDRESS", "00:11:22:33:44:55");<BR>
	 * mpInit.put("TIMEOUT", "5");<BR>
	 * mpInit.put("ATTEMPTS", "3");<BR>
	 * mpInit.put("NOME", "COMUNICACAO_1");<BR>
	 *  <BR>
	 * <b>+---------------------+--------------------------------------------------+</b><BR>
	 * <b>| Chave               |     Descrição                                    |</b><BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | TIPO (OBRIGATÓRIO)  | Tipo da Conexão (Atualmente SOCKET,BLUETOOTH)    |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | NOME                | Nome do identificador de Comunicação             |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | TIMEOUT             | Timeout para espera de um retorno.               |<BR>
	 * |                     | ATENCAO ! Não colocar "" (string vazia)          |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | ATTEMPTS            | Número máximo de tentativas de conexão.          |<BR>
	 * |                     | ATENCAO ! Não colocar "" (string vazia)          |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 * | Bluetooth			 |<BR>
	 * | ADDRESS (O)  | Endereço do device BLUETOOTH Buscado              |<BR>
	 * +---------------------+--------------------------------------------------+<BR>
	 *   		                             
	 *                         
	 * @param chave Nome do parâmetro da Comunicação.
	 * @return String que representa o valor do parâmetro solicitado.
	 * @throws TelleviaComunicacaoException caso <code>chave</code> não seja reconhecida
	 * 
	 * @see #setParameter(String, String)
	 */
	public abstract String getParameter(String chave) throws TelleviaComunicacaoException;
	
	/**
	 * Retorna se a conexão com o modelo está aberta.
	 * 
	 * @return <code>true</code> caso a conexão esteja aberta.
	 * @throws TelleviaComunicacaoException caso seja ocorra um erro ao verificar.
	 */
	public abstract boolean isConnected() throws TelleviaComunicacaoException;
}
