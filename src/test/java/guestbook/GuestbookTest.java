package guestbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.users.User;
import com.google.appengine.api.users.UserServiceFactory;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalUserServiceTestConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * Tests viewing and signing the guest book through its two servlets, on App Engine's local
 * datastore and user service, with mocked requests and responses.
 */
public class GuestbookTest {

    private static final String JSP = "/WEB-INF/JSP/guestbook.jsp";

    /**
     * The high-replication policy makes each write visible to the next query at once, so queries
     * right after a put see it.
     */
    private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
            new LocalDatastoreServiceTestConfig().setApplyAllHighRepJobPolicy(),
            new LocalUserServiceTestConfig()).setEnvEmail("a@example.com").setEnvAuthDomain("example.com");
    /**
     * Must match the helper's env email and auth domain, or the equality checks on the author
     * fail.
     */
    private final User user = new User("a@example.com", "example.com");
    private final HttpServletRequest req = mock(HttpServletRequest.class);
    private final HttpServletResponse resp = mock(HttpServletResponse.class);
    private final ServletContext context = mock(ServletContext.class);
    private final RequestDispatcher dispatcher = mock(RequestDispatcher.class);

    /**
     * Starts the local services and lets the mocked context dispatch to the JSP.
     */
    @Before
    public void setUp() {
        helper.setUp();
        when(req.getRequestURI()).thenReturn("/");
        // Unstubbed mocks return null, so these make URL encoding hand back its input.
        when(resp.encodeURL(JSP)).thenReturn(JSP);
        when(resp.encodeRedirectURL("/")).thenReturn("/");
        when(context.getRequestDispatcher(JSP)).thenReturn(dispatcher);
    }

    /**
     * Stops the local services.
     */
    @After
    public void tearDown() {
        helper.tearDown();
    }

    /**
     * Runs a GET through GuestbookServlet, initialised as the container does.
     */
    private void view() throws Exception {
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(context);
        GuestbookServlet servlet = new GuestbookServlet();
        // Without init the servlet has no config, so getServletContext cannot reach the mocked
        // context.
        servlet.init(config);
        servlet.doGet(req, resp);
    }

    /**
     * Runs a POST through SignGuestbookServlet and returns the one greeting it stored.
     */
    private Entity sign() throws Exception {
        // Taken before the post, so the stored date must not be earlier than this.
        long before = System.currentTimeMillis();
        new SignGuestbookServlet().doPost(req, resp);
        verify(resp).sendRedirect("/");
        Entity greeting = DatastoreServiceFactory.getDatastoreService()
                .prepare(new Query("Greeting")).asSingleEntity();
        assertTrue(((Date) greeting.getProperty("date")).getTime() >= before);
        return greeting;
    }

    /**
     * A signed-in user gets the page with the user, a logout link and the last five greetings,
     * newest first.
     */
    @Test
    public void viewShowsLastFiveGreetingsNewestFirst() throws Exception {
        helper.setEnvIsLoggedIn(true);
        PersistenceManager pm = PersistenceManagerFactoryProvider.get().getPersistenceManager();
        for (int i = 1; i <= 6; i++) {
            // Dates are 1000 to 6000 ms, so greeting 6 is newest and greeting 1 falls outside the
            // five shown.
            pm.makePersistent(new Greeting(user, "greeting " + i, new Date(i * 1000L)));
        }
        // Closed so the servlet reads through its own manager.
        pm.close();

        view();

        verify(req).setAttribute("user", user);
        verify(req).setAttribute("logoutUrl",
                UserServiceFactory.getUserService().createLogoutURL("http://www.google.com"));
        ArgumentCaptor<Object> greetings = ArgumentCaptor.forClass(Object.class);
        verify(req).setAttribute(eq("greetings"), greetings.capture());
        List<String> contents = new ArrayList<>();
        for (Greeting greeting : (List<Greeting>) greetings.getValue()) {
            contents.add(greeting.getContent());
            // Null means the greeting is no longer tied to an open manager when the page renders
            // it.
            assertNull(JDOHelper.getPersistenceManager(greeting));
        }
        assertEquals(Arrays.asList("greeting 6", "greeting 5", "greeting 4", "greeting 3", "greeting 2"),
                contents);
        verify(dispatcher).forward(req, resp);
    }

    /**
     * A signed-out visitor is sent to the login page, which comes back to the page, and sees no page.
     */
    @Test
    public void viewSignedOutRedirectsToLogin() throws Exception {
        helper.setEnvIsLoggedIn(false);

        view();

        verify(resp).sendRedirect(UserServiceFactory.getUserService().createLoginURL("/"));
        // No dispatcher lookup means no page was rendered.
        verify(context, never()).getRequestDispatcher(anyString());
    }

    /**
     * A signed-in user's post stores the text with the user and the time, then redirects to the page.
     */
    @Test
    public void signStoresGreetingWithUserAndRedirects() throws Exception {
        helper.setEnvIsLoggedIn(true);
        when(req.getParameter("content")).thenReturn("Hello");

        Entity greeting = sign();

        assertEquals("Hello", greeting.getProperty("content"));
        assertEquals(user, greeting.getProperty("author"));
    }

    /**
     * A post with no content parameter stores the placeholder; one made signed out has no author.
     */
    @Test
    public void signSignedOutWithoutContentStoresPlaceholderWithNoAuthor() throws Exception {
        // The content parameter is not stubbed, so the mocked request returns null for it.
        helper.setEnvIsLoggedIn(false);

        Entity greeting = sign();

        assertEquals("(No greeting)", greeting.getProperty("content"));
        assertNull(greeting.getProperty("author"));
    }
}
