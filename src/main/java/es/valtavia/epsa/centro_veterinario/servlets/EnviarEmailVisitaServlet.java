package es.valtavia.epsa.centro_veterinario.servlets;

import com.google.appengine.api.mail.MailService;
import com.google.appengine.api.mail.MailServiceFactory;
import com.google.appengine.api.utils.SystemProperty;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tarea que envía al dueño el aviso de la próxima visita de su mascota, en HTML.
 * La encolan VeterinarioApi.crearVisita y updateVisita con los parámetros email, mascota y
 * html_texto.
 */
public class EnviarEmailVisitaServlet extends HttpServlet {

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String remitente = "noreply@" + SystemProperty.applicationId.get() + ".appspotmail.com";
        MailService.Message mensaje = new MailService.Message();
        mensaje.setSender(remitente);
        mensaje.setTo(request.getParameter("email"));
        mensaje.setSubject("Próxima visita veterinaria de " + request.getParameter("mascota"));
        mensaje.setHtmlBody(request.getParameter("html_texto"));
        MailServiceFactory.getMailService().send(mensaje);
    }
}
