/*
 * Uploads case files to a receiving computer in one streamed POST. A fresh AES key encrypts the
 * file contents, and RSA with the server's public key wraps that key. The plain parameters come
 * first, so the server can read the wrapped key, its signature and the IV before it decrypts.
 * Every failure, from key setup to an answer other than 200, is logged and reported as false
 * instead of thrown.
 */
package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EnviarArquivos {

    private static final Logger log = LoggerFactory.getLogger(EnviarArquivos.class);

    /**
     * Uploads the files to the computer. The body holds the parameters (names and values), then,
     * encrypted with a fresh AES key, the number of files and each file's name, length and bytes.
     * The AES key goes wrapped by the server's public key (chaveSimetrica) and that wrapped key
     * signed with the client's key (assinaturaChaveSimetrica). True when the computer accepts it.
     */
    public boolean mandaArquivos(PublicKey chavePublicaServidor, Certificado certificadoCliente, ArrayList<String[]> parametros,
            ArrayList<String> arquivos, ProgressConsumer progressConsumer, Computador computador) {
        try {
            KeyGenerator gerador = KeyGenerator.getInstance("AES");
            // A 128-bit key is made anew on each call, so no two uploads share a key.
            gerador.init(128);
            SecretKey chave = gerador.generateKey();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.WRAP_MODE, chavePublicaServidor);
            byte[] chaveEmbrulhada = rsa.wrap(chave);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // No IV is given, so the cipher picks a random one; it is read back with getIV and
            // sent in the clear as the iv parameter.
            aes.init(Cipher.ENCRYPT_MODE, chave);

            List<String[]> todos = new ArrayList<>(parametros);
            todos.add(new String[]{"chaveSimetrica", Util.arrayDeBytes2String(chaveEmbrulhada)});
            todos.add(new String[]{"assinaturaChaveSimetrica", Util.arrayDeBytes2String(certificadoCliente.Assinar(chaveEmbrulhada))});
            todos.add(new String[]{"iv", Util.arrayDeBytes2String(aes.getIV())});

            // The sum of the file lengths sets the progress range, and each chunk written below
            // advances it by its byte count; for example, two files of 100000 bytes give a range
            // of 200000.
            long total = 0;
            for (String arquivo : arquivos) {
                total += new File(arquivo).length();
            }
            progressConsumer.init(0, (int) total, 0);

            HttpURLConnection conexao = ConexaoHttp.abrir(computador.getUrl() + "/arquivos");
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            // Chunked streaming sends the body as it is written, so whole files are not buffered
            // in memory just to learn a content length.
            conexao.setChunkedStreamingMode(64 * 1024);
            conexao.setRequestProperty("Content-Type", "application/octet-stream");
            try (DataOutputStream out = new DataOutputStream(conexao.getOutputStream())) {
                out.writeInt(todos.size());
                for (String[] parametro : todos) {
                    out.writeUTF(parametro[0]);
                    out.writeUTF(parametro[1]);
                }
                // Everything written through cifrado from here on is encrypted, while the count
                // and name/value pairs written above stay plain.
                DataOutputStream cifrado = new DataOutputStream(new CipherOutputStream(out, aes));
                cifrado.writeInt(arquivos.size());
                byte[] buffer = new byte[64 * 1024];
                for (String caminho : arquivos) {
                    File arquivo = new File(caminho);
                    cifrado.writeUTF(arquivo.getName());
                    cifrado.writeLong(arquivo.length());
                    try (InputStream in = new FileInputStream(arquivo)) {
                        for (int n; (n = in.read(buffer)) != -1;) {
                            cifrado.write(buffer, 0, n);
                            progressConsumer.step(n);
                        }
                    }
                }
                // Closing the cipher stream writes the final padded block; without it the server
                // would get a truncated ciphertext.
                cifrado.close();
            }
            // Reading the answer completes the exchange and throws for any status other than 200,
            // which lands in the catch and gives false.
            log.debug("Resposta do computador: {}", ConexaoHttp.resposta(conexao));
            return true;
        } catch (Exception e) {
            log.error("Erro ao enviar arquivos ao computador " + computador.getNome_computador() + ".", e);
            return false;
        }
    }
}
