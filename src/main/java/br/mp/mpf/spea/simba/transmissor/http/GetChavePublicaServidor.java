/*
 * Fetches a computer's RSA public key as text from its /chavePublica address and rebuilds it from
 * the X.509-encoded bytes that Util.string2ArrayDeBytes gives. An answer other than 200 comes up
 * as an IOException, and bytes that are not a valid key come up as a GeneralSecurityException.
 */
package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.to.Computador;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.springframework.stereotype.Component;

@Component
public class GetChavePublicaServidor {

    /** The computer's RSA public key. */
    public PublicKey getChavePublicaServidor(Computador computador) throws IOException, GeneralSecurityException {
        String chavePublica = ConexaoHttp.get(computador.getUrl() + "/chavePublica").trim();
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Util.string2ArrayDeBytes(chavePublica)));
    }
}
