/*
 * Runs each mail servlet's doPost against App Engine's local mail service and checks the single
 * message it sends. A proxy request serves parameters from a map, and each test adds its own
 * parameters to the email set in setUp. The helper is set up before every test and torn down after
 * it, so sent messages don't carry over from one test to the next.
 */
package es.valtavia.epsa.centro_veterinario.servlets;

import static org.junit.Assert.assertEquals;

import com.google.appengine.api.mail.MailServicePb.MailMessage;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EnviarEmailServletsTest {

    private final LocalServiceTestHelper helper =
            new LocalServiceTestHelper(new LocalMailServiceTestConfig());
    private final Map<String, String> parametros = new HashMap<String, String>();

    @Before
    public void setUp() {
        helper.setUp();
        parametros.put("email", "ana@example.com");
    }

    @After
    public void tearDown() {
        helper.tearDown();
    }

    /** Una petición de la cola de tareas con los parámetros dados. */
    private HttpServletRequest peticion() {
        // The proxy answers every call with the map value for its first argument, which covers
        // getParameter(name); the servlets under test call nothing else on the request.
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, metodo, args) -> parametros.get(args[0]));
    }

    /**
     * Fails unless exactly one message was sent and it went to the address put in setUp, then
     * returns that message for the test's own checks.
     */
    private static MailMessage unicoCorreoEnviado() {
        List<MailMessage> enviados =
                LocalMailServiceTestConfig.getLocalMailService().getSentMessages();
        assertEquals(1, enviados.size());
        assertEquals("ana@example.com", enviados.get(0).getTo(0));
        return enviados.get(0);
    }

    @Test
    public void enviaLaConfirmacionDeLaMascota() throws Exception {
        parametros.put("mascotaInfo", "Id: 1\nNombre: Toby\n");
        // The response is null because doPost never uses it.
        new EnviarEmailConfirmacionServlet().doPost(peticion(), null);
        assertEquals("Id: 1\nNombre: Toby\n", unicoCorreoEnviado().getTextBody());
    }

    @Test
    public void enviaElAvisoDeLaProximaVisita() throws Exception {
        parametros.put("mascota", "Toby");
        parametros.put("html_texto", "<h3>Próxima visita veterinaria</h3>");
        parametros.put("visitaInfo", "La próxima visita de Toby");
        parametros.put("centro", "Centro Sur");
        new EnviarEmailVisitaServlet().doPost(peticion(), null);
        MailMessage correo = unicoCorreoEnviado();
        assertEquals("<h3>Próxima visita veterinaria</h3>", correo.getHtmlBody());
        // The subject is the fixed text with the mascota parameter appended.
        assertEquals("Próxima visita veterinaria de Toby", correo.getSubject());
    }
}
