package guestbook;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

/**
 * Provides access to the PersistenceManagerFactory instance
 */
public final class PersistenceManagerFactoryProvider { // can't be instantiated
	
    // config via JDO means rather than JNDI.
    private static final PersistenceManagerFactory pmfInstance =
        JDOHelper.getPersistenceManagerFactory("transactions-optional");
    
    /**
     * Private constructor keeps every caller on the one factory created when this class loads.
     */
    private PersistenceManagerFactoryProvider() {}

    /**
     * Gets an instance of PersistenceManagerFactory
     * 
     * @return the shared PersistenceManagerFactory
     */
    public static PersistenceManagerFactory get() {
        return pmfInstance;
    }
	
}
