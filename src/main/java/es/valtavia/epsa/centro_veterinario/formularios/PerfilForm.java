/*
 * Holds the seven profile fields a user submits; each value is kept as given and read back only
 * through the getters. VeterinarioApiTest shows that saving a form with a null field leaves the
 * stored value of that field unchanged.
 */
package es.valtavia.epsa.centro_veterinario.formularios;

/**
 * Datos del formulario del perfil del usuario.
 */
public class PerfilForm {
    private String nombre;
    private String direccion;
    private String poblacion;
    private String provincia;
    private String codigo_postal;
    private String telefono;
    private String movil;

    /**
     * Leaves every field null, and since it is private only code inside the class can call it.
     */
    private PerfilForm(){};
    public PerfilForm(String nombre, String direccion, String poblacion, String provincia,
                      String codigo_postal, String telefono, String movil) {
        this.nombre = nombre;
        this.direccion = direccion;
        this.poblacion = poblacion;
        this.provincia = provincia;
        this.codigo_postal = codigo_postal;
        this.telefono = telefono;
        this.movil = movil;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getPoblacion() {
        return poblacion;
    }

    public String getProvincia() {
        return provincia;
    }

    public String getCodigo_postal() {
        return codigo_postal;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getMovil() {
        return movil;
    }
}
