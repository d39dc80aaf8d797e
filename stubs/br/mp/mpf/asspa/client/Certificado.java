/*
 * Stand-in for the Certificado of the maker's key and file library, which no registry serves:
 * the key file (chaves.ASB), an Arquivo holding an RSA 2048 pair whose private half is encrypted
 * with the 16-character password, and the computers' signatures of the public half.
 */
package br.mp.mpf.asspa.client;

import br.mp.mpf.pgr.client.domain.TipoInstituicao;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Certificado {

    private static final Logger log = LoggerFactory.getLogger(Certificado.class);

    private final String pathArquivo;
    private final String chaveSecreta16carac;

    public Certificado(String pathArquivo, String chaveSecreta16carac) {
        this.pathArquivo = pathArquivo;
        this.chaveSecreta16carac = chaveSecreta16carac;
    }

    /** Writes a new key file; the text's bytes are added to the random seed. False on failure. */
    public boolean gerarCertificado(String textoAleatorio, TipoInstituicao tipoInstituicao) {
        try {
            SecureRandom aleatorio = new SecureRandom();
            aleatorio.nextBytes(new byte[1]);
            aleatorio.setSeed(textoAleatorio.getBytes(StandardCharsets.UTF_8));
            KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
            gerador.initialize(2048, aleatorio);
            KeyPair par = gerador.generateKeyPair();

            // A new key file: nothing of an earlier key in the same place is kept.
            File arquivo = new File(pathArquivo);
            arquivo.delete();
            Arquivo chaves = new Arquivo(arquivo);
            chaves.setConfig("publica", Util.arrayDeBytes2String(par.getPublic().getEncoded()));
            chaves.setConfig("privada", Simetrica.encriptaSimples(Util.arrayDeBytes2String(par.getPrivate().getEncoded()), chaveSecreta16carac));
            chaves.setConfig("tipoInstituicao", tipoInstituicao.name());
            return true;
        } catch (Exception e) {
            log.error("Erro ao gerar o arquivo de chaves " + pathArquivo, e);
            return false;
        }
    }

    /** True when the private key decrypts with this password and parses. */
    public boolean verificarSenha() {
        return getChavePrivada() != null;
    }

    public String getPathArquivo() {
        return pathArquivo;
    }

    public String getChaveSecreta16carac() {
        return chaveSecreta16carac;
    }

    public TipoInstituicao getTipoInstituicao() {
        return TipoInstituicao.valueOf(new Arquivo(pathArquivo).getConfig("tipoInstituicao"));
    }

    /** The public key's X.509 bytes, AES-encrypted with the 16 characters given. */
    public byte[] getPublicaEncriptada(String chave16) {
        return Simetrica.aes(Cipher.ENCRYPT_MODE, getPublica(), chave16);
    }

    /** SHA256withRSA with the private key. */
    public byte[] Assinar(byte[] dados) {
        try {
            Signature assinatura = Signature.getInstance("SHA256withRSA");
            assinatura.initSign(getChavePrivada());
            assinatura.update(dados);
            return assinatura.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signature of this key that the computer gave; null when there is none. */
    public String getAssinatura(int codigoComputador) {
        return new Arquivo(pathArquivo).getConfig("assinatura." + codigoComputador);
    }

    public void setAssinatura(int codigoComputador, String assinatura) {
        new Arquivo(pathArquivo).setConfig("assinatura." + codigoComputador, assinatura);
    }

    /** True when the computer's signature verifies over this public key with the server's key. */
    public boolean verificarAssinatura(PublicKey chaveServidor, int codigoComputador) throws GeneralSecurityException {
        String assinatura = getAssinatura(codigoComputador);
        if (assinatura == null) {
            return false;
        }
        Signature verificador = Signature.getInstance("SHA256withRSA");
        verificador.initVerify(chaveServidor);
        verificador.update(getPublica());
        return verificador.verify(Util.string2ArrayDeBytes(assinatura));
    }

    private byte[] getPublica() {
        return Util.string2ArrayDeBytes(new Arquivo(pathArquivo).getConfig("publica"));
    }

    private PrivateKey getChavePrivada() {
        String privada = Simetrica.decriptaSimples(new Arquivo(pathArquivo).getConfig("privada"), chaveSecreta16carac);
        if (privada == null) {
            return null;
        }
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Util.string2ArrayDeBytes(privada)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
