package guestbook;

import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.users.User;

import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A greeting posted to the guest book: who wrote it, what it says and when,
 * stored as a JDO entity in the central data store.
 */
@PersistenceCapable
public class Greeting {

    /**
     * Left null by the constructor; the datastore assigns it with the IDENTITY strategy when the
     * greeting is first made persistent.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Key key;

    // Null for a greeting posted while nobody was logged in.
    @Persistent
    private User author;

    @Persistent
    private String content;

    // The guestbook page's query orders by this field's name.
    @Persistent
    private Date date;

    /**
     * Creates a greeting.
     * 
     * @param author the user who posted it, or null if nobody was logged in
     * @param content the text message
     * @param date when it was posted
     */
    public Greeting(User author, String content, Date date) {
        // No argument is checked, and the Date is kept by reference rather than copied.
        this.author = author;
        this.content = content;
        this.date = date;
    }

    /**
     * @return the user who posted the greeting, or null if nobody was logged in
     */
    public User getAuthor() {
        return author;
    }

    /**
     * @return the text message
     */
    public String getContent() {
        return content;
    }

    /**
     * @return when the greeting was posted
     */
    public Date getDate() {
        return date;
    }
}
