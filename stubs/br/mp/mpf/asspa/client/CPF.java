/*
 * Stand-in for the CPF of the maker's key and file library, which no registry serves.
 */
package br.mp.mpf.asspa.client;

public final class CPF {

    private CPF() {
    }

    /** 11 digits, not all equal, whose last two are the check digits of the first nine. */
    public static boolean validaCPF(String cpf) {
        if (cpf == null || !cpf.matches("\\d{11}") || cpf.replace(cpf.substring(0, 1), "").isEmpty()) {
            return false;
        }
        for (int n = 9; n <= 10; n++) {
            int soma = 0;
            for (int i = 0; i < n; i++) {
                soma += (cpf.charAt(i) - '0') * (n + 1 - i);
            }
            if (cpf.charAt(n) - '0' != soma * 10 % 11 % 10) {
                return false;
            }
        }
        return true;
    }
}
