/*
 * Supplies program-specific values to the inherited Configurador: a fixed version, program code,
 * name and splash image path. It also holds a validator data folder that the setter can override;
 * while none is set, the parent's folder is used.
 */
package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.pgr.client.Configurador;

import java.io.File;

public class ConfiguradorTransmissor extends Configurador {
	
	private File pastaDadosValidador;
	
	@Override
	public String getVersao() {
		return "3.6.16";
	}
	
	public String getCodigoPrograma() {
        return "TBMPF";
    }
	
	public String getNomePrograma() {
        return "Transmissor";
    }

	public String getSplashScreenImagePath() {
		return "/telas/imagens/TransmissorMPF.jpg";
	}
	
	public void setPastaDadosValidador(File pastaDadosValidador) {
		this.pastaDadosValidador = pastaDadosValidador;
	}
	
	@Override
	public File getPastaDadosValidador() {
		if (pastaDadosValidador != null) {
			return pastaDadosValidador;
		}
		return super.getPastaDadosValidador();
	}

}
