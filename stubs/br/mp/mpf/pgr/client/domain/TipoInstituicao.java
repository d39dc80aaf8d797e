/*
 * Stand-in for the TipoInstituicao of the maker's client framework, which no registry serves.
 */
package br.mp.mpf.pgr.client.domain;

public enum TipoInstituicao {
    TIPO_BANCO,
    TIPO_CORRETORA
}
