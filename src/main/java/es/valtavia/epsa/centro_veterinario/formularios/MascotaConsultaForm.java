package es.valtavia.epsa.centro_veterinario.formularios;

import static es.valtavia.epsa.centro_veterinario.service.OfyService.ofy;

import com.googlecode.objectify.Key;
import com.googlecode.objectify.cmd.Query;

import es.valtavia.epsa.centro_veterinario.entidades.Mascota;
import es.valtavia.epsa.centro_veterinario.entidades.Perfil;

/**
 * Filtros del usuario para consultar sus mascotas. Un campo sin rellenar no filtra.
 */
public class MascotaConsultaForm {
    private String nombre;

    private MascotaConsultaForm(){};
    public MascotaConsultaForm(String nombre) {
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * Devuelve la consulta de las mascotas del usuario que cumplen los filtros.
     */
    public Query<Mascota> getQuery(String userId) {
        Query<Mascota> consulta = ofy().load().type(Mascota.class)
                .ancestor(Key.create(Perfil.class, userId));
        if (nombre != null) {
            consulta = consulta.filter("nombre", nombre);
        }
        return consulta;
    }
}
