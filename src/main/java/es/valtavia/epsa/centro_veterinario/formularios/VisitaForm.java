/*
 * Holds the data of one veterinary visit, and of the next planned one, as fields set once by the
 * public constructor and read back through getters, with no setter. Each visit is described by a
 * Date for the day plus a separate String for the hour, and both Date arguments are copied on
 * entry.
 */
package es.valtavia.epsa.centro_veterinario.formularios;

import java.util.Date;

public class VisitaForm {
    private Date fecha_visita;
    private String hora_visita;
    private String nombre_mascota;
    private String veterinario;
    private String centro_veterinario;
    private Double peso;
    private String vacunas;
    private String analisis;
    private String radiografias;
    private String exploracion;
    private String otras_observaciones;
    private Date proxima_visita;
    private String hora_prox_visita;

    /**
     * Private no-argument constructor leaves all fields null and keeps outside code on the full
     * constructor.
     */
    private VisitaForm(){};
    public VisitaForm(
            Date fecha_visita,
            String hora_visita,
            String nombre_mascota,
            String veterinario,
            String centro_veterinario,
            Double peso,
            String vacunas,
            String analisis,
            String radiografias,
            String exploracion,
            String otras_observaciones,
            Date proxima_visita,
            String pv,
            String hora_prox_visita
    ) {
        // A new Date built from getTime keeps the stored day independent of the caller's object,
        // and null passes through as null. proxima_visita below is copied the same way, while the
        // hour strings are stored as given.
        this.fecha_visita = fecha_visita == null ? null : new Date(fecha_visita.getTime());
        this.hora_visita = hora_visita;
        this.nombre_mascota = nombre_mascota;
        this.veterinario = veterinario;
        this.centro_veterinario = centro_veterinario;
        // peso is a Double, so a missing weight is stored as null rather than 0, and unboxing the
        // getter's result to double would throw on it.
        this.peso = peso;
        this.vacunas = vacunas;
        this.analisis = analisis;
        this.radiografias = radiografias;
        this.exploracion = exploracion;
        this.otras_observaciones = otras_observaciones;
        this.proxima_visita = proxima_visita == null ? null : new Date(proxima_visita.getTime());
        this.hora_prox_visita = hora_prox_visita;
    }

    // Getters
    public Date getFecha_visita() {
        return fecha_visita;
    }

    public String getHora_visita() {
        return hora_visita;
    }

    public String getNombre_mascota() {
        return nombre_mascota;
    }

    public String getVeterinario() {
        return veterinario;
    }

    public String getCentro_veterinario() {
        return centro_veterinario;
    }

    public Double getPeso() {
        return peso;
    }

    public String getVacunas() {
        return vacunas;
    }

    public String getAnalisis() {
        return analisis;
    }

    public String getRadiografias() {
        return radiografias;
    }

    public String getExploracion() {
        return exploracion;
    }

    public String getOtras_observaciones() {
        return otras_observaciones;
    }

    public Date getProxima_visita() {
        return proxima_visita;
    }

    public String getHora_prox_visita() {
        return hora_prox_visita;
    }

}
