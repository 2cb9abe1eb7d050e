package es.valtavia.epsa.centro_veterinario.spi;

import static es.valtavia.epsa.centro_veterinario.service.OfyService.factory;
import static es.valtavia.epsa.centro_veterinario.service.OfyService.ofy;

import com.google.api.server.spi.config.AnnotationBoolean;
import com.google.api.server.spi.config.Api;
import com.google.api.server.spi.config.ApiAuth;
import com.google.api.server.spi.config.ApiMethod;
import com.google.api.server.spi.config.ApiMethod.HttpMethod;
import com.google.api.server.spi.response.ConflictException;
import com.google.api.server.spi.response.ForbiddenException;
import com.google.api.server.spi.response.NotFoundException;
import com.google.api.server.spi.response.UnauthorizedException;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;
import com.google.appengine.api.users.User;
import com.google.common.html.HtmlEscapers;
import com.google.common.net.UrlEscapers;
import com.googlecode.objectify.Key;
import com.googlecode.objectify.Objectify;
import com.googlecode.objectify.Work;
import com.googlecode.objectify.cmd.Query;

import es.valtavia.epsa.centro_veterinario.entidades.AppEngineUser;
import es.valtavia.epsa.centro_veterinario.entidades.Mascota;
import es.valtavia.epsa.centro_veterinario.entidades.Perfil;
import es.valtavia.epsa.centro_veterinario.entidades.Visita;
import es.valtavia.epsa.centro_veterinario.formularios.MascotaConsultaForm;
import es.valtavia.epsa.centro_veterinario.formularios.MascotaForm;
import es.valtavia.epsa.centro_veterinario.formularios.PerfilForm;
import es.valtavia.epsa.centro_veterinario.formularios.VisitaConsultaForm;
import es.valtavia.epsa.centro_veterinario.formularios.VisitaForm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.inject.Named;

@Api(
        name = "veterinario",
        version = "v1",
        scopes = {"https://www.googleapis.com/auth/userinfo.email"},
        clientIds = {"YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", "replace this with your Android client ID", "292824132082.apps.googleusercontent.com"},
        audiences = {"YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"},
        description = "API para la creación y visualización de mascotas y visitas, así como establecer el perfil del usuario",
        auth = @ApiAuth(allowCookieAuth = AnnotationBoolean.TRUE)
)
public class VeterinarioApi {

    private static final Logger LOG = Logger.getLogger(VeterinarioApi.class.getName());

    /**
     * Devuelve un perfil de usuario
     * Si el perfil no existe se crea uno con la información proporcionada por el
     * correo electrónico y el usuario.
     * @param user Usuario de la API autenticado
     * @param userId El Id de google del usuario
     * @return El perfil del usuario
     */
    private static Perfil getPerfilDelUsuario(User user, String userId) {
        // Obtiene el perfil de la BD.
        Perfil perfil = ofy().load().key(Key.create(Perfil.class, userId)).now();
        if (perfil == null) {
            // Crea un perfil por defecto.
            String email = user.getEmail();
            perfil = new Perfil(userId, user.getNickname(), null, null, null, null, null, null,
                    email);
        }

        return perfil;
    }

    private static String getUserId(User user) {
        String userId = user.getUserId();
        if (userId == null) {
            LOG.info("userId es nulo, no se pueden obtener los datos.");
            // Hay que guardar el objeto y sacarlo de nuevo para recuperar
            // el userID a la vez que se guarda en el datastore.
            AppEngineUser appEngineUser = new AppEngineUser(user);
            ofy().save().entity(appEngineUser).now();
            // Comienzo sin transaccion para asegurarse de sacar el objeto de la BD
            Objectify objectify = ofy().factory().begin();
            AppEngineUser savedUser = objectify.load().key(appEngineUser.getKey()).now();
            userId = savedUser.getUser().getUserId();

            LOG.info("Identificador de usuario obtenido: " + userId);
        }
        return userId;
    }

    /**
     * Clase que envuelve un booleano.
     */
    public static class WrappedBoolean {
        private final Boolean result;

        public WrappedBoolean(Boolean result) {
            this.result = result;
        }

        @SuppressWarnings("unused")
        public Boolean getResult() {
            return result;
        }
    }

    /**
     * Envuelve el resultado de una transacción o la excepción que debe lanzarse
     * una vez terminada la transacción.
     */
    private static class TxResult<ResultType> {
        private ResultType result;
        private Throwable exception;

        private TxResult(ResultType result) {
            this.result = result;
        }

        private TxResult(Throwable exception) {
            if (exception instanceof NotFoundException ||
                    exception instanceof ForbiddenException ||
                    exception instanceof ConflictException) {
                this.exception = exception;
            } else {
                throw new IllegalArgumentException("Excepción no soportada.");
            }
        }

