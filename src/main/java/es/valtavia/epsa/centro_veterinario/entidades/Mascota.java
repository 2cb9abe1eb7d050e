/*
 * Stores one pet as a cached Objectify datastore entity whose parent key points to the owner's
 * Perfil, so the pet's full key is owner key + kind + numeric id. The constructor fixes the owner
 * and then fills every other field through updateConMascotaForm, which turns absent text values
 * into a placeholder; later edits go through update, which keeps most fields when given null.
 * Dates are copied when read and when taken from a form, so a caller changing a returned Date does
 * not alter the entity. Owner references are hidden from the Endpoints API output, while
 * getWebsafeMascotaKey and getDuenoDisplayName derive the key string and owner name.
 */
package es.valtavia.epsa.centro_veterinario.entidades;

import com.google.api.server.spi.config.AnnotationBoolean;
import com.google.api.server.spi.config.ApiResourceProperty;
import com.google.common.base.Preconditions;
import com.googlecode.objectify.Key;
import com.googlecode.objectify.annotation.Cache;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;
import com.googlecode.objectify.annotation.Index;
import com.googlecode.objectify.annotation.Parent;

import es.valtavia.epsa.centro_veterinario.formularios.MascotaForm;
import es.valtavia.epsa.centro_veterinario.service.OfyService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@Entity
@Cache
public class Mascota {

	/**
	 * Supplied by the caller. It identifies the entity only together with perfilKey, since the
	 * datastore key includes the parent.
	 */
	@Id
	private long id;
	/**
	 * Only the name is indexed, so it is the only field here that datastore queries can filter or
	 * sort on.
	 */
	@Index
	private String nombre;
	private Date fecha_nacimiento;
	private String tipo_animal;
	private String raza;
	private String sexo;
	private String color;
	/**
	 * Boxed, but both updateConMascotaForm and update leave it non-null once the constructor has
	 * run.
	 */
	private Boolean esterilizado;
	private String num_microchip;
	private Date fecha_microchip;
	private String num_pasaporte;
	private String num_registro;
	private Date fecha_registro;
	private String num_poliza;
	private Date validez;

	// Relaciones
	@Parent
	@ApiResourceProperty(ignored = AnnotationBoolean.TRUE)
	private Key<Perfil> perfilKey;

	/**
	 * Holds the same user id that perfilKey is built from, kept as a plain string so it can be
	 * read without decoding the key.
	 */
	@ApiResourceProperty(ignored = AnnotationBoolean.TRUE)
	private String duenoUserId;

	/**
	 * Objectify needs a no-argument constructor to instantiate the entity when loading it.
	 */
	@SuppressWarnings("unused")
	private Mascota() {
	}

	public Mascota(final long id, final String duenoUserId, final MascotaForm mascotaForm) {
		Preconditions.checkNotNull(mascotaForm.getNombre(), "El nombre es requerido");
		this.id = id;
		this.perfilKey = Key.create(Perfil.class, duenoUserId);
		this.duenoUserId = duenoUserId;
		updateConMascotaForm(mascotaForm);
	}

	public long getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	/**
	 * Returns a fresh copy, so mutating the result never changes the stored birth date; the other
	 * Date getters do the same.
	 */
	public Date getFecha_nacimiento() {
		return fecha_nacimiento == null ? null : new Date(fecha_nacimiento.getTime());
	}

	public String getTipo_animal() {
		return tipo_animal;
	}

	public String getRaza() {
		return raza;
	}

	public String getSexo() {
		return sexo;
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
		return fecha_microchip == null ? null : new Date(fecha_microchip.getTime());
	}

	public String getNum_pasaporte() {
		return num_pasaporte;
	}

	public String getNum_registro() {
		return num_registro;
	}

	public Date getFecha_registro() {
		return fecha_registro == null ? null : new Date(fecha_registro.getTime());
	}

	public String getNum_poliza() {
		return num_poliza;
	}

	public Date getValidez() {
		return validez == null ? null : new Date(validez.getTime());
	}

	@ApiResourceProperty(ignored = AnnotationBoolean.TRUE)
	public Key<Perfil> getPerfilKey() {
		return perfilKey;
	}
	
	/**
	 * Encodes parent, kind and id into one string that Key.create(String) can turn back into this
	 * key; a new Key is built on every call.
	 */
	public String getWebsafeMascotaKey() {
		return Key.create(perfilKey, Mascota.class, id).getString();
	}

	@ApiResourceProperty(ignored = AnnotationBoolean.TRUE)
	public String getDuenoUserId() {
		return duenoUserId;
	}

	/**
	 * Each call performs a synchronous datastore load of the owner profile. If that profile does
	 * not exist, the raw user id is returned instead of a name.
	 */
	public String getDuenoDisplayName() {
		Perfil dueno = OfyService.ofy().load().key(getPerfilKey()).now();
		if (dueno == null) {
			return duenoUserId;
		}
		return dueno.getNombre();
	}

