/*
 * Stand-in for the StringUtil of the maker's client framework, which no registry serves.
 */
package br.mp.mpf.pgr.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** True for null, empty or blank text. */
    public static boolean isEmpty(String texto) {
        return texto == null || texto.trim().isEmpty();
    }

    public static boolean isNotEmpty(String texto) {
        return !isEmpty(texto);
    }
}
