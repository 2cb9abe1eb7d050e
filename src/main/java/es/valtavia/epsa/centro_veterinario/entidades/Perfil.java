/*
 * Stores a user profile as a cached Objectify entity keyed by the user id string, which Mascota
 * and Visita use to build their parent keys. It also keeps two lists of key strings for the
 * owner's pets and visits. These lists can only be changed through the add and eliminar methods,
 * because the getters return immutable copies. update changes contact data only for non-null
 * arguments; email and userId are set once in the constructor.
 */
package es.valtavia.epsa.centro_veterinario.entidades;

import com.google.common.collect.ImmutableList;
import com.googlecode.objectify.annotation.Cache;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;

import java.util.ArrayList;
import java.util.List;

@Entity
@Cache
public class Perfil {


	String nombre;
	String direccion;
	String poblacion;
	String provincia;
	String codigo_postal;
	String telefono;
	String movil;
	String email;

	/**
	 * String id. Key.create(Perfil.class, userId) in the child entities must use exactly this
	 * value to reach the profile.
	 */
	@Id
	String userId;

	// Relaciones
	private List<String> mascotasPropiasKeys = new ArrayList<String>(0);
	private List<String> visitasPropiasKeys = new ArrayList<String>(0);

	/**
	 * Objectify needs a no-argument constructor to instantiate the entity when loading it.
	 */
	@SuppressWarnings("unused")
	private Perfil() {
	}

	public Perfil(final String userId, final String nombre, final String direccion, 
			final String poblacion, final String provincia, final String codigo_postal, 
			final String telefono, final String movil, final String email) {
		this.userId = userId;
		this.nombre = nombre;
		this.direccion = direccion;
		this.poblacion = poblacion;
		this.provincia = provincia;
		this.codigo_postal = codigo_postal;
		this.telefono = telefono;
		this.movil = movil;
		this.email = email;
	}
	public String getNombre() {
		return nombre;
	}

	public String getEmail() {
		return email;
	}

	public String getUserId() {
		return userId;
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

	/**
	 * The immutable copy means a caller cannot add or remove keys without going through this
	 * class.
	 */
	public List<String> getMascotasPropiasKeys() {
		return ImmutableList.copyOf(mascotasPropiasKeys);
	}

	public List<String> getVisitasPropiasKeys() {
		return ImmutableList.copyOf(visitasPropiasKeys);
	}

	/**
	 * A null argument keeps the current value, so this method cannot clear a field.
	 */
	public void update(final String nombre, final String direccion, final String poblacion, 
			final String provincia, final String codigo_postal, final String telefono, final String movil) {
		if (nombre != null) {
			this.nombre = nombre;
		}
		if (direccion != null) {
			this.direccion = direccion;
		}
		if (poblacion != null) {
			this.poblacion = poblacion;
		}
		if (provincia != null) {
			this.provincia = provincia;
		}
		if (codigo_postal != null) {
			this.codigo_postal = codigo_postal;
		}
		if (telefono != null) {
			this.telefono = telefono;
		}
		if (movil != null) {
			this.movil = movil;
		}
	}
	
	/**
	 * Does not check for duplicates. Adding the same key twice stores it twice, and each
	 * eliminarMascota call then removes only one occurrence.
	 */
	public void addAMascotasPropiasKeys(final String mascotaKey) {
		this.mascotasPropiasKeys.add(mascotaKey);
	}
	
	/**
	 * An unknown key causes an IllegalArgumentException, so callers must pass the exact string
	 * that was added.
	 */
	public void eliminarMascota(final String mascotaKey) {

		if (this.mascotasPropiasKeys.contains(mascotaKey)) {
			this.mascotasPropiasKeys.remove(mascotaKey);
		} else {
			throw new IllegalArgumentException("Mascota incorrecta: " + mascotaKey);
		}
	}
	
	public void addVisitasPropiasKeys(final String visitasKey) {
		this.visitasPropiasKeys.add(visitasKey);
	}
	
	/**
	 * Works like eliminarMascota: removes the first matching entry, or throws when none matches.
	 */
	public void eliminarVisita(final String visitaKey) {

		if (this.visitasPropiasKeys.contains(visitaKey)) {
			this.visitasPropiasKeys.remove(visitaKey);
		} else {
			throw new IllegalArgumentException("Visita incorrecta: " + visitaKey);
		}
	}
}
