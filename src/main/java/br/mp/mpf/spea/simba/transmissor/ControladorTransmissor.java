/*
 * Lists cases, reports their state and transmits them, reading each case's state from files in its
 * "envio" folder. A case counts as validated when the folder holds <case>.zip and a
 * <case>.zip.hash with a non-empty hash entry. It counts as sent once an "envios" file exists
 * there. Sending requires certificadoCliente to be set first, by setCertCliente or an earlier
 * conferirAssinatura. Sending then re-checks the signature, which caches the server key, signs the
 * stored hash, uploads the zip and hash files, and records the outcome in "envios" or "falhas".
 * Server version checks guard both case sending and key upload.
 */
package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.Context;
import br.mp.mpf.pgr.client.Controlador;
import br.mp.mpf.pgr.client.domain.TipoInstituicao;
import br.mp.mpf.pgr.client.http.IsVersaoAtual;
import br.mp.mpf.pgr.client.http.MensagemErroBuilder;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;
import br.mp.mpf.spea.simba.transmissor.http.BuscaAssinatura;
import br.mp.mpf.spea.simba.transmissor.http.EnviarArquivos;
import br.mp.mpf.spea.simba.transmissor.http.EnviarChave;
import br.mp.mpf.spea.simba.transmissor.http.GetChavePublicaServidor;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ControladorTransmissor extends Controlador {

    private static final Logger log = LoggerFactory.getLogger(ControladorTransmissor.class);

    /**
     * Server key cached by the last successful conferirAssinatura. enviarCaso uploads only while
     * both this and certificadoCliente are non-null.
     */
    private PublicKey chavePublicaServidor;
    /**
     * Set by setCertCliente or by a successful conferirAssinatura. enviarCaso dereferences it
     * before any other check, so it must be set beforehand.
     */
    private Certificado certificadoCliente;

    @Inject private Configurador configurador;
    @Inject private Context context;
    @Inject private EnviarArquivos enviarArquivos;
    @Inject private EnviarChave enviarChave;
    @Inject private GetChavePublicaServidor getChavePublicaServidor;
    @Inject private BuscaAssinatura buscaAssinatura;

    @Inject
    protected IsVersaoAtual isAtual;   

    /**
     * Keeps only entries whose names contain a hyphen: "A-1" stays, "config" is dropped. Removal
     * goes through the iterator, which allows deleting while walking the list without a
     * concurrent-modification error.
     */
    public List<String> getListaCasos() {
        List<String> listagem = Arquivo.listar(configurador.getPastaCasos().getAbsolutePath(), true);

        Iterator<String> iterator = listagem.iterator();
        while (iterator.hasNext()) {
            String item = iterator.next();
            if (item.indexOf('-') == -1) {
                iterator.remove();
            }
        }

        return listagem;
    }

    /**
     * Both flags are recomputed from disk on each call. Callers rely on the position of each flag,
     * not on names.
     */
    public boolean[] getPropsBoolean(String numeroCaso) {
        boolean[] propriedades = new boolean[3];
        
        propriedades[0] = isCasoValidado(numeroCaso);   // Validado
        propriedades[1] = casoJaFoiEnviado(numeroCaso); // Enviado
        propriedades[2] = false;                        // Sem uso
        
        return propriedades;
    }
    
    /**
     * All four conditions must hold. For a cases folder C and case "X-1", this needs
     * C/X-1/envio/X-1.zip and X-1.zip.hash. A hash file whose hash entry is empty still counts as
     * not validated.
     */
    public boolean isCasoValidado(String numeroCaso) {
        File pastaEnvio = this.getPastaEnvio(numeroCaso);
        File arquivoZip = new File(pastaEnvio, numeroCaso + ".zip");
        File arquivoHash = new File(pastaEnvio, numeroCaso + ".zip.hash");

        Arquivo arqHash = new Arquivo(arquivoHash);
        String hash = arqHash.getConfig("hash");
        
        boolean pastaEnvioExists = pastaEnvio.exists();
        boolean arquivoZipExists = arquivoZip.exists();
        boolean arquivoHashExists = arquivoHash.exists();
        boolean hashExists = StringUtil.isNotEmpty(hash);
        
        // Se todas estas condições forem verdadeiras, significa que o caso foi validado.
        return pastaEnvioExists && arquivoZipExists && arquivoHashExists && hashExists;
    }

    /**
     * enviarCaso writes this marker after a successful upload. Only its existence is checked, not
     * its content.
     */
    public boolean casoJaFoiEnviado(String numeroCaso) {
        File pastaEnvio = this.getPastaEnvio(numeroCaso);

        File arquivoEnvios = new File(pastaEnvio, "envios");

        // Se arquivoEnvios existir, significa que o caso já foi enviado anteriormente
        return arquivoEnvios.exists();
    }

    /**
     * Builds the path without checking that it exists. Case "X-1" under cases folder C gives
     * C/X-1/envio.
     */
    File getPastaEnvio(String numeroCaso) {
        File pastaCasos = this.configurador.getPastaCasos();
        File pastaCaso = new File(pastaCasos, numeroCaso);
        File pastaEnvio = new File(pastaCaso, "envio");

        return pastaEnvio;
    }

    /**
     * Yields one of three texts: not validated; validated but not yet sent; or validated and
     * already sent, which adds a warning. The sent check runs only for validated cases.
     */
    public String getProps(String numeroCaso) {
        String propriedades = "";
        
        if (this.isCasoValidado(numeroCaso)) {
            propriedades += "Estes dados já foram validados";
            
            if(casoJaFoiEnviado(numeroCaso)) {
                propriedades += ", porém já foram enviados anteriormente. "
                        + "Envie apenas se solicitada revisão do conteúdo por motivo de atendimento não satisfatório de ordem judicial.";
            } 
            else {
                propriedades += " e ainda não foram enviados.";
            }
        } 
        else {
            propriedades += "Estes dados ainda não passaram pelo validador e não podem ser enviados.";
        }
        
        return propriedades;
    }

    /**
     * Only the envio folder is checked, so a folder with no zip or hash file still returns true,
     * unlike isCasoValidado.
     */
    public boolean podeEnviar(String numeroCaso) {
        File pastaEnvio = getPastaEnvio(numeroCaso);
        
        return pastaEnvio.exists();
    }

    /**
     * The key file is always named chaves.ASB inside the given directory. The result is whatever
     * gerarCertificado reports.
     */
    public boolean gerarChave(String pathArquivoChaves, String textoAleatorio, String senhaSecreta, TipoInstituicao tipoInstituicao) {
        Certificado cert = new Certificado(pathArquivoChaves + File.separator + "chaves.ASB", senhaSecreta);

        return cert.gerarCertificado(textoAleatorio, tipoInstituicao);
    }

    /**
     * Returns null on a wrong password, so callers must null-check the result.
     */
    public Certificado abrirCertificado(String pathCertificado, String senhaSeguranca) {
        Certificado cert = new Certificado(pathCertificado, senhaSeguranca);

        if (cert.verificarSenha()) {
            return cert;
        } 
        else {
            return null;
        }
    }

    /**
     * Only a successful check replaces the cached server key and certificate together. A failed
     * check or an exception leaves the previous pair in place. Exceptions are logged and reported
     * as false.
     */
    public boolean conferirAssinatura(Certificado chaves, Computador computador) {
        boolean ok = false;
        try {
            PublicKey chavePublicaServidor = getChavePublicaServidor.getChavePublicaServidor(computador);
            ok = chaves.verificarAssinatura(chavePublicaServidor, computador.getCodigo_computador());
            if (ok) {
                this.chavePublicaServidor = chavePublicaServidor;
                this.certificadoCliente = chaves;
            }
        } 
        catch (Exception e) {
            log.error("Erro ao conferir assinatura do computador " + computador.getNome_computador() + ".", e);
        }
        
        return ok;
    }

    public boolean enviarCaso(Computador computador, ProgressConsumer progressConsumer) {
        log.debug("Verificando versão do Transmissor");
        // An outdated version shows a warning and ends the process before the certificate is
        // touched.
        if (!isAtual.isAtual()) {
            StringBuilder msg = new StringBuilder();
            msg.append("A versão deste transmissor não é atual.<br>");
            msg.append("Favor desinstalar esta versão e instalar a mais nova.");
            ViewUtil.showWarnDialog(msg.toString());
            System.exit(0);
            return false;
        }

        boolean enviado = false;

        // An empty signature means the key file grants no permission for this computer, which
        // leads to the error dialog in the else branch.
        String assinatura = certificadoCliente.getAssinatura(computador.getCodigo_computador());

        if (StringUtil.isNotEmpty(assinatura)) {
            log.debug("Enviando caso {} ...", context.getNumeroCaso());
            // This re-check also refreshes chavePublicaServidor. If it fails, no dialog is shown
            // and the method returns false.
            boolean verificaAssinatura = conferirAssinatura(certificadoCliente, computador);

            if (verificaAssinatura) {
                try {
                    File pastaEnvio = context.getPastaEnvio();
                    File arquivoHash = new File(pastaEnvio, context.getNumeroCaso() + ".zip.hash");
                    Arquivo arqHash = new Arquivo(arquivoHash);
                    String strHash = arqHash.getConfig("hash");

                    // An empty hash means the validation output cannot be used. The user is told
                    // to validate again, and nothing is uploaded.
                    if (StringUtil.isEmpty(strHash)) {
                        MensagemErroBuilder mensagemErroBuilder = MensagemErroBuilder.get(computador);
                        StringBuilder msg = new StringBuilder();
                        msg.append("Problema ao ler atendimento. Será necessário refazer o processo de validação.");
                        mensagemErroBuilder.addDadosOrgaoRequisitante(msg);
                        ViewUtil.showErrorDialog(msg.toString());
                        return false;
                    }

                    // Signs the hash text encoded as ISO-8859-1 bytes. The signature and the
                    // encrypted public key are then set as entries of the hash file before that
                    // file is listed for upload.
                    String assHash = Util.arrayDeBytes2String(certificadoCliente.Assinar(strHash.getBytes("ISO-8859-1")));
                    arqHash.setConfig("chavePublica", Util.arrayDeBytes2String(certificadoCliente.getPublicaEncriptada("1234567890123456")));
                    arqHash.setConfig("assinaturaDoHash", assHash);
                } 
                catch (Exception e) {
                    // Any failure while signing or writing these entries ends the process.
                    log.error("Erro ao buscar enviar caso.", e);
                    System.exit(0);
                }

                // Request parameters are name/value pairs: the stored signature and the encrypted
                // public key as text.
                ArrayList<String[]> parametros = new ArrayList<>();
                parametros.add(new String[]{"assinatura", assinatura});
                parametros.add(new String[]{"chavePublica", Util.arrayDeBytes2String(certificadoCliente.getPublicaEncriptada("1234567890123456"))});

                log.debug("Assinatura a ser enviada: " + assinatura);
                log.debug("Chave a ser enviada: " + Util.arrayDeBytes2String(certificadoCliente.getPublicaEncriptada("1234567890123456")));

                ArrayList<String> arquivos = new ArrayList<>();
                File pastaEnvio = context.getPastaEnvio();
                File arquivoZip = new File(pastaEnvio, context.getNumeroCaso() + ".zip");
                File arquivoHash = new File(pastaEnvio, context.getNumeroCaso() + ".zip.hash");
                arquivos.add(arquivoZip.getAbsolutePath());
                arquivos.add(arquivoHash.getAbsolutePath());

                // With no cached server key or certificate, enviado stays false, so the attempt is
                // recorded as a failure.
                if ((chavePublicaServidor != null) && (certificadoCliente != null)) {
                    enviado = enviarArquivos.mandaArquivos(chavePublicaServidor, certificadoCliente, parametros, arquivos, progressConsumer, computador);
                }

                // The current date text goes into "envios" on success, which makes
                // casoJaFoiEnviado true. On failure it goes into "falhas" instead.
                if (enviado) {
                    Arquivo arqenvio = new Arquivo(new File(context.getPastaEnvio(), "envios"));
                    arqenvio.escreve(new Date().toString());
                    arqenvio.fecha();

                    return enviado;
                } 
                else {
                    Arquivo arqenvio = new Arquivo(new File(context.getPastaEnvio(), "falhas"));
                    arqenvio.escreve(new Date().toString());
                    arqenvio.fecha();

                    return enviado;
                }
            }
        } 
        else {
            enviado = false;
            StringBuilder msg = new StringBuilder();
            msg.append("Não existe  no arquivo de chaves permissão para transmitir para o computador ").append(computador.getNome_computador()).append(".");
            ViewUtil.showErrorDialog(msg.toString());
        }

        return enviado;
    }

    /**
     * Returns null when the computer code is unknown. An IOException from the lookup propagates to
     * the caller.
     */
    public String buscaAssinatura(String chavePublica, int codigoComputador) throws IOException {
        Computador computador = getComputador(codigoComputador);
        if (computador == null) {
            log.error("Computador código {} não localizado.", codigoComputador);
            return null;
        }
        return buscaAssinatura.buscaAssinatura(chavePublica, computador);
    }

    /**
     * Uploads the key only when the version is current. Otherwise a warning is shown and the
     * process ends.
     */
    public boolean enviarChave(ArrayList<String[]> parametros, String pathArquivoChaves, int codigoComputador) {
        boolean bRet = false;
        if (isAtual.isAtual()) {
            Computador computador = getComputador(codigoComputador);
            bRet = enviarChave.mandaChave(parametros, pathArquivoChaves, computador);
        } 
        else {
            StringBuilder msg = new StringBuilder();
            msg.append("A versão deste transmissor não é atual.<br>");
            msg.append("Favor desinstalar esta versão e instalar a mais nova.");
            ViewUtil.showWarnDialog(msg.toString());
            System.exit(0);
        }
        return bRet;
    }

    /**
     * Delegates to IsVersaoAtual with a program code and false. An IOException propagates to the
     * caller.
     */
    public boolean isVersaoValidador(String versaoLocal) throws IOException {
        return isAtual.isAtual(versaoLocal, "VBMPF", false);
    }

    public boolean isVersaoCertificados() throws IOException {
        return isAtual.isAtual(configurador.getVersaoArquivoCertificados(), "CERTIFICADOS", false);
    }

    /**
     * Sets the certificate without any signature check and leaves the cached server key unchanged.
     */
    public void setCertCliente(Certificado chavesObj) {
        this.certificadoCliente = chavesObj;
    }
}
