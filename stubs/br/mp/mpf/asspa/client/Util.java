/*
 * Stand-in for the Util of the maker's key and file library, which no registry serves.
 */
package br.mp.mpf.asspa.client;

public final class Util {

    private Util() {
    }

    /** Lower-case hex. */
    public static String arrayDeBytes2String(byte[] bytes) {
        StringBuilder texto = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            texto.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return texto.toString();
    }

    /** The bytes of a hex text; IllegalArgumentException when it is not hex. */
    public static byte[] string2ArrayDeBytes(String texto) {
        if (texto.length() % 2 != 0) {
            throw new IllegalArgumentException("Texto hexadecimal de tamanho ímpar.");
        }
        byte[] bytes = new byte[texto.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int alto = Character.digit(texto.charAt(2 * i), 16);
            int baixo = Character.digit(texto.charAt(2 * i + 1), 16);
            if (alto < 0 || baixo < 0) {
                throw new IllegalArgumentException("Texto não hexadecimal.");
            }
            bytes[i] = (byte) ((alto << 4) | baixo);
        }
        return bytes;
    }

    public static String tiraBarra(String texto) {
        return texto.replace("/", "").replace("\\", "");
    }

    /** Digits only. */
    public static String tiraFormato(String texto) {
        return texto.replaceAll("\\D", "");
    }

    /** 11 digits are checked as a CPF, 14 as a CNPJ; anything else is invalid. */
    public static boolean valida_CpfCnpj(String numero) {
        if (numero.length() == 11) {
            return CPF.validaCPF(numero);
        }
        if (numero.length() != 14 || !numero.matches("\\d+") || numero.replace(numero.substring(0, 1), "").isEmpty()) {
            return false;
        }
        int[] pesos = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        for (int n = 12; n <= 13; n++) {
            int soma = 0;
            for (int i = 0; i < n; i++) {
                soma += (numero.charAt(i) - '0') * pesos[i + 13 - n];
            }
            int digito = soma % 11 < 2 ? 0 : 11 - soma % 11;
            if (numero.charAt(n) - '0' != digito) {
                return false;
            }
        }
        return true;
    }
}
