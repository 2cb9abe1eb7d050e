package es.valtavia.epsa.centro_veterinario.service;

import com.googlecode.objectify.Objectify;
import com.googlecode.objectify.ObjectifyFactory;
import com.googlecode.objectify.ObjectifyService;

import es.valtavia.epsa.centro_veterinario.entidades.AppEngineUser;
import es.valtavia.epsa.centro_veterinario.entidades.Mascota;
import es.valtavia.epsa.centro_veterinario.entidades.Perfil;
import es.valtavia.epsa.centro_veterinario.entidades.Visita;

/**
 * Da acceso a Objectify con las entidades ya registradas.
 */
public class OfyService {

    // Registra las entidades antes de su primer uso.
    static {
        factory().register(Perfil.class);
        factory().register(Mascota.class);
        factory().register(Visita.class);
        factory().register(AppEngineUser.class);
    }

    /**
     * Devuelve el servicio de Objectify.
     * @return El servicio de Objectify.
     */
    public static Objectify ofy() {
        return ObjectifyService.ofy();
    }

    /**
     * Devuelve la factoría de Objectify.
     * @return La factoría.
     */
    public static ObjectifyFactory factory() {
        return ObjectifyService.factory();
    }
}
