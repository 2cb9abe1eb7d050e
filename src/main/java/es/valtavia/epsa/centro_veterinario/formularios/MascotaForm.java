/*
 * Holds the data entered for one pet as a fixed set of fields. The public constructor takes every
 * value at once, and each field is then read through a getter, with no setter to change it. Date
 * arguments are copied on the way in, so the form keeps its own Date objects apart from the
 * caller's.
 */
package es.valtavia.epsa.centro_veterinario.formularios;

import java.util.Date;

public class MascotaForm {
    private String nombre;
    private Date fecha_nacimiento;
    private String tipo_animal;
    private String raza;
    private String sexo;
    private String color;
    private Boolean esterilizado;
    private String num_microchip;
    private Date fecha_microchip;
    private String num_pasaporte;
    private String num_registro;
    private Date fecha_registro;
    private String num_poliza;
    private Date validez;

    /**
     * Private no-argument constructor, so outside code can only build the form through the full
     * constructor below; it leaves every field null.
     */
    private MascotaForm(){};
    // Constructor to initialize the form data
    public MascotaForm(String nombre, Date fecha_nacimiento, String tipo_animal, String raza, String sexo, String color,
                       Boolean esterilizado, String num_microchip, Date fecha_microchip, String num_pasaporte,
                       String num_registro, Date fecha_registro, String num_poliza, Date validez) {
        this.nombre = nombre;
        // Copies the Date through its millisecond value, so a later setTime on the caller's object
        // does not change the stored birth date. A null argument stays null instead of failing on
        // getTime, and the three other Date fields follow the same rule.
        this.fecha_nacimiento = fecha_nacimiento == null ? null : new Date(fecha_nacimiento.getTime());
        this.tipo_animal = tipo_animal;
        this.raza = raza;
        this.sexo = sexo;
        this.color = color;
        // esterilizado is a Boolean, so null is kept as a third state besides true and false, and
        // unboxing the getter's result to boolean would throw on it.
        this.esterilizado = esterilizado;
        this.num_microchip = num_microchip;
        this.fecha_microchip = fecha_microchip == null ? null : new Date(fecha_microchip.getTime());
        this.num_pasaporte = num_pasaporte;
        this.num_registro = num_registro;
        this.fecha_registro = fecha_registro == null ? null : new Date(fecha_registro.getTime());
        this.num_poliza = num_poliza;
        this.validez = validez == null ? null : new Date(validez.getTime());
    }

    // Getters for each field
    public String getNombre() {
        return nombre;
    }

    public Date getFecha_nacimiento() {
        return fecha_nacimiento;
    }

    public String getTipo_animal() {
        return tipo_animal;
    }

    public String getRaza() {
        return raza;
    }

    public String getColor() {
        return color;
    }

    public Boolean getEsterilizado() {
        return esterilizado;
    }

    public String getNum_microchip() {
        return num_microchip;
    }

    public Date getFecha_microchip() {
        return fecha_microchip;
    }

    public String getNum_pasaporte() {
        return num_pasaporte;
    }

    public String getNum_registro() {
        return num_registro;
    }

    public Date getFecha_registro() {
        return fecha_registro;
    }

    public String getNum_poliza() {
        return num_poliza;
    }

    public Date getValidez() {
        return validez;
    }

    public String getSexo(){return sexo;};
}
