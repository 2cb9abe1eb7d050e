package es.valtavia.epsa.centro_veterinario.servlets;

import com.google.appengine.api.mail.MailService;
import com.google.appengine.api.mail.MailServiceFactory;
import com.google.appengine.api.utils.SystemProperty;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tarea que envía al dueño el correo de confirmación de una mascota nueva.
 * La encola VeterinarioApi.crearMascota con los parámetros email y mascotaInfo.
 */
public class EnviarEmailConfirmacionServlet extends HttpServlet {

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String remitente = "noreply@" + SystemProperty.applicationId.get() + ".appspotmail.com";
        MailService.Message mensaje = new MailService.Message(remitente,
                request.getParameter("email"), "Has registrado una nueva mascota",
                request.getParameter("mascotaInfo"));
        MailServiceFactory.getMailService().send(mensaje);
    }
}
