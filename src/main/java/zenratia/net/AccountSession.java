package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.Map;

/**
 *  Defines the interface of the account session that the server shares
 *  with each connection: knocking, logging in, creating accounts and
 *  characters, and entering the world.  The one-way calls answer through
 *  the client's AccountListener.
 */
public interface AccountSession {

    /**
     *  The port the server listens on when none is given.
     */
    public static final int DEFAULT_PORT = 4271;

    /**
     *  Asks for a challenge; answered by AccountListener.challenge().
     */
    @Asynchronous
    public void knock();

    /**
     *  Logs in to an existing account; answered by AccountListener.loginStatus().
     */
    @Asynchronous
    public void login( String userId, Map<String,Object> parms );

    /**
     *  Creates an account; answered by AccountListener.accountStatus().
     */
    @Asynchronous
    public void createAccount( String userId, Map<String,Object> parms );

    /**
     *  Returns the user entity of the logged-in account.
     */
    public EntityId getUserEntity();

    /**
     *  Creates a character entity with the given components for the
     *  logged-in account.
     */
    @Asynchronous
    public void createCharacter( String characterId, EntityComponent... components );

    /**
     *  Enters the world as the given character; returns once the avatar
     *  exists and GameSessionListener.setAvatar() has been sent.
     */
    public void enterWorld( EntityId character );

    /**
     *  Returns the entity of the world the server runs.
     */
    public EntityId getWorldEntity();
}
