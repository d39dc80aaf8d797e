/*
 * Stand-in for the Simetrica of the maker's key and file library, which no registry serves:
 * AES/ECB/PKCS5Padding keyed by 16 characters, text in UTF-8, hex out.
 */
package br.mp.mpf.asspa.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Simetrica {

    private Simetrica() {
    }

    public static String encriptaSimples(String texto, String chave16) {
        if (texto == null) {
            return null;
        }
        return Util.arrayDeBytes2String(aes(Cipher.ENCRYPT_MODE, texto.getBytes(StandardCharsets.UTF_8), chave16));
    }

    /** Null for null text, and for text that does not decrypt with this key. */
    public static String decriptaSimples(String texto, String chave16) {
        if (texto == null) {
            return null;
        }
        try {
            return new String(aes(Cipher.DECRYPT_MODE, Util.string2ArrayDeBytes(texto), chave16), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return null;
        }
    }

    static byte[] aes(int modo, byte[] dados, String chave16) {
        try {
            Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cifra.init(modo, new SecretKeySpec(chave16.getBytes(StandardCharsets.ISO_8859_1), "AES"));
            return cifra.doFinal(dados);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
