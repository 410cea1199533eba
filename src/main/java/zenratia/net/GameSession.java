package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.es.MovementInput;

/**
 *  Defines the interface for the primary game session object inside
 *  a connected world.
 */
public interface GameSession {

    /**
     *  Returns the character entity associated with the player
     *  account.
     */
    public EntityId getCharacter();
 
    /**
     *  Returns the avatar entity associated with the player
     *  account.
     */
    public EntityId getAvatar();
    
    /**
     * Movement input is sent unreliably, so a lost update is never resent and the next call
     * replaces it.
     */
    @Asynchronous(reliable=false)
    public void setMovementInput( MovementInput input );
    
    @Asynchronous(reliable=true)
    public void executeShell( String cmd );

    /**
     * The int form is one-way and reliable; the String form below has no annotation, so it is a
     * blocking call.
     */
    @Asynchronous(reliable=true)
    public void executeCommand( int commandId, EntityId subject, Object... parms );
    
    public void executeCommand( String command, EntityId subject, Object... parms );

    @Asynchronous(reliable=true)
    public void runAction( EntityId actor, int actionId, Object... parms );

    public void runAction( EntityId actor, String action, Object... parms );

    /**
     * This returns the raw encoded bytes, and getCellArray is the decoded form of the same data.
     */
    public byte[] getCellArrayBytes( long cellArrayId );
    
    public CellArray getCellArray( CellArrayId id );
    
    @Asynchronous(reliable=true)
    public void saveBlueprintData( BlueprintData bpData, byte[] bytes );
    
    public void saveBlueprintData( BlueprintData bpData );

}
