package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  The client-side callbacks of the game session.  All are one-way so
 *  that the server never waits on a client.
 */
public interface GameSessionListener {

    /**
     *  Tells the client the entity of its avatar in the world.
     */
    @Asynchronous
    public void setAvatar( EntityId avatar );

    /**
     * Like every callback here, one-way: the server never waits for the client to handle it.
     */
    @Asynchronous
    public void newConsoleMessage( String message );

    @Asynchronous
    public void showPrompt( EntityId target, PromptType type, String prompt );

    @Asynchronous
    public void showOptions( EntityId subject, List<Option<EntityId>> options );
}
