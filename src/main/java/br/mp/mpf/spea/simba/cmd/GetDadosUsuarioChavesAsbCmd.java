/*
 * Reads twelve named entries from the key file whose path the certificate gives, and returns them
 * as a map under the same names, decrypted with the certificate's secret key. The certificate must
 * be non-null, because its path is read first. A file with none of the entries gives null instead
 * of an empty map.
 */
package br.mp.mpf.spea.simba.cmd;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Simetrica;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class GetDadosUsuarioChavesAsbCmd {

    public Map<String, String> get(Certificado certificadoCliente) {
        Arquivo chavesArq = new Arquivo(certificadoCliente.getPathArquivo());
        Map<String, String> dadosUsuarioChaves = new HashMap<>();
        
        String cpf = chavesArq.getConfig("CPF");
        String nomeCompleto = chavesArq.getConfig("nomeCompleto");
        String telefone = chavesArq.getConfig("telefone");
        String ramal = chavesArq.getConfig("ramal");
        String numeroBanco = chavesArq.getConfig("numeroBanco");
        String nomeBanco = chavesArq.getConfig("nomeBanco");
        String email = chavesArq.getConfig("email");
        String cargo = chavesArq.getConfig("cargo");
        String setor = chavesArq.getConfig("setor");
        String ddd = chavesArq.getConfig("ddd");
        String rg = chavesArq.getConfig("rg");
        String cnpjCorretora = chavesArq.getConfig("cnpjCorretora");
        
        // Only when every entry is absent does the method stop here, so callers get null rather
        // than an empty map, and the secret key is never read.
        if (cpf == null && nomeCompleto == null && telefone == null && 
            ramal == null && numeroBanco == null && nomeBanco == null &&
            email == null && cargo == null && setor == null && ddd == null && 
            rg == null && cnpjCorretora == null) {
            return null;
        }
        
        // This one key decrypts every field below. It is fetched only after the all-absent check
        // has passed.
        String chaveSecreta16carac = certificadoCliente.getChaveSecreta16carac();//16 digitos
        // The first eleven fields are decrypted and stored even if only some of them were present.
        // A missing one goes to decriptaSimples as null, and whatever that returns is stored under
        // its key. For example, a file holding only CPF and email still yields a map with at least
        // eleven keys.
        cpf = Simetrica.decriptaSimples(cpf, chaveSecreta16carac);
        dadosUsuarioChaves.put("CPF", cpf);
        
        nomeCompleto = Simetrica.decriptaSimples(nomeCompleto, chaveSecreta16carac);
        dadosUsuarioChaves.put("nomeCompleto", nomeCompleto);
        
        telefone = Simetrica.decriptaSimples(telefone, chaveSecreta16carac);
        dadosUsuarioChaves.put("telefone", telefone);
        
        ramal = Simetrica.decriptaSimples(ramal, chaveSecreta16carac);
        dadosUsuarioChaves.put("ramal", ramal);
        
        numeroBanco = Simetrica.decriptaSimples(numeroBanco, chaveSecreta16carac);
        dadosUsuarioChaves.put("numeroBanco", numeroBanco);
        
        nomeBanco = Simetrica.decriptaSimples(nomeBanco, chaveSecreta16carac);
        dadosUsuarioChaves.put("nomeBanco", nomeBanco);
        
        email = Simetrica.decriptaSimples(email, chaveSecreta16carac);
        dadosUsuarioChaves.put("email", email);
        
        cargo = Simetrica.decriptaSimples(cargo, chaveSecreta16carac);
        dadosUsuarioChaves.put("cargo", cargo);
        
        setor = Simetrica.decriptaSimples(setor, chaveSecreta16carac);
        dadosUsuarioChaves.put("setor", setor);
        
        ddd = Simetrica.decriptaSimples(ddd, chaveSecreta16carac);
        dadosUsuarioChaves.put("ddd", ddd);
        
        rg = Simetrica.decriptaSimples(rg, chaveSecreta16carac);
        dadosUsuarioChaves.put("rg", rg);

        // cnpjCorretora is the only optional entry. When it is absent the map gets no such key at
        // all, so the result has eleven keys instead of twelve.
        if (cnpjCorretora != null) {
            cnpjCorretora = Simetrica.decriptaSimples(cnpjCorretora, chaveSecreta16carac);
            dadosUsuarioChaves.put("cnpjCorretora", cnpjCorretora);
        }
        
        return dadosUsuarioChaves;
    }
}
