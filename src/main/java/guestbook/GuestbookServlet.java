package guestbook;

import com.google.appengine.api.users.User;
import com.google.appengine.api.users.UserService;
import com.google.appengine.api.users.UserServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet displays the main guest book UI. Any greetings previously posted
 * are shown and a form is displayed for the user to post another greeting. This
 * servlet forwards to the guestbook JSP.
 */
public class GuestbookServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Handles the HTTP GET request. Here we authenticate the user prior to
	 * displaying the guestbook.
	 * 
	 * @param req
	 *            The HTTP request object
	 * @param resp
	 *            The HTTP response object
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		// When this is null a login redirect has already been sent, so nothing more may be written
		// to the response.
		User user = authenticateUser(req, resp);
		if (user != null) {
			showGuestbook(req, resp, user);
		}
	}

	/**
	 * This method authenticates a user. It requires the user to login. It's at
	 * this point the application can check if the user is allowed in this
	 * service. Checks if the user is logged in. If the user is not
	 * logged in it will redirect the user to the login page. This displays the
	 * login screen and returns to the originating request URI.
	 * 
	 * @return the currently authenticated user, or null if a login redirect was sent
	 */
	private User authenticateUser(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		UserService userService = UserServiceFactory.getUserService();
		User user = userService.getCurrentUser();
		if (user == null) {
			// if not logged in, redirect to login and come back here
			resp.sendRedirect(userService.createLoginURL(req.getRequestURI()));
		}
		// Null exactly when a login redirect was sent; callers must stop handling the request in
		// that case.
		return user;
	}

	/**
	 * Puts data into request object and forwards to the guestbook JSP to
	 * render. The data is the current user, the list of Greetings posted to the
	 * guestbook application and a logout link.
	 * 
	 * @param req
	 *            the HTTP request
	 * @param resp
	 *            the HTTP response
	 * @param user
	 *            the user viewing this page
	 */
	private void showGuestbook(HttpServletRequest req,
			HttpServletResponse resp, User user) throws ServletException,
			IOException {
		// set some data into the request object to get rendered by the jsp
		req.setAttribute("user",user);
		req.setAttribute("greetings",getGreetings());
		req.setAttribute("logoutUrl", createLogoutUrl());

		RequestDispatcher rd = getServletContext().getRequestDispatcher(
				resp.encodeURL("/WEB-INF/JSP/guestbook.jsp"));
		// Forwarding keeps the request attributes set above, which is how the JSP reads user,
		// greetings and logoutUrl.
		rd.forward(req, resp); // call the guestbook JSP to display this page
	}

	/**
	 * Retrieve the last 5 greetings posted to the Guest book.
	 * 
	 * @return list of the last 5 greetings
	 */
	private List<Greeting> getGreetings() {

		// The factory is shared by all requests; each call obtains a new PersistenceManager from
		// it.
		PersistenceManager pm = PersistenceManagerFactoryProvider.get().getPersistenceManager();

		StringBuilder query = new StringBuilder("select from ");
		query.append(Greeting.class.getName());
		// Newest first; "range 0,5" keeps rows 0 through 4, so at most five greetings are
		// returned, and an empty list when none are stored.
		query.append(" order by date desc range 0,5");
		try {
			List<Greeting> greetings = (List<Greeting>) pm.newQuery(
					query.toString()).execute();
			return new ArrayList<Greeting>(greetings);
		} finally {
			pm.close();
		}
	}

	/**
	 * Create the user's logout link. After logging out the user is sent to
	 * the Google home page.
	 * 
	 * @return logout URL
	 */
	private String createLogoutUrl() {
		return UserServiceFactory.getUserService().createLogoutURL(
				"http://www.google.com");
	}
}
