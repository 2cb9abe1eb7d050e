/*
 * Builds an Objectify query for the visits stored under one user's Perfil, narrowed by pet name
 * and vet when they are given. Callers pass the user id to getQuery and run the returned query
 * themselves.
 */
package es.valtavia.epsa.centro_veterinario.formularios;

import static es.valtavia.epsa.centro_veterinario.service.OfyService.ofy;

import com.googlecode.objectify.Key;
import com.googlecode.objectify.cmd.Query;

import es.valtavia.epsa.centro_veterinario.entidades.Perfil;
import es.valtavia.epsa.centro_veterinario.entidades.Visita;

/**
 * Filtros del usuario para consultar sus visitas. Un campo sin rellenar no filtra.
 */
public class VisitaConsultaForm {
    private String nombre_mascota;
    private String veterinario;

    private VisitaConsultaForm(){};
    public VisitaConsultaForm(String nombre_mascota, String veterinario) {
        this.nombre_mascota = nombre_mascota;
        this.veterinario = veterinario;
    }

    public String getNombre_mascota() {
        return nombre_mascota;
    }

    public String getVeterinario() {
        return veterinario;
    }

    /**
     * Devuelve la consulta de las visitas del usuario que cumplen los filtros.
     */
    public Query<Visita> getQuery(String userId) {
        // The ancestor key limits results to entities under the Perfil whose id is userId, so
        // another user's visits never appear.
        Query<Visita> consulta = ofy().load().type(Visita.class)
                .ancestor(Key.create(Perfil.class, userId));
        // Only null skips a filter, so an empty string still filters for an empty value. Filters
        // that are set must all match: with ("Toby", "Dr. Gil") the test gets one of Toby's two
        // visits.
        if (nombre_mascota != null) {
            consulta = consulta.filter("nombre_mascota", nombre_mascota);
        }
        if (veterinario != null) {
            consulta = consulta.filter("veterinario", veterinario);
        }
        return consulta;
    }
}
