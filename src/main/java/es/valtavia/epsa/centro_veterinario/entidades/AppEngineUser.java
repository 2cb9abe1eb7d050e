package es.valtavia.epsa.centro_veterinario.entidades;

import com.google.appengine.api.users.User;
import com.googlecode.objectify.Key;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;

/**
 * Entidad que guarda un usuario de App Engine, con su email como clave. Al guardarlo y cargarlo
 * de nuevo se obtiene el userId que falta en la petición.
 */
@Entity
public class AppEngineUser {

	@Id
	private String email;
	private User user;

	/**
	 * Objectify necesita un constructor sin argumentos para cargar la entidad.
	 */
	@SuppressWarnings("unused")
	private AppEngineUser() {
	}

	public AppEngineUser(final User user) {
		this.user = user;
		this.email = user.getEmail();
	}

	public User getUser() {
		return user;
	}

	public Key<AppEngineUser> getKey() {
		return Key.create(AppEngineUser.class, email);
	}
}