	/**
	 * Overwrites every field, including nombre, which is not null-checked here as it is in the
	 * constructor. Example: a form with raza null and sexo null leaves raza as "No Definido este
	 * campo" and sexo as null, because only the six text fields using SIN_DEFINIR get the
	 * placeholder.
	 */
	public void updateConMascotaForm(final MascotaForm mascotaForm) {
		final String SIN_DEFINIR = "No Definido este campo";
		this.nombre = mascotaForm.getNombre();
		this.fecha_nacimiento = mascotaForm.getFecha_nacimiento() == null ? null
				: new Date(mascotaForm.getFecha_nacimiento().getTime());
		this.tipo_animal = mascotaForm.getTipo_animal();
		this.raza = mascotaForm.getRaza() == null ? SIN_DEFINIR : mascotaForm.getRaza();
		this.sexo = mascotaForm.getSexo();
		this.color = mascotaForm.getColor() == null ? SIN_DEFINIR : mascotaForm.getColor();
		// A missing value is stored as false, not null.
		this.esterilizado = (mascotaForm.getEsterilizado() == null) ? false : mascotaForm.getEsterilizado();
		this.num_microchip = mascotaForm.getNum_microchip() == null ? SIN_DEFINIR : mascotaForm.getNum_microchip();
		this.fecha_microchip = mascotaForm.getFecha_microchip() == null ? null
				: new Date(mascotaForm.getFecha_microchip().getTime());
		this.num_pasaporte = mascotaForm.getNum_pasaporte() == null ? SIN_DEFINIR : mascotaForm.getNum_pasaporte();
		this.num_registro = mascotaForm.getNum_registro() == null ? SIN_DEFINIR : mascotaForm.getNum_registro();
		this.fecha_registro = mascotaForm.getFecha_registro() == null ? null
				: new Date(mascotaForm.getFecha_registro().getTime());
		this.num_poliza = mascotaForm.getNum_poliza() == null ? SIN_DEFINIR : mascotaForm.getNum_poliza();
		this.validez = mascotaForm.getValidez() == null ? null : new Date(mascotaForm.getValidez().getTime());
	}

	/**
	 * The four dates and nombre are always overwritten, so passing null clears them. Every other
	 * field changes only when its argument is non-null. Dates are stored as given, without the
	 * copy updateConMascotaForm makes.
	 */
	public void update(final String nombre, final Date fecha_nacimiento, final String tipo_animal, final String raza,
			final String sexo, final String color, final Boolean esterilizado, final String num_microchip,
			final Date fecha_microchip, final String num_pasaporte, final String num_registro,
			final Date fecha_registro, final String num_poliza, final Date validez) {

		this.nombre = nombre;

		this.fecha_nacimiento = fecha_nacimiento;

		if (tipo_animal != null) {
			this.tipo_animal = tipo_animal;
		}

		if (raza != null) {
			this.raza = raza;
		}

		if (sexo != null) {
			this.sexo = sexo;
		}

		if (color != null) {
			this.color = color;
		}

		if (esterilizado != null) {
			this.esterilizado = esterilizado;
		}

		if (num_microchip != null) {
			this.num_microchip = num_microchip;
		}

		this.fecha_microchip = fecha_microchip;

		if (num_pasaporte != null) {
			this.num_pasaporte = num_pasaporte;
		}

		if (num_registro != null) {
			this.num_registro = num_registro;
		}

		this.fecha_registro = fecha_registro;

		if (num_poliza != null) {
			this.num_poliza = num_poliza;
		}

		this.validez = validez;
	}

	/**
	 * Builds one "Label: value" line per non-null field, with dates formatted as dd-MM-yyyy.
	 * Fields holding the placeholder text are non-null and therefore printed. The SimpleDateFormat
	 * is created per call because that class must not be shared between threads.
	 */
	public String toString() {
		final DateFormat formatoFecha = new SimpleDateFormat("dd-MM-yyyy");
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Id: " + id + "\n");
		stringBuilder.append("Nombre: " + nombre + "\n");
		String dia;
		if (fecha_nacimiento != null) {
			dia = formatoFecha.format(fecha_nacimiento);
			stringBuilder.append("Fecha nacimiento: " + dia + "\n");
		}
		if (raza != null) {
			stringBuilder.append("Raza: " + raza + "\n");
		}
		if (sexo != null) {
			stringBuilder.append("Sexo: " + sexo + "\n");
		}
		if (color != null) {
			stringBuilder.append("Color: " + color + "\n");
		}
		if (tipo_animal != null) {
			stringBuilder.append("Tipo de animal: " + tipo_animal + "\n");
		}
		if (esterilizado != null) {
			// Example: false prints "Esterilizado: No"; true prints "Sí".
			if (esterilizado == false) {
				stringBuilder.append("Esterilizado: " + "No" + "\n");
			} else {
				stringBuilder.append("Esterilizado: " + "Sí" + "\n");
			}
		}
		if (num_microchip != null) {
			stringBuilder.append("Número de microchip: " + num_microchip + "\n");
		}
		if (fecha_microchip != null) {
			dia = formatoFecha.format(fecha_microchip);
			stringBuilder.append("Fecha microchip: " + dia + "\n");
		}
		if (num_pasaporte != null) {
			stringBuilder.append("Número de pasaporte: " + num_pasaporte + "\n");
		}
		if (num_registro != null) {
			stringBuilder.append("Número de registro: " + num_registro + "\n");
		}
		if (fecha_registro != null) {
			dia = formatoFecha.format(fecha_registro);
			stringBuilder.append("Fecha de registro: " + dia + "\n");
		}
		if (num_poliza != null) {
			stringBuilder.append("Poliza: " + num_poliza + "\n");
		}
		if (validez != null) {
			dia = formatoFecha.format(validez);
			stringBuilder.append("Válido hasta: " + dia + "\n");
		}
		return stringBuilder.toString();
	}
}
