/*
 * Stores one veterinary visit as a cached Objectify entity under the creator's Perfil parent key.
 * The constructor requires a date and time, then fills the rest through updateConVisitaForm, which
 * stores missing text as an empty string. Later partial edits go through update. The visit is tied
 * to a pet only by the pet's name string, not by a key. Creator references are hidden from the
 * Endpoints API, while the websafe key and display name are derived on demand.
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
import com.googlecode.objectify.condition.IfNotDefault;

import es.valtavia.epsa.centro_veterinario.formularios.VisitaForm;
import es.valtavia.epsa.centro_veterinario.service.OfyService;

import java.util.Date;

@Entity
@Cache
public class Visita {

	/**
	 * Supplied by the caller; unique only in combination with the parent perfilKey.
	 */
	@Id
	private long id;
	private Date fecha_visita;
	private String hora_visita;
	/**
	 * Indexed so visits can be queried by the pet's name.
	 */
	@Index
	private String nombre_mascota;
	/**
	 * IfNotDefault indexes the value only when it differs from the field default, null. Because
	 * updateConVisitaForm stores "" instead of null, a form-built visit is still indexed with an
	 * empty string.
	 */
	@Index(IfNotDefault.class)
	private String veterinario;
	private String centro_veterinario;
	private Double peso; //Double para manejar peso null
	private String vacunas;
	private String analisis;
	private String radiografias;
	private String exploracion;
	private String otras_observaciones;
	private Date proxima_visita;
	private String hora_prox_visita;
	
	@Parent
	@ApiResourceProperty(ignored = AnnotationBoolean.TRUE)
	private Key<Perfil> perfilKey;
	
	/**
	 * Set from the same user id as perfilKey.
	 */
	@ApiResourceProperty(ignored = AnnotationBoolean.TRUE)
	private String creadorUserId;
	
	@SuppressWarnings("unused")
	private Visita() {
	}
	
	/**
	 * Both checks throw NullPointerException with their messages before anything is stored, so
	 * updateConVisitaForm can then rely on a non-null date.
	 */
	public Visita(final long id, final String duenoUserId, final VisitaForm visitaForm) {
		Preconditions.checkNotNull(visitaForm.getFecha_visita(), "La fecha es requerida");
		Preconditions.checkNotNull(visitaForm.getHora_visita(), "La hora es requerida");
		this.id = id;
		this.perfilKey = Key.create(Perfil.class, duenoUserId);
		this.creadorUserId = duenoUserId;
		updateConVisitaForm(visitaForm);
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * Unlike Mascota's getters, this returns the stored Date itself, so a caller can mutate the
	 * entity's date through it.
	 */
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
	
	@ApiResourceProperty(ignored = AnnotationBoolean.TRUE)
	public Key<Perfil> getPerfilKey() {
		return perfilKey;
	}
	
	/**
	 * Combines parent, kind and id into a string that Key.create(String) decodes back into this
	 * key.
	 */
	public String getWebsafeVisitaKey() {
		return Key.create(perfilKey, Visita.class, id).getString();
	}
	
	@ApiResourceProperty(ignored = AnnotationBoolean.TRUE)
	public String getCreadorUserId() {
		return creadorUserId;
	}
	
	/**
	 * Performs a synchronous datastore load on each call, and falls back to the raw user id when
	 * the profile is missing.
	 */
	public String getCreadorDisplayName() {
		Perfil creador = OfyService.ofy().load().key(getPerfilKey()).now();
		if (creador == null) {
			return creadorUserId;
		}
		return creador.getNombre();
	}
	
	/**
	 * Calling this directly with a null visit date throws NullPointerException at getTime. peso,
	 * hora_visita and hora_prox_visita are copied even when null; the eight other text fields
	 * become "" instead of null.
	 */
	public void updateConVisitaForm(final VisitaForm visitaForm) {
		final String SIN_DEFINIR = "";
		this.fecha_visita = new Date(visitaForm.getFecha_visita().getTime());
		this.hora_visita = visitaForm.getHora_visita();
		this.nombre_mascota = visitaForm.getNombre_mascota() == null ? SIN_DEFINIR : visitaForm.getNombre_mascota();
		this.veterinario = visitaForm.getVeterinario() == null ? SIN_DEFINIR : visitaForm.getVeterinario();
		this.centro_veterinario = visitaForm.getCentro_veterinario() == null ? SIN_DEFINIR : visitaForm.getCentro_veterinario();
		this.peso = visitaForm.getPeso();
		this.vacunas = visitaForm.getVacunas() == null ? SIN_DEFINIR : visitaForm.getVacunas();
		this.analisis = visitaForm.getAnalisis() == null ? SIN_DEFINIR : visitaForm.getAnalisis();
		this.radiografias = visitaForm.getRadiografias() == null ? SIN_DEFINIR : visitaForm.getRadiografias();
		this.exploracion = visitaForm.getExploracion() == null ? SIN_DEFINIR : visitaForm.getExploracion();
		this.otras_observaciones = visitaForm.getOtras_observaciones() == null ? SIN_DEFINIR : visitaForm.getOtras_observaciones();
		this.proxima_visita = visitaForm.getProxima_visita() == null ? null : new Date(visitaForm.getProxima_visita().getTime());
		this.hora_prox_visita = visitaForm.getHora_prox_visita();
	}
	
	/**
	 * fecha_visita, hora_visita, nombre_mascota, proxima_visita and hora_prox_visita are always
	 * overwritten, so null clears them. Every other field is replaced only by a non-null argument.
	 */
	public void update(final Date fecha_visita, final String hora_visita, final String nombre_mascota, 
			final String veterinario, final String centro_veterinario, final Double peso, final String vacunas, 
			final String analisis, final String radiografias, final String exploracion, final String otras_observaciones, 
			final Date proxima_visita, final String hora_prox_visita) {
		
		this.fecha_visita = fecha_visita;
		this.hora_visita = hora_visita;
		this.nombre_mascota = nombre_mascota;
		
		if(veterinario != null) {
			this.veterinario = veterinario;
		}
		
		if(centro_veterinario != null) {
			this.centro_veterinario = centro_veterinario;
		}
		
		if(peso != null) {
			this.peso = peso;
		}
		
		if(vacunas != null) {
			this.vacunas = vacunas;
		}
		
		if(analisis != null) {
			this.analisis = analisis;
		}
		
		if(radiografias != null) {
			this.radiografias = radiografias;
		}
		
		if(exploracion != null) {
			this.exploracion = exploracion;
		}
		
		if(otras_observaciones != null) {
			this.otras_observaciones = otras_observaciones;
		}
		
		this.proxima_visita = proxima_visita;
		
		this.hora_prox_visita = hora_prox_visita;
	}
	
	/**
	 * Requires non-null fecha_visita and hora_visita, otherwise it throws NullPointerException.
	 * Dates use Date.toString, not a fixed pattern, and centro_veterinario is never printed.
	 * Fields holding "" still print as a label with an empty value.
	 */
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Id: " + id + "\n");
		stringBuilder.append("Fecha: " + fecha_visita.toString() + "\n");
		stringBuilder.append("Hora: " + hora_visita.toString() + "\n");
		stringBuilder.append("Nombre Mascota: " + nombre_mascota + "\n");
		if (veterinario != null) {
			stringBuilder.append("Veterinario: " + veterinario + "\n");
		}
		if (peso != null) {
			stringBuilder.append("Peso: " + peso.toString() + "\n");
		}
		if (vacunas != null) {
			stringBuilder.append("Vacunas: " + vacunas + "\n");
		}
		if (analisis != null) {
			stringBuilder.append("Analisis: " + analisis + "\n");
		}
		if (radiografias != null) {
			stringBuilder.append("Radiografias: " + radiografias + "\n");
		}
		if (exploracion != null) {
			stringBuilder.append("Exploración: " + exploracion + "\n");
		}
		if (otras_observaciones != null) {
			stringBuilder.append("Otras observaciones: " + otras_observaciones + "\n");
		}
		if (proxima_visita != null) {
			stringBuilder.append("Próxima visita: " + proxima_visita.toString() + "\n");
		}
		if (hora_prox_visita != null) {
			stringBuilder.append("Hora próxima visita: " + hora_prox_visita + "\n");
		}
		return stringBuilder.toString();
	}
}
