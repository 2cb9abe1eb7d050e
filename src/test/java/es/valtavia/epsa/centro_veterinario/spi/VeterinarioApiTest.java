/*
 * Drives VeterinarioApi end to end on local datastore, memcache and task queue services. Through
 * the API it creates, reads, updates, lists, queries and deletes profiles, pets and visits, and it
 * checks ownership, unknown keys and the queued visit email. Each test runs in a fresh local
 * environment inside its own Objectify session, with ana and luis as two distinct signed-in users.
 */
package es.valtavia.epsa.centro_veterinario.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.api.server.spi.response.ForbiddenException;
import com.google.api.server.spi.response.NotFoundException;
import com.google.api.server.spi.response.UnauthorizedException;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo.TaskStateInfo;
import com.google.appengine.api.users.User;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.googlecode.objectify.Key;
import com.googlecode.objectify.ObjectifyService;
import com.googlecode.objectify.util.Closeable;

import es.valtavia.epsa.centro_veterinario.entidades.Mascota;
import es.valtavia.epsa.centro_veterinario.entidades.Perfil;
import es.valtavia.epsa.centro_veterinario.entidades.Visita;
import es.valtavia.epsa.centro_veterinario.formularios.MascotaConsultaForm;
import es.valtavia.epsa.centro_veterinario.formularios.MascotaForm;
import es.valtavia.epsa.centro_veterinario.formularios.PerfilForm;
import es.valtavia.epsa.centro_veterinario.formularios.VisitaConsultaForm;
import es.valtavia.epsa.centro_veterinario.formularios.VisitaForm;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VeterinarioApiTest {

    /**
     * The task queue config records the tasks the API enqueues, so a test can inspect them.
     */
    private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
            new LocalDatastoreServiceTestConfig(), new LocalMemcacheServiceTestConfig(),
            new LocalTaskQueueTestConfig());
    /**
     * ofy() calls made outside a request need an open session. It is opened after the helper is
     * set up and closed before the helper is torn down.
     */
    private Closeable sesion;

    private final VeterinarioApi api = new VeterinarioApi();
    /**
     * The third argument is the user id. Ana's "1" is also the Perfil id used to build keys under
     * her profile in unaClaveDesconocidaNoSeEncuentra.
     */
    private final User ana = new User("ana@example.com", "gmail.com", "1");
    private final User luis = new User("luis@example.com", "gmail.com", "2");

    @Before
    public void setUp() {
        helper.setUp();
        sesion = ObjectifyService.begin();
    }

    @After
    public void tearDown() {
        sesion.close();
        helper.tearDown();
    }

    /**
     * Fills only the first and third constructor arguments. Passing a null nombre is how
     * unaMascotaSinNombreNoSeCrea gets its exception.
     */
    private static MascotaForm mascota(String nombre) {
        return new MascotaForm(nombre, null, "Perro", null, null, null, null, null, null, null,
                null, null, null, null);
    }

    /**
     * Only the pet name, vet, next date and next hour vary. A null proxima means no next date is
     * given.
     */
    private static VisitaForm visita(String nombre_mascota, String veterinario, Date proxima,
                                     String hora_prox) {
        return new VisitaForm(new Date(), "10:00", nombre_mascota, veterinario, "Centro", 4.5,
                null, null, null, null, null, proxima, null, hora_prox);
    }

    @Test
    public void guardaYLeeElPerfil() throws Exception {
        api.guardarPerfil(ana, new PerfilForm("Ana", null, "Valencia", null, null, null, "600"));
        // This second save has a null name, yet the name read back is still "Ana", so a null form
        // field must not overwrite what the first save stored.
        api.guardarPerfil(ana, new PerfilForm(null, "Calle Mayor 1", null, null, null, null, null));
        Perfil perfil = api.getPerfil(ana);
        assertEquals("Ana", perfil.getNombre());
        assertEquals("Calle Mayor 1", perfil.getDireccion());
        // The email is not in the form; it comes from the User passed in.
        assertEquals("ana@example.com", perfil.getEmail());
    }

    @Test
    public void consultaUsuarioDevuelveElNombre() throws Exception {
        assertEquals(Arrays.asList("ana@example.com"), api.consultaUsuario(ana));
    }

    @Test
    public void creaLeeActualizaListaConsultaYEliminaUnaMascota() throws Exception {
        // The returned Mascota carries the websafe key that the later calls use to address it.
        Mascota toby = api.crearMascota(ana, mascota("Toby"));
        api.crearMascota(ana, mascota("Misi"));
        String clave = toby.getWebsafeMascotaKey();
        assertEquals("Toby", api.getMascota(ana, clave).getNombre());
        assertEquals("Beagle", api.updateMascota(ana, new MascotaForm("Toby", null, null, "Beagle",
                null, null, null, null, null, null, null, null, null, null), clave).getRaza());
        assertEquals("Beagle", api.getMascota(ana, clave).getRaza());
        assertEquals(2, api.getMascotasCreadas(ana).size());
        // The names come back in the order the pets were created.
        assertEquals(Arrays.asList("Toby", "Misi"), api.getNombreMascotasCreadas(ana));
        assertEquals(1, api.consultaMascotas(new MascotaConsultaForm("Misi"), ana).size());
        assertEquals(2, api.consultaMascotas(new MascotaConsultaForm(null), ana).size());
        // Luis has no pets, so the same unfiltered query returns nothing for him.
        assertEquals(0, api.consultaMascotas(new MascotaConsultaForm(null), luis).size());
        assertTrue(api.eliminarMascota(ana, clave).getResult());
        assertEquals(Arrays.asList("Misi"), api.getNombreMascotasCreadas(ana));
    }

    @Test
    public void creaLeeActualizaListaConsultaYEliminaUnaVisita() throws Exception {
        Visita visita = api.crearVisita(ana, visita("Toby", "Dra. Pérez", null, null));
        api.crearVisita(ana, visita("Toby", "Dr. Gil", null, null));
        String clave = visita.getWebsafeVisitaKey();
        assertEquals("Dra. Pérez", api.getVisita(ana, clave).getVeterinario());
        // After this update only the hour and the weight are checked.
        api.updateVisita(ana, new VisitaForm(new Date(), "11:00", "Toby", null, null, 5.0, null,
                null, null, null, null, null, null, null), clave);
        assertEquals("11:00", api.getVisita(ana, clave).getHora_visita());
        assertEquals(Double.valueOf(5.0), api.getVisita(ana, clave).getPeso());
        assertEquals(2, api.getVisitasCreadas(ana).size());
        // Both filters must match, so of the two Toby visits only the one with Dr. Gil is
        // returned.
        assertEquals(1, api.consultaVisitas(new VisitaConsultaForm("Toby", "Dr. Gil"), ana).size());
        assertEquals(2, api.consultaVisitas(new VisitaConsultaForm("Toby", null), ana).size());
        assertEquals(0, api.consultaVisitas(new VisitaConsultaForm("Misi", null), ana).size());
        assertTrue(api.eliminarVisita(ana, clave).getResult());
        assertEquals(1, api.getVisitasCreadas(ana).size());
    }

    @Test
    public void elPerfilGuardaYQuitaSusMascotas() throws Exception {
        String toby = api.crearMascota(ana, mascota("Toby")).getWebsafeMascotaKey();
        String misi = api.crearMascota(ana, mascota("Misi")).getWebsafeMascotaKey();
        assertEquals(2, api.getMascotasDelUsuario(ana).size());
        api.eliminarMascota(ana, toby);
        Collection<Mascota> mascotas = api.getMascotasDelUsuario(ana);
        assertEquals(1, mascotas.size());
        assertEquals("Misi", mascotas.iterator().next().getNombre());
        // The Perfil stores its pets as websafe key strings, and deleting Toby removes his key
        // from that list.
        assertEquals(Arrays.asList(misi), api.getPerfil(ana).getMascotasPropiasKeys());
    }

    @Test
    public void elPerfilGuardaYQuitaSusVisitas() throws Exception {
        String primera = api.crearVisita(ana, visita("Toby", null, null, null)).getWebsafeVisitaKey();
        String segunda = api.crearVisita(ana, visita("Misi", null, null, null)).getWebsafeVisitaKey();
        assertEquals(2, api.getVisitasDelUsuario(ana).size());
        api.eliminarVisita(ana, primera);
        Collection<Visita> visitas = api.getVisitasDelUsuario(ana);
        assertEquals(1, visitas.size());
        assertEquals("Misi", visitas.iterator().next().getNombre_mascota());
        assertEquals(Arrays.asList(segunda), api.getPerfil(ana).getVisitasPropiasKeys());
    }

    @Test
    public void laCitaDelCalendarioTerminaUnaHoraDespues() throws Exception {
        // A next date with hour "10:10" makes crearVisita queue exactly one email task, whose
        // calendar link spans one hour.
        api.crearVisita(ana, visita("Toby", null, new Date(), "10:10"));
        List<TaskStateInfo> tareas = LocalTaskQueueTestConfig.getLocalTaskQueue()
                .getQueueStateInfo().get("default").getTaskInfo();
        assertEquals(1, tareas.size());
        assertEquals("/tasks/send_visit_email", tareas.get(0).getUrl());
        // The task body is URL-encoded form data, so it is decoded before matching.
        String cuerpo = URLDecoder.decode(tareas.get(0).getBody(), "UTF-8");
        // The (?s) flag lets .* cross line breaks, and each \d{8} stands for eight date digits.
        // The start 101000 and end 111000 trace 10:10 plus one hour.
        assertTrue(cuerpo, cuerpo.matches("(?s).*&dates=\\d{8}T101000/\\d{8}T111000&.*"));
    }

    @Test(expected = UnauthorizedException.class)
    public void sinUsuarioNoSeAutoriza() throws Exception {
        // A null user is refused as unauthorized.
        api.crearMascota(null, mascota("Toby"));
    }

    @Test
    public void otroUsuarioNoPuedeVerModificarNiEliminar() throws Exception {
        // Luis first gets a profile of his own, so each refusal below concerns ana's entities.
        api.guardarPerfil(luis, new PerfilForm("Luis", null, null, null, null, null, null));
        String mascota = api.crearMascota(ana, mascota("Toby")).getWebsafeMascotaKey();
        String visita = api.crearVisita(ana, visita("Toby", null, null, null)).getWebsafeVisitaKey();
        try {
            api.updateMascota(luis, mascota("Rex"), mascota);
            fail();
        } catch (ForbiddenException e) { }
        try {
            api.eliminarMascota(luis, mascota);
            fail();
        } catch (ForbiddenException e) { }
        try {
            api.updateVisita(luis, visita("Rex", null, null, null), visita);
            fail();
        } catch (ForbiddenException e) { }
        try {
            api.eliminarVisita(luis, visita);
            fail();
        } catch (ForbiddenException e) { }
        try {
            api.getMascota(luis, mascota);
            fail();
        } catch (ForbiddenException e) { }
        try {
            api.getVisita(luis, visita);
            fail();
        } catch (ForbiddenException e) { }
        // With no user the call fails as unauthorized, not forbidden.
        try {
            api.getVisita(null, visita);
            fail();
        } catch (UnauthorizedException e) { }
        // None of the refused calls changed ana's pet or visit.
        assertEquals("Toby", api.getMascota(ana, mascota).getNombre());
        assertEquals("Toby", api.getVisita(ana, visita).getNombre_mascota());
    }

    @Test
    public void unaClaveDesconocidaNoSeEncuentra() throws Exception {
        // These keys sit under ana's Perfil id "1" but use id 99, which no test stores, so they
        // fail as not found rather than forbidden.
        String mascota = Key.create(Key.create(Perfil.class, "1"), Mascota.class, 99).getString();
        String visita = Key.create(Key.create(Perfil.class, "1"), Visita.class, 99).getString();
        try {
            api.getMascota(ana, mascota);
            fail();
        } catch (NotFoundException e) { }
        try {
            api.updateMascota(ana, mascota("Toby"), mascota);
            fail();
        } catch (NotFoundException e) { }
        try {
            api.eliminarVisita(ana, visita);
            fail();
        } catch (NotFoundException e) { }
    }

    @Test(expected = NullPointerException.class)
    public void unaMascotaSinNombreNoSeCrea() throws Exception {
        // A null pet name surfaces as a NullPointerException from the API.
        api.crearMascota(ana, mascota(null));
    }
}
