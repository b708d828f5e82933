package guestbook;

import com.google.appengine.api.users.User;
import com.google.appengine.api.users.UserService;
import com.google.appengine.api.users.UserServiceFactory;

import java.io.IOException;
import java.util.Date;

import javax.jdo.PersistenceManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet receives a message via an HTTP request and then stores that
 * message in the central data store. After storing the message it redirects
 * back to the main guest book page so the user can see their post and any other
 * posts.
 */
public class SignGuestbookServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    
    /**
     * Handles the HTTP POST request. Allows user to update the guestbook with
     * a message 
     * @param req the HTTP request object
     * @param resp the HTTP response object
     * @throws IOException
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {

        String content = getMessage(req);
        storeMessage(content);     

        // Redirecting after the POST means a reload of the guestbook page repeats a GET rather
        // than resubmitting the greeting.
        resp.sendRedirect(resp.encodeRedirectURL("/"));

    }

    /**
     * Get the message from the request. If there is no message set message to a
     * default message instead.
     * 
     * @param req
     *            the HTTP request object
     * @return the message
     */
    private String getMessage(HttpServletRequest req) {
        String content = req.getParameter("content");
        // Only a missing parameter gets the placeholder; an empty string is stored as it is.
        if (content == null) {
            content = "(No greeting)";
        }
        return content;
    }

    /**
     * Stores a greeting message for a user by creating a JDO Greeting entity,
     * and putting a new record into the central data store.
     * 
     * @param content
     *            the text message
     */
    private void storeMessage(String content) {
        // Null when nobody is logged in; that null is passed to the Greeting unchanged.
        User user = getUser();

        Date date = new Date();
        Greeting greeting = new Greeting(user, content, date);

        PersistenceManager pm = PersistenceManagerFactoryProvider.get().getPersistenceManager();
        // The finally block closes the PersistenceManager even when makePersistent throws.
        try {
            pm.makePersistent(greeting);
        } finally {
            pm.close();
        }
    }
    
    /**
     * Gets an instance of the currently logged in user
     * @return the current user, or null if nobody is logged in
     */
    private User getUser() {
        UserService userService = UserServiceFactory.getUserService();
        return userService.getCurrentUser();
    }
}
