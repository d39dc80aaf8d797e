/*
 * Shared HTTP plumbing for the client classes of this package. abrir opens a connection with fixed
 * timeouts, and get and post build on it. resposta reads any answer and turns a status other than
 * 200 into an IOException. post sends its parameters as a URL-encoded UTF-8 form, while callers
 * that stream their own body, such as the file upload, call abrir and resposta directly.
 */
package br.mp.mpf.spea.simba.transmissor.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The requests that the HTTP clients make to a receiving computer.
 */
final class ConexaoHttp {

    private ConexaoHttp() {
    }

    static HttpURLConnection abrir(String url) throws IOException {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds to connect and a minute for each read, so a stalled computer ends in a
        // SocketTimeoutException instead of a request that hangs.
        conexao.setConnectTimeout(10000);
        conexao.setReadTimeout(60000);
        return conexao;
    }

    static String get(String url) throws IOException {
        // A plain GET: asking for the response code inside resposta is what sends the request.
        return resposta(abrir(url));
    }

    /** Posts the parameters as a form and gives the answer's text. */
    static String post(String url, List<String[]> parametros) throws IOException {
        StringBuilder corpo = new StringBuilder();
        for (String[] parametro : parametros) {
            // The separator goes only between pairs, so the parameters a=1 and b=2 give "a=1&b=2",
            // with no leading or trailing ampersand.
            if (corpo.length() > 0) {
                corpo.append('&');
            }
            corpo.append(URLEncoder.encode(parametro[0], "UTF-8")).append('=').append(URLEncoder.encode(parametro[1], "UTF-8"));
        }

        HttpURLConnection conexao = abrir(url);
        conexao.setRequestMethod("POST");
        conexao.setDoOutput(true);
        conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = conexao.getOutputStream()) {
            out.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
        }
        return resposta(conexao);
    }

    /** The answer's text; an answer other than 200 gives an IOException with the server's text. */
    static String resposta(HttpURLConnection conexao) throws IOException {
        int codigo = conexao.getResponseCode();
        ByteArrayOutputStream texto = new ByteArrayOutputStream();
        // Error statuses carry their body on the error stream, which can be null, hence the null
        // check in the loop; the message then holds only the code.
        try (InputStream in = codigo == HttpURLConnection.HTTP_OK ? conexao.getInputStream() : conexao.getErrorStream()) {
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1;) {
                texto.write(buffer, 0, n);
            }
        }
        if (codigo != HttpURLConnection.HTTP_OK) {
            throw new IOException("O computador respondeu " + codigo + ": " + texto.toString("UTF-8"));
        }
        return texto.toString("UTF-8");
    }
}