        private ResultType getResult()
            throws NotFoundException, ForbiddenException, ConflictException {
            if (exception instanceof NotFoundException) {
                throw (NotFoundException) exception;
            } else if (exception instanceof ForbiddenException) {
                throw (ForbiddenException) exception;
            } else if (exception instanceof ConflictException) {
                throw (ConflictException) exception;
            }
            // En cualquier otro caso, devolvemos el resultado.
            return result;
        }
    }

    /**
     * Devuelve el perfil del usuario
     * @param user Usuario de la API autenticado.
     * @return Perfil del usuario.
     */
    @ApiMethod(name = "getPerfil", path = "perfil", httpMethod = HttpMethod.GET)
    public Perfil getPerfil(final User user) throws UnauthorizedException {
        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }
        String userId = getUserId(user);
        Key<Perfil> perfilKey = Key.create(Perfil.class, userId);
        Perfil perfil = ofy().load().key(perfilKey).now();
        return perfil;
    }

    /**
     * Crea o actualiza un perfil del usuario.
     *
     * @param perfilForm El formulario con el nuevo perfil del usuario.
     * @return Bean con el perfil del usuario, con las modificaciones añadidas si las hay.
     */
    @ApiMethod(name = "guardarPerfil", path = "perfil", httpMethod = HttpMethod.POST)
    public Perfil guardarPerfil(final User user, PerfilForm perfilForm) throws UnauthorizedException {

        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        // Se cargan los parámetros del perfil.
        String nombre = perfilForm.getNombre();
        String direccion = perfilForm.getDireccion();
        String poblacion = perfilForm.getPoblacion();
        String provincia = perfilForm.getProvincia();
        String codigo_postal = perfilForm.getCodigo_postal();
        String telefono = perfilForm.getTelefono();
        String movil = perfilForm.getMovil();

        // Comprueba si existe una entrada para el usuario.
        Key<Perfil> perfilKey = Key.create(Perfil.class, getUserId(user));
        Perfil perfil = ofy().load().key(perfilKey).now();
        // Crea un nuevo perfil si no existe
        if (perfil == null) {
            // Se le asigna el nombre del usuario.
            if (nombre == null) {
                nombre = user.getNickname();
            }
            perfil = new Perfil(getUserId(user), nombre, direccion, poblacion, provincia,
                    codigo_postal, telefono, movil, user.getEmail());
        } else {
            // Actualiza el perfil
            perfil.update(nombre, direccion, poblacion, provincia, codigo_postal, telefono, movil);
        }
        ofy().save().entity(perfil).now();

        return perfil;
    }


    /**
     * Consulta el usuario actual.
     *
     * @param user - El usuario autenticado de la API
     * @return - Lista con el nombre de usuario
     * @throws UnauthorizedException
     */
    @ApiMethod(name = "consultaUsuario", path = "consultaUsuario", httpMethod = HttpMethod.POST)
    public List<String> consultaUsuario(User user) throws UnauthorizedException {
        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        String nombre = user.getNickname();

        List<String> nombreUsuario = new ArrayList<String>(0);
        nombreUsuario.add(nombre);

        return nombreUsuario;
    }

    ///////////////////////// FORMULARIO MASCOTA //////////////////////

    /** Guarda en el Datastore un nuevo formulario de una mascota.
     *
     * @param mascotaForm El formulario con la información de la mascota.
     * @return La mascota creada.
     */
    @ApiMethod(name = "crearMascota", path = "mascota", httpMethod = HttpMethod.POST)
    public Mascota crearMascota(final User user, final MascotaForm mascotaForm) throws
            UnauthorizedException {

        // Confirma al usuario
        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        // Allocate Id primero, en orden de hacerlos disponibles en el ámbito de la transacción.
        final Key<Perfil> perfilKey = Key.create(Perfil.class, getUserId(user));
        final Key<Mascota> mascotaKey = factory().allocateId(perfilKey, Mascota.class);
        final long mascotaId = mascotaKey.getId();

        Queue queue = QueueFactory.getDefaultQueue();

        /** Declara esto como una final pq la necesitamos en la transaccion. */
        final String userId = getUserId(user);

        // Inicia una nueva transaccion.
        Mascota mascota = ofy().transact(new Work<Mascota>() {
            @Override
            public Mascota run() {
                // Obtenemos la información del perfil y se guarda
                Perfil perfil = getPerfilDelUsuario(user, userId);

                final Mascota mascota = new Mascota(mascotaId, userId, mascotaForm);
                perfil.addAMascotasPropiasKeys(mascota.getWebsafeMascotaKey());

                // Guardamos la nueva mascota y actualizamos el perfil.
                ofy().save().entities(mascota, perfil).now();

                // Encola una tarea para enviar un email a confirmación.
                queue.add(ofy().getTransaction(), TaskOptions.Builder.withUrl(
                        "/tasks/send_confirmation_email")
                        .param("email", perfil.getEmail())
                        .param("mascotaInfo", mascota.toString()));

                // Devolvemos la mascota recién creada.
                return mascota;
            }
        });
        return mascota;
    }

    /**
     * Actualiza la información de una mascota ya creada.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "updateMascota", path = "mascota/{websafeMascotaKey}",
            httpMethod = HttpMethod.PUT)
    public Mascota updateMascota(final User user, final MascotaForm mascotaForm,
                                 @Named("websafeMascotaKey")  final String websafeMascotaKey)
            throws UnauthorizedException, NotFoundException, ForbiddenException, ConflictException {

        // Si el usuario está conectado.
        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        /** Declara esto como final pq la necesitamos en la transacción. */
        final String userId = getUserId(user);

        // Inicia una transaccion para actualizar esa mascota, si es posible..
        TxResult<Mascota> result = ofy().transact(new Work<TxResult<Mascota>>() {
            @Override
            public TxResult<Mascota> run() {

                // Recuperamos la mascota que queremos actualizar usando su clave
                Key<Mascota> mascotaKey = Key.create(websafeMascotaKey);
                Mascota mascota = ofy().load().key(mascotaKey).now();

                // Puede que no exita una mascota con ese ID
                if (mascota == null) {
                    return new TxResult<Mascota>(new NotFoundException("No se ha encontrado una mascota con la clave: " + websafeMascotaKey));
                }
                // Carga el perfil del usuario actual.
                Key<Perfil> userKey = Key.create(Perfil.class, userId);
                Perfil perfil = ofy().load().key(userKey).now();
                // Sólo el dueño con perfil puede modificar la mascota.
                if (perfil == null || !mascota.getDuenoUserId().equals(userId)) {
                    return new TxResult<Mascota>(new ForbiddenException(
                            "Sólo el dueño puede modificar la información de la mascota."));
                }

                //  Actualiza la información de la mascota y la guarda en la BD.
                String nombre = mascotaForm.getNombre();
                Date fecha_nacimiento = mascotaForm.getFecha_nacimiento();
                String tipo_animal = mascotaForm.getTipo_animal();
                String raza = mascotaForm.getRaza();
                String sexo = mascotaForm.getSexo();
                String color = mascotaForm.getColor();
                Boolean esterilizado = mascotaForm.getEsterilizado();
                String num_microchip = mascotaForm.getNum_microchip();
                Date fecha_microchip = mascotaForm.getFecha_microchip();
                String num_pasaporte = mascotaForm.getNum_pasaporte();
                String num_registro = mascotaForm.getNum_registro();
                Date fecha_registro = mascotaForm.getFecha_registro();
                String num_poliza = mascotaForm.getNum_poliza();
                Date validez = mascotaForm.getValidez();

                mascota.update(nombre, fecha_nacimiento, tipo_animal, raza, sexo, color,
                        esterilizado, num_microchip, fecha_microchip, num_pasaporte,
                        num_registro, fecha_registro, num_poliza, validez);
                ofy().save().entity(mascota).now();

                // Devolvemos la mascota.
                return new TxResult<Mascota>(mascota);
            }
        });
        return result.getResult();
    }

    /**
     * Devuelve la mascota.
     *
     * @param websafeMascotaKey El identificador de la mascota.
     * @return  Devuelve la mascota buscada.
     * @throws NotFoundException Se lanza cuando no existe ninguna mascota con ese identificador.
     */
    @ApiMethod(name = "getMascota", path = "mascota/{websafeMascotaKey}", httpMethod = HttpMethod.GET)
    public Mascota getMascota(final User user, @Named("websafeMascotaKey") final String websafeMascotaKey)
            throws UnauthorizedException, NotFoundException, ForbiddenException {

        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        // Carga la mascota de la BD.
        Key<Mascota> mascotaKey = Key.create(websafeMascotaKey);
        Mascota mascota = ofy().load().key(mascotaKey).now();
        if (mascota == null) {
            throw new NotFoundException("No se encuentra la masscota con la clave: " + websafeMascotaKey);
        }
        // Sólo el dueño puede ver la mascota.
        if (!getUserId(user).equals(mascota.getDuenoUserId())) {
            throw new ForbiddenException("Sólo el dueño puede ver la mascota.");
        }

        return mascota;
    }

    /**
     * Obtiene las mascotas del usuario.
     *
     * @param user El usuario de la API que interactúa.
     * @return Una colección de todas las mascotas del usuario.
     * @throws UnauthorizedException Cuando el usuario está sin identificar.
     */
    @ApiMethod(name = "getMascotasDelUsuario", path = "getMascotasDelUsuario",
            httpMethod = HttpMethod.GET)
    @SuppressWarnings("unused")
    public Collection<Mascota> getMascotasDelUsuario(final User user) throws
            UnauthorizedException, NotFoundException {

        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        Perfil perfil = ofy().load().key(Key.create(Perfil.class, getUserId(user))).now();

        if (perfil == null) {
            throw new NotFoundException("El perfil no existe.");
        }

        // Crea una lista con las claves de las mascotas.
        List<String> keyListaPropias = perfil.getMascotasPropiasKeys();
        List<Key<Mascota>> keysPropias = new ArrayList<>();

        for (String keyString : keyListaPropias) {
            keysPropias.add(Key.<Mascota>create(keyString));
        }
        return ofy().load().keys(keysPropias).values();
    }



    /**
     * Consulta con filtros establecidos por el usuario.
     *
     * @return - Lista de mascotas que satisfacen el criterio.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "consultaMascotas", path = "consultaMascotas", httpMethod = HttpMethod.POST)
    public List<Mascota> consultaMascotas(MascotaConsultaForm mascotaConsultaForm, User user)
            throws UnauthorizedException {

        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }
        // Obtiene el UserId del usuario.
        String userId = getUserId(user);

        Query<Mascota> consulta = mascotaConsultaForm.getQuery(userId);
        return consulta.list();
    }

    /**
     * Obtiene los nombres de las mascotas creadas por un usuario concreto.
     *
     * @param user Usuario de la API.
     * @return Lista de mascotas creadas.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "getNombreMascotasCreadas", path = "getNombreMascotasCreadas",
            httpMethod = HttpMethod.POST)
    public List<String> getNombreMascotasCreadas(final User user) throws
            UnauthorizedException {

        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        String userId = getUserId(user);
        List<Mascota> lista = ofy().load().type(Mascota.class)
                .ancestor(Key.create(Perfil.class, userId)).list();

        List<String> nombresMascotas = new ArrayList<String>(0);
        for (Mascota mascota : lista) {
            nombresMascotas.add(mascota.getNombre().toString());
        }
        return nombresMascotas;
    }

    /**
     * Obtiene las mascotas creadas por un usuario concreto.
     *
     * @param user Usuario de la API.
     * @return Lista de mascotas creadas.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "getMascotasCreadas", path = "getMascotasCreadas",
            httpMethod = HttpMethod.POST)
    public List<Mascota> getMascotasCreadas(final User user) throws
            UnauthorizedException {

        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        String userId = getUserId(user);

        return ofy().load().type(Mascota.class)
                .ancestor(Key.create(Perfil.class, userId)).list();
    }

    /**
     * Método para eliminar una mascota con datastore de App Engine
     *
     * @param websafeMascotaKey String con la clave web-safe de la mascota a eliminar
     * @param user Usuario de la API autenticado
     * @return WrappedBoolean
     * @throws UnauthorizedException cuando el usuario no lo esté.
     * @throws NotFoundException cuando no existe ninguna mascota con esa clave.
     * @throws ForbiddenException si el usuario no es el dueño de la mascota.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "eliminarMascota", path = "mascota/{websafeMascotaKey}/registros",
            httpMethod = HttpMethod.DELETE)
    public WrappedBoolean eliminarMascota(final User user,
                                        @Named("websafeMascotaKey") final String websafeMascotaKey)
            throws UnauthorizedException, NotFoundException, ForbiddenException, ConflictException {

        // Si el usuario no está conectado se lanza un Unauthorized.
        if (user == null) {
            throw new UnauthorizedException("Autorización Requerida");
        }

        // Recuperamos del usuario su ID de usuario, para comprobar que es el dueño.
        final String userId = getUserId(user);


        TxResult<Boolean> result = ofy().transact(new Work<TxResult<Boolean>>() {
            @Override
            public TxResult<Boolean> run() {
                // Recuperamos la mascota que queremos eliminar con la clave de la mascota.
                Key<Mascota> mascotaKey = Key.create(websafeMascotaKey);
                Mascota mascota = ofy().load().key(mascotaKey).now();


                // Comprobamos que exite la mascota que queremos eliminar
                if (mascota == null) {
                    return new TxResult<Boolean>(new NotFoundException(
                            "Mascota con encontrada con la clave: " + websafeMascotaKey));
                }

                // Sólo el dueño puede eliminar la mascota.
                if (!userId.equals(mascota.getDuenoUserId())) {
                    return new TxResult<Boolean>(new ForbiddenException(
                            "Sólo el dueño puede eliminar la mascota."));
                }

                // Una vez veirificado eliminamos la mascota y la quitamos del perfil.
                Perfil perfil = ofy().load().key(mascota.getPerfilKey()).now();
                perfil.eliminarMascota(mascota.getWebsafeMascotaKey());
                ofy().save().entity(perfil).now();
                ofy().delete().entity(mascota).now();

                return new TxResult<Boolean>(true);
            }
        });

        return new WrappedBoolean(result.getResult());
    }


    /////////////////////////// FORMULARIO VISITA ////////////////////////////////
    /**
     * Guarda en el Datastore un nuevo formulario de una visita.
     *
     * @param visitaForm El formulario con la información de la visita.
     * @return VisitaCreada
     */
    @ApiMethod(name = "crearVisita", path = "visita", httpMethod = HttpMethod.POST)
    public Visita crearVisita(final User user, final VisitaForm visitaForm) throws
            UnauthorizedException {

        // Si el usuario no está conectado se lanza un Unauthorized.
        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        // Allocate Id primero, en orden de hacerlos disponibles en el ámbito de la transacción.
        final Key<Perfil> perfilKey = Key.create(Perfil.class, getUserId(user));
        final Key<Visita> visitaKey = factory().allocateId(perfilKey, Visita.class);
        final long visitaId = visitaKey.getId();

        Queue queue = QueueFactory.getDefaultQueue();

        // Declara esto como una final pq la necesitamos en la transaccion.
        final String userId = getUserId(user);

        // Inicia una nueva transaccion.
        Visita visita = ofy().transact(new Work<Visita>() {
            @Override
            public Visita run() {
                // Obtenemos la información del perfil y se guarda en la transacción
                Perfil perfil = getPerfilDelUsuario(user, userId);

                // Creamos la nueva visita
                final Visita visita = new Visita(visitaId, userId, visitaForm);
                perfil.addVisitasPropiasKeys(visita.getWebsafeVisitaKey());
                // Guardamos la nueva visita y actualizamos el perfil.
                ofy().save().entities(visita, perfil).now();

                // Comprobamos que el usuario haya proporcionado una fecha para una siguiente visita.
                if (visita.getProxima_visita() != null){

                    String nom_usuario = perfil.getNombre();
                    String nom_mascota = visita.getNombre_mascota();

                    // Dar formato a la fecha para guardarla en string.
                    DateFormat formatoFecha = new SimpleDateFormat("dd-MM-yyyy");
                    DateFormat formatoFecha2 = new SimpleDateFormat("yyyyMMdd");
                    String dia = formatoFecha.format(visita.getProxima_visita());
                    String dia_cita = formatoFecha2.format(visita.getProxima_visita());

                    // Variable para crear la cadena del correo.
                    String visitaInfo;
                    String fecha_cita;

                    // Comprobamos si el usuario introdujo una hora de la cita
                    if (visita.getHora_prox_visita() != null) {
                        // Contiene la hora de la cita.
                        String hora = visita.getHora_prox_visita();
                        // Variables necesarias para la hora de inicio y fin en el calendario de Google.
                        String hora2 = visita.getHora_prox_visita();
                        String hora3 = hora2.substring(0, 2);
                        int horaNum = Integer.parseInt(hora3) + 1;
                        // Variables necesarias para poder cambiar la cadena string de la que procede
                        // esa hora +1 para cumplir con lo exigido por el calendario de Google.
                        String horaNew = null;
                        if(horaNum <= 9){
                            horaNew = "0"+Integer.toString(horaNum);
                        }else{
                            horaNew = Integer.toString(horaNum);
                        }
                        hora2 = horaNew + hora2.substring(2);
                        // En el calendario de Google el formato de las horas es sin ":"
                        String horaInicio = hora.replaceAll(":", "");
                        String horaFin = hora2.replaceAll(":", "");
                        // Se prepara la cadena del correo y para añadir la cita en Google Calendar
                        visitaInfo = "La próxima visita de " + nom_mascota + " al veterinario, " +
                                "será el día: " + dia + " a las: " + hora + "h.";
                        fecha_cita = dia_cita + "T" + horaInicio  + "00/" + dia_cita + "T" + horaFin + "00";
                    }else{
                        visitaInfo = "La próxima visita de " + nom_mascota + " al veterinario, " +
                                "será el día: " + dia + " pero aún no hemos " +
                                "concretado la hora.";
                        fecha_cita = dia_cita+"/"+dia_cita;
                    }

                    // Preparar cadena de texto junto con el asunto
                    String asunto_cita = "Cita+veterniario+"+UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(nom_mascota));
                    String desc_cita = "Siguiente+visita+de "+UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(nom_mascota));
                    String centro_vet = UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(visita.getCentro_veterinario()));

                    // Crear html con el que se enviará en en correo
                    String html = "<h3>Próxima visita veterinaria</h3>" +
                            "<p>Hola " + HtmlEscapers.htmlEscaper().escape(String.valueOf(nom_usuario))+", <br>" +
                            HtmlEscapers.htmlEscaper().escape(visitaInfo)+ "</p>"+
                            "<p>Puedes añadir esta cita a tu calendario de Google pulsando el siguiente botón.</p>"+
                            "<a href='https://calendar.google.com/calendar/render?action=TEMPLATE&text="+asunto_cita+
                            "&dates="+fecha_cita+
                            "&details="+desc_cita+
                            "&location="+centro_vet+
                            "&trp=false'>"+
                            "<img src='http://www.google.com/calendar/images/ext/gc_button6_es.gif' border='0'>" +
                            "</a>";

                    // Encola una tarea para enviar un email a confirmación.
                    queue.add(ofy().getTransaction(), TaskOptions.Builder.withUrl(
                            "/tasks/send_visit_email")
                            .param("email", perfil.getEmail())
                            .param("visitaInfo", visitaInfo)
                            .param("mascota", nom_mascota)
                            .param("centro", visita.getCentro_veterinario())
                            .param("html_texto", html));
                }

                // Devolvemos la visita recién creada
                return visita;
            }
        });
        return visita;
    }

    /**
     * Actualiza la información de una visita ya creada.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "updateVisita", path = "visita/{websafeVisitaKey}", httpMethod = HttpMethod.PUT)
    public Visita updateVisita(final User user, final VisitaForm visitaForm,
                               @Named("websafeVisitaKey") final String websafeVisitaKey)
            throws UnauthorizedException, NotFoundException, ForbiddenException, ConflictException {


        final Queue queue = QueueFactory.getDefaultQueue();

        // Si el usuario no está conectado.
        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        /** Declara esto como una final pq la necesitamos en la transaccion. */
        final String userId = getUserId(user);

        // Inicia una transaccion para actualizar esa visita, si es posible.
        TxResult<Visita> result = ofy().transact(new Work<TxResult<Visita>>() {
            @Override
            public TxResult<Visita> run() {

                // Recuperamos la visita que queremos actualizar usando su clave
                Key<Visita> visitaKey = Key.create(websafeVisitaKey);
                Visita visita = ofy().load().key(visitaKey).now();

                // Puede que no exita una visita con ese ID
                if (visita == null) {
                    return new TxResult<Visita>(new NotFoundException(
                            "No se ha encontrado una visita con la clave: " + websafeVisitaKey));
                }
                // Carga el perfil del usuario actual.
                Key<Perfil> userKey = Key.create(Perfil.class, userId);
                Perfil perfil = ofy().load().key(userKey).now();
                // Sólo el creador con perfil puede modificar la visita.
                if (perfil == null || !visita.getCreadorUserId().equals(userId)) {
                    return new TxResult<Visita>(new ForbiddenException(
                            "Sólo el creador puede modificar la información de la visita."));
                }

                //  Actualiza la información de la visita y la guarda en la BD.
                Date fecha_visita = visitaForm.getFecha_visita();
                String hora_visita = visitaForm.getHora_visita();
                String nombre_mascota = visitaForm.getNombre_mascota();
                String veterinario = visitaForm.getVeterinario();
                String centro_veterinario = visitaForm.getCentro_veterinario();
                Double peso = visitaForm.getPeso();
                String vacunas = visitaForm.getVacunas();
                String analisis = visitaForm.getAnalisis();
                String radiografias = visitaForm.getRadiografias();
                String exploracion = visitaForm.getExploracion();
                String otras_observaciones = visitaForm.getOtras_observaciones();
                Date proxima_visita = visitaForm.getProxima_visita();
                String hora_prox_visita = visitaForm.getHora_prox_visita();

                visita.update(fecha_visita, hora_visita, nombre_mascota, veterinario,
                        centro_veterinario, peso, vacunas, analisis, radiografias,
                        exploracion, otras_observaciones, proxima_visita, hora_prox_visita);
                ofy().save().entity(visita).now();

                // Comprobamos que el usuario haya proporcionado una fecha para una siguiente visita.
                if (visita.getProxima_visita() != null){

                    String nom_usuario = perfil.getNombre();
                    Date fecha = visita.getProxima_visita();

                    // Dar formato a la fecha para guardarla en string.
                    DateFormat formatoFecha = new SimpleDateFormat("dd-MM-yyyy");
                    DateFormat formatoFecha2 = new SimpleDateFormat("yyyyMMdd");
                    String dia = formatoFecha.format(fecha);
                    String dia_cita = formatoFecha2.format(fecha);

                    // Variable para crear la cadena del correo.
                    String visitaInfo;
                    String fecha_cita;

                    // Comprobamos si el usuario introdujo una hora de la cita
                    if (visita.getHora_prox_visita() != null) {
                        // Contiene la hora de la cita.
                        String hora = visita.getHora_prox_visita();
                        // Variables necesarias para la hora de inicio y fin en el calendario de Google.
                        String hora2 = visita.getHora_prox_visita();
                        String hora3 = hora2.substring(0, 2);
                        int horaNum = Integer.parseInt(hora3) + 1;
                        // Variables necesarias para poder cambiar la cadena string de la que procede
                        // esa hora +1 para cumplir con lo exigido por el calendario de Google.
                        String horaNew = null;
                        if(horaNum <= 9){
                            horaNew = "0"+Integer.toString(horaNum);
                        }else{
                            horaNew = Integer.toString(horaNum);
                        }
                        hora2 = horaNew + hora2.substring(2);
                        // En el calendario de Google el formato de las horas es sin ":"
                        String horaInicio = hora.replaceAll(":", "");
                        String horaFin = hora2.replaceAll(":", "");
                        // Se prepara la cadena del correo y para añadir la cita en Google Calendar
                        visitaInfo = "Cambio en la visita de "+nombre_mascota+".\n La próxima visita de " + nombre_mascota + " al veterinario, " +
                                "será el día: " + dia + " a las: " + hora + "h.";
                        fecha_cita = dia_cita + "T" + horaInicio  + "00/" + dia_cita + "T" + horaFin + "00";
                    }else{
                        visitaInfo = "Cambio en la visita de "+nombre_mascota+".\n La próxima visita de " + nombre_mascota + " al veterinario, " +
                                "será el día: " + dia + " pero aún no hemos " +
                                "concretado la hora.";
                        fecha_cita = dia_cita+"/"+dia_cita;
                    }

                    // Preparar cadena de texto junto con el asunto
                    String asunto_cita = "Cita+veterniario+"+UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(nombre_mascota));
                    String desc_cita = "Siguiente+visita+de "+UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(nombre_mascota));
                    String centro_vet = UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(visita.getCentro_veterinario()));

                    // Crear html con el que se enviará en en correo
                    String html = "<h3>Próxima visita veterinaria</h3>" +
                            "<p>Hola " + HtmlEscapers.htmlEscaper().escape(String.valueOf(nom_usuario))+", <br>" +
                            HtmlEscapers.htmlEscaper().escape(visitaInfo)+ "</p>"+
                            "<p>Puedes añadir esta cita a tu calendario de Google pulsando el siguiente botón.</p>"+
                            "<a href='https://calendar.google.com/calendar/render?action=TEMPLATE&text="+asunto_cita+
                            "&dates="+fecha_cita+
                            "&details="+desc_cita+
                            "&location="+centro_vet+
                            "&trp=false'>"+
                            "<img src='http://www.google.com/calendar/images/ext/gc_button6_es.gif' border='0'>" +
                            "</a>"+
                            "<p>Si agregaste la cita anterior a tu calendario, recuerda eliminarla.<p>";

                    // Encola una tarea para enviar un email a confirmación.
                    queue.add(ofy().getTransaction(), TaskOptions.Builder.withUrl(
                            "/tasks/send_visit_email")
                            .param("email", perfil.getEmail())
                            .param("mascota", nombre_mascota)
                            .param("html_texto", html));
                }
                // Devolvemos la visita
                return new TxResult<Visita>(visita);
            }
        });
        return result.getResult();
    }

    /**
     * Devuelve la visita.
     *
     * @param websafeVisitaKey El identificador de la visita.
     * @return  Devuelve la visita buscada.
     * @throws NotFoundException Se lanza cuando no existe ninguna visita con ese identificador.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "getVisita", path = "visita/{websafeVisitaKey}", httpMethod = HttpMethod.GET)
    public Visita getVisita(final User user, @Named("websafeVisitaKey") final String websafeVisitaKey)
            throws UnauthorizedException, NotFoundException, ForbiddenException {

        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        // Carga la visita desde la BD.
        Key<Visita> visitaKey = Key.create(websafeVisitaKey);
        Visita visita = ofy().load().key(visitaKey).now();
        // 404 cuando no haya ninguna visita con ese ID.
        if (visita == null) {
            throw new NotFoundException("No se encuentra la visita con la clave: " + websafeVisitaKey);
        }
        // Sólo el creador puede ver la visita.
        if (!getUserId(user).equals(visita.getCreadorUserId())) {
            throw new ForbiddenException("Sólo el creador puede ver la visita.");
        }
        // Devolvemos la visita.
        return visita;
    }

    /**
     * Obtiene las visitas del usuario.
     *
     * @param user El usuario de la API que interactúa.
     * @return Una colección de todas las visitas del usuario.
     * @throws UnauthorizedException Cuando el usuario está sin identificar.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "getVisitasDelUsuario", path = "getVisitasDelUsuario",
            httpMethod = HttpMethod.GET)
    public Collection<Visita> getVisitasDelUsuario(final User user) throws
            UnauthorizedException, NotFoundException {
        // Comprueba si el usuario está conectado.
        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        // Obtiene el perfil del usuario.
        Perfil perfil = ofy().load().key(Key.create(Perfil.class, getUserId(user))).now();
        if (perfil == null) {
            throw new NotFoundException("El perfil no existe.");
        }
        // Crea una lista con las claves de las visitas.
        List<String> keyListaPropias = perfil.getVisitasPropiasKeys();
        List<Key<Visita>> keysPropias = new ArrayList<Key<Visita>>();
        for (String keyString : keyListaPropias) {
            keysPropias.add(Key.<Visita>create(keyString));
        }

        return ofy().load().keys(keysPropias).values();
    }

    /**
     * Consulta con filtros establecidos por el usuario.
     *
     * @return - Lista de visitas que satisfacen el criterio.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "consultaVisitas", path = "consultaVisitas", httpMethod = HttpMethod.POST)
    public List<Visita> consultaVisitas(VisitaConsultaForm visitaConsultaForm, User user)
            throws UnauthorizedException {

        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }
        // Obtiene el UserId del usuario.
        String userId = getUserId(user);

        Query<Visita> consulta = visitaConsultaForm.getQuery(userId);
        return consulta.list();
    }

    /**
     * Obtiene las visitas creadas por un usuario concreto.
     *
     * @param user Usuario de la API.
     * @return Lista de visitas creadas.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "getVisitasCreadas", path = "getVisitasCreadas",
            httpMethod = HttpMethod.POST)
    public List<Visita> getVisitasCreadas(final User user) throws
            UnauthorizedException {

        if (user == null) {
            throw new UnauthorizedException("Autorización requerida");
        }

        String userId = getUserId(user);

        return ofy().load().type(Visita.class)
                .ancestor(Key.create(Perfil.class, userId)).list();
    }

    /**
     * Método para eliminar una visita del datastore de App Engine
     *
     * @param websafeVisitaKey La clave del objeto a eliminar.
     * @param user Usuario de la API autenticado.
     * @return Un objeto de tipo WrappedBoolean
     * @throws UnauthorizedException cuando el usuario no lo esté.
     * @throws NotFoundException cuando no existe ninguna visita con esa clave.
     * @throws ForbiddenException si el usuario no es el creador.
     */
    @SuppressWarnings("unused")
    @ApiMethod(name = "eliminarVisita", path = "visita/{websafeVisitaKey}/registros",
            httpMethod = HttpMethod.DELETE)
    public WrappedBoolean eliminarVisita(final User user,
                                          @Named("websafeVisitaKey") final String websafeVisitaKey)
            throws UnauthorizedException, NotFoundException, ForbiddenException, ConflictException {
        // Si el usuario no está conectado lanza un UnauthorizedException.
        if (user == null) {
            throw new UnauthorizedException("Autorización Requerida");
        }

        // Obtiene el Id del usuario, para comprobar que es el creador.
        final String userId = getUserId(user);

        // Comienza una transacción para borrar la visita, si existe
        TxResult<Boolean> result = ofy().transact(new Work<TxResult<Boolean>>() {
            @Override
            public TxResult<Boolean> run() {
                // Recupera la visita utilizando la visitaKey
                Key<Visita> visitaKey = Key.create(websafeVisitaKey);
                Visita visita = ofy().load().key(visitaKey).now();

                // Comprueba si existe una visita con ese ID, sino existe se lanza un Not Found.
                if (visita == null) {
                    return new TxResult<Boolean>(new NotFoundException(
                            "Visita con encontrada con la clave: " + websafeVisitaKey));
                }

                // Sólo el creador puede eliminar la visita.
                if (!userId.equals(visita.getCreadorUserId())) {
                    return new TxResult<Boolean>(new ForbiddenException(
                            "Sólo el creador puede eliminar la visita."));
                }

                // Hemos verificado que existe la visita a eliminar y que coinciden el creador del
                // borrado con el del formulario. Borra la visita y la quita del perfil.
                Perfil perfil = ofy().load().key(visita.getPerfilKey()).now();
                perfil.eliminarVisita(visita.getWebsafeVisitaKey());
                ofy().save().entity(perfil).now();
                ofy().delete().entity(visita).now();

                return new TxResult<Boolean>(true);
            }
        });

        return new WrappedBoolean(result.getResult());
    }
}
