/*
 * Stand-in for the servers of the requesting bodies (the receiving computers) and for the
 * versions server, which can't be had here. One HTTP server on the JDK's com.sun.net.httpserver:
 *   /<n>/chavePublica, /<n>/chave, /<n>/assinatura, /<n>/arquivos  for computer <n>;
 *   /versao?programa=CODE and /mensagens?programa=CODE             for the versions server.
 * It keeps its RSA key pair, the keys recorded per computer, the received files, the versions
 * (versoes.properties) and the notices (mensagens.txt, one per line) in its data folder. It
 * authorises a recorded key at once.
 *
 * java -cp <classpath> servidor.ServidorComputadores <pasta> [porta]
 */
package servidor;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Configurador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServidorComputadores implements HttpHandler {

    private static final Logger log = LoggerFactory.getLogger(ServidorComputadores.class);

    /** The key with which the program encrypts the public key it sends (chavePublica). */
    private static final String CHAVE_TRANSPORTE = "1234567890123456";

    private static final String[] CAMPOS_OBRIGATORIOS = {"chavePublica", "CPF", "nomeCompleto", "telefone", "email", "cargo",
        "setor", "ddd", "rg", "nomeBanco", "tipoInstituicao"};

    private final File pasta;
    private final PrivateKey chavePrivada;
    private final PublicKey chavePublica;

    public ServidorComputadores(File pasta) throws IOException, GeneralSecurityException {
        this.pasta = pasta;
        pasta.mkdirs();
        Arquivo chaves = new Arquivo(new File(pasta, "servidor.chaves"));
        if (chaves.getConfig("publica") == null) {
            KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
            gerador.initialize(2048);
            KeyPair par = gerador.generateKeyPair();
            chaves.setConfig("privada", Util.arrayDeBytes2String(par.getPrivate().getEncoded()));
            chaves.setConfig("publica", Util.arrayDeBytes2String(par.getPublic().getEncoded()));
        }
        KeyFactory fabrica = KeyFactory.getInstance("RSA");
        chavePrivada = fabrica.generatePrivate(new PKCS8EncodedKeySpec(Util.string2ArrayDeBytes(chaves.getConfig("privada"))));
        chavePublica = fabrica.generatePublic(new X509EncodedKeySpec(Util.string2ArrayDeBytes(chaves.getConfig("publica"))));

        File versoes = new File(pasta, "versoes.properties");
        if (!versoes.exists()) {
            try (InputStream in = ServidorComputadores.class.getResourceAsStream("versoes.properties")) {
                Files.copy(in, versoes.toPath());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File pasta = new File(args.length > 0 ? args[0] : "servidor-dados");
        int porta = args.length > 1 ? Integer.parseInt(args[1])
                : new URL(Configurador.lerConfiguracao().getProperty("servidor.url")).getPort();
        iniciar(pasta, porta);
        log.info("Servidor dos computadores em http://localhost:{}/ com a pasta {}", porta, pasta.getAbsolutePath());
    }

    public static HttpServer iniciar(File pasta, int porta) throws IOException, GeneralSecurityException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.createContext("/", new ServidorComputadores(pasta));
        servidor.start();
        return servidor;
    }

    @Override
    public void handle(HttpExchange troca) throws IOException {
        int status = 200;
        String resposta;
        try {
            resposta = atender(troca);
        } catch (Exception e) {
            log.warn("Pedido recusado: " + troca.getRequestURI(), e);
            status = e instanceof GeneralSecurityException ? 403 : e instanceof IllegalArgumentException ? 400 : 500;
            resposta = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(corpo);
        }
    }

    private String atender(HttpExchange troca) throws IOException, GeneralSecurityException {
        String[] partes = troca.getRequestURI().getPath().substring(1).split("/");
        if (partes.length == 1 && partes[0].equals("versao")) {
            String versao = new Arquivo(new File(pasta, "versoes.properties")).getConfig(parametrosDaUrl(troca).get("programa"));
            if (versao == null) {
                throw new IllegalArgumentException("Programa desconhecido.");
            }
            return versao;
        }
        if (partes.length == 1 && partes[0].equals("mensagens")) {
            File mensagens = new File(pasta, "mensagens.txt");
            return mensagens.exists() ? new String(Files.readAllBytes(mensagens.toPath()), StandardCharsets.UTF_8) : "";
        }
        if (partes.length != 2 || !partes[0].matches("\\d+")) {
            throw new IllegalArgumentException("Recurso desconhecido.");
        }
        File computador = new File(pasta, partes[0]);
        switch (partes[1]) {
            case "chavePublica":
                return Util.arrayDeBytes2String(chavePublica.getEncoded());
            case "chave":
                return gravarChave(computador, lerFormulario(troca));
            case "assinatura":
                return assinar(computador, lerFormulario(troca).get("chavePublica"));
            case "arquivos":
                return receberArquivos(computador, new DataInputStream(troca.getRequestBody()));
            default:
                throw new IllegalArgumentException("Recurso desconhecido.");
        }
    }

    /** Records the key and the user's data sent with it at this computer. */
    private String gravarChave(File computador, Map<String, String> formulario) throws GeneralSecurityException {
        for (String campo : CAMPOS_OBRIGATORIOS) {
            if (formulario.get(campo) == null || formulario.get(campo).trim().isEmpty()) {
                throw new IllegalArgumentException("Campo obrigatório ausente: " + campo);
            }
        }
        new File(computador, "chaves").mkdirs();
        Arquivo registro = registroDaChave(computador, chaveDoCliente(formulario.get("chavePublica")));
        for (Map.Entry<String, String> campo : formulario.entrySet()) {
            registro.setConfig(campo.getKey(), campo.getValue());
        }
        return "Pedido de acesso recebido.";
    }

    /** This server's signature of the key when it was recorded at this computer, else empty. */
    private String assinar(File computador, String chavePublicaEncriptada) throws GeneralSecurityException {
        PublicKey cliente = chaveDoCliente(chavePublicaEncriptada);
        if (registroDaChave(computador, cliente).getConfig("chavePublica") == null) {
            return "";
        }
        Signature assinatura = Signature.getInstance("SHA256withRSA");
        assinatura.initSign(chavePrivada);
        assinatura.update(cliente.getEncoded());
        return Util.arrayDeBytes2String(assinatura.sign());
    }

    /**
     * Checks the sender (this server's signature of its key, its signature of the wrapped AES key),
     * unwraps the key, decrypts the files into a new folder under recebidos and checks the
     * signature of the hash in the .zip.hash file. A failed check removes what was stored.
     */
    private String receberArquivos(File computador, DataInputStream in) throws IOException, GeneralSecurityException {
        Map<String, String> parametros = new HashMap<>();
        for (int i = in.readInt(); i > 0; i--) {
            parametros.put(in.readUTF(), in.readUTF());
        }
        PublicKey cliente = chaveDoCliente(parametros.get("chavePublica"));
        if (!verifica(chavePublica, cliente.getEncoded(), parametros.get("assinatura"))) {
            throw new GeneralSecurityException("A chave do remetente não foi autorizada por este computador.");
        }
        byte[] chaveEmbrulhada = Util.string2ArrayDeBytes(parametros.get("chaveSimetrica"));
        if (!verifica(cliente, chaveEmbrulhada, parametros.get("assinaturaChaveSimetrica"))) {
            throw new GeneralSecurityException("A assinatura da chave simétrica não confere.");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.UNWRAP_MODE, chavePrivada);
        Key chave = rsa.unwrap(chaveEmbrulhada, "AES", Cipher.SECRET_KEY);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, chave, new IvParameterSpec(Util.string2ArrayDeBytes(parametros.get("iv"))));

        File destino = new File(new File(computador, "recebidos"), String.valueOf(System.currentTimeMillis()));
        destino.mkdirs();
        File arquivoHash = null;
        try {
            DataInputStream decifrado = new DataInputStream(new CipherInputStream(in, aes));
            for (int i = decifrado.readInt(); i > 0; i--) {
                File arquivo = new File(destino, new File(decifrado.readUTF()).getName());
                long restante = decifrado.readLong();
                try (OutputStream out = new FileOutputStream(arquivo)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; restante > 0 && (n = decifrado.read(buffer, 0, (int) Math.min(buffer.length, restante))) != -1;) {
                        out.write(buffer, 0, n);
                        restante -= n;
                    }
                }
                if (restante > 0) {
                    throw new IOException("Arquivo incompleto: " + arquivo.getName());
                }
                if (arquivo.getName().endsWith(".zip.hash")) {
                    arquivoHash = arquivo;
                }
            }
            Arquivo hash = new Arquivo(arquivoHash == null ? new File(destino, ".zip.hash") : arquivoHash);
            if (hash.getConfig("hash") == null
                    || !verifica(cliente, hash.getConfig("hash").getBytes("ISO-8859-1"), hash.getConfig("assinaturaDoHash"))) {
                throw new GeneralSecurityException("A assinatura do hash do atendimento não confere.");
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            for (File arquivo : destino.listFiles()) {
                arquivo.delete();
            }
            destino.delete();
            throw e;
        }
        log.info("Atendimento recebido em {}", destino.getAbsolutePath());
        return "Arquivos recebidos.";
    }

    private static boolean verifica(PublicKey chave, byte[] dados, String assinaturaHex) throws GeneralSecurityException {
        if (assinaturaHex == null) {
            return false;
        }
        Signature verificador = Signature.getInstance("SHA256withRSA");
        verificador.initVerify(chave);
        verificador.update(dados);
        return verificador.verify(Util.string2ArrayDeBytes(assinaturaHex));
    }

    /** The sender's public key from the text it sends: X.509 bytes, AES-encrypted, in hex. */
    private static PublicKey chaveDoCliente(String chavePublicaEncriptada) throws GeneralSecurityException {
        if (chavePublicaEncriptada == null) {
            throw new IllegalArgumentException("Chave pública ausente.");
        }
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CHAVE_TRANSPORTE.getBytes(StandardCharsets.ISO_8859_1), "AES"));
        byte[] x509 = aes.doFinal(Util.string2ArrayDeBytes(chavePublicaEncriptada));
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
    }

    private static Arquivo registroDaChave(File computador, PublicKey cliente) throws GeneralSecurityException {
        byte[] resumo = MessageDigest.getInstance("SHA-256").digest(cliente.getEncoded());
        return new Arquivo(new File(new File(computador, "chaves"), Util.arrayDeBytes2String(resumo) + ".properties"));
    }

    private static Map<String, String> lerFormulario(HttpExchange troca) throws IOException {
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = troca.getRequestBody()) {
            for (int n; (n = in.read(buffer)) != -1;) {
                corpo.write(buffer, 0, n);
            }
        }
        return decodificar(corpo.toString("UTF-8"));
    }

    private static Map<String, String> parametrosDaUrl(HttpExchange troca) throws IOException {
        String consulta = troca.getRequestURI().getRawQuery();
        return decodificar(consulta == null ? "" : consulta);
    }

    private static Map<String, String> decodificar(String texto) throws IOException {
        Map<String, String> campos = new HashMap<>();
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                campos.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
            }
        }
        return campos;
    }
}
