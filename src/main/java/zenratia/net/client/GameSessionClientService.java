/*
 * Forwards game session calls to the server's GameSession over RMI. It also relays the server's
 * GameSessionListener callbacks to local listeners. Command and action names are turned into
 * integer IDs through the entity data's string index before they are sent. Cell arrays are fetched
 * as bytes, decoded, and held in a cache. The avatar is cached both when it is first fetched and
 * when the server pushes it. onInitialize must run before any call that needs the RMI service or
 * the string index.
 */
package zenratia.net.client;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.es.StringIndex;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.io.CellArrayProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.es.MovementInput;
import zenratia.net.BlueprintData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides the client-side handling of game session related 
 *  remote method calls.
 */
public class GameSessionClientService extends AbstractClientService
                                      implements GameSession   {
     
    static Logger log = LoggerFactory.getLogger(GameSessionClientService.class);

    private RmiClientService rmiService;    
    private GameSession delegate;
    
    private GameSessionCallback sessionCallback = new GameSessionCallback();
    
    private List<GameSessionListener> listeners = new CopyOnWriteArrayList<GameSessionListener>();
    
    private StringIndex strings;
    
    /**
     * Values are held weakly, so an entry is kept only while some other code still holds that
     * CellArray. After that it may be reloaded through a blocking remote fetch.
     */
    private LoadingCache<CellArrayId, CellArray> cellArrayCache 
            = CacheBuilder.newBuilder()
                .weakValues()
                .build( new CacheLoader<CellArrayId, CellArray>() {
                            public CellArray load( CellArrayId key ) {
                                // For now, just blocking and letting it spool
                                threadCheck();
                                byte[] bytes = getCellArrayBytes(key.getId());
                                return CellArrayProtocol.fromBytes(bytes);
                            }
                        });
    
    /**
     * Volatile because the server's setAvatar callback writes it on a network thread while other
     * threads read it.
     */
    private volatile EntityId avatar;    
     
    public GameSessionClientService() {
    }
    
    protected void threadCheck() {
        if( "jME3 Main".equals(Thread.currentThread().getName()) ) {
            log.error("long-style query, cache miss on render thread", new Throwable("stack-trace"));
        }
    }
      
    @Override    
    public EntityId getCharacter() {
        // For now, we'll block and just try to move to a better
        // system of pre-fetches/subscriptions later
        threadCheck();
        // Not cached, so every call makes a blocking round trip to the server.
        return getDelegate().getCharacter();
    }

    @Override
    public EntityId getAvatar() {
        // For now, we'll block and just try to move to a better
        // system of pre-fetches/subscriptions later
        if( this.avatar == null ) {
            threadCheck();
            this.avatar = getDelegate().getAvatar();
        }
        return avatar;
    }
    
    @Override
    public void setMovementInput( MovementInput input ) {
        getDelegate().setMovementInput(input);
    }

    /**
     *  Execute an untyped shell command with the assumption that the
     *  server-side can decide whether it should be routed to
     *  command or action dispatch.
     */
    @Override    
    public void executeShell( String cmd ) {
        getDelegate().executeShell(cmd);
    }
        
    @Override
    public void executeCommand( int cmdId, EntityId subject, Object... parms ) {
        getDelegate().executeCommand(cmdId, subject, parms);
    }
        
    @Override
    public void executeCommand( String cmd, EntityId subject, Object... parms ) {
        // Passing false only looks the string up without adding it. A negative result means the
        // name has no ID on this client, so the command is rejected before anything is sent.
        int id = strings.getStringId(cmd, false);
        if( id < 0 ) {
            throw new IllegalArgumentException( "No command defined:" + cmd );    
        }
        executeCommand(id, subject, parms);
    }

    @Override
    public void runAction( EntityId actor, int actionId, Object... parms ) {
        getDelegate().runAction(actor, actionId, parms);
    }

    @Override
    public void runAction( EntityId actor, String action, Object... parms ) {
        // The action name is resolved to its string ID on the client side.
        int id = strings.getStringId(action, false);
        if( id < 0 ) {
            throw new IllegalArgumentException( "No action ID defined for:" + action );    
        }
        runAction(actor, id, parms);
    }
    
    /**
     * Blocks until the server replies; the cell array cache loader calls this on a cache miss.
     */
    @Override
    public byte[] getCellArrayBytes( long id ) {
        threadCheck();     
        return getDelegate().getCellArrayBytes( id );
    }

    @Override
    public CellArray getCellArray( CellArrayId id ) {
        // A failure inside the loader comes back from getUnchecked as an unchecked exception
        // instead of a checked one.
        return cellArrayCache.getUnchecked(id);
    }
    
    @Override
    public void saveBlueprintData( BlueprintData bpData, byte[] cellArray ) {
        getDelegate().saveBlueprintData( bpData, cellArray );    
    }
    
    public void saveBlueprintData( BlueprintData bpData ) {
        // Serializes the blueprint's cell array here and then sends both, so the server receives
        // the bytes alongside the data.
        byte[] bytes = CellArrayProtocol.toBytes(bpData.array);
        saveBlueprintData(bpData, bytes);
    }

    /**
     * Requires onInitialize to have set rmiService. It throws if no GameSession has been shared,
     * and because null is not stored the lookup is tried again on the next call.
     */
    private GameSession getDelegate() {
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject(GameSession.class);
            log.debug( "delegate:" + delegate );
            if( delegate == null ) {
                throw new RuntimeException( "No game session found" );
            }
        }
        return delegate;
    }

    public void addGameSessionListener( GameSessionListener l ) {
        listeners.add(l);
    }
    
    public void removeGameSessionListener( GameSessionListener l ) {
        listeners.remove(l);
    }
 
    protected void onInitialize( ClientServiceManager s ) {
        log.info( "onInitialize(" + s + ")" );
        this.rmiService = getService( RmiClientService.class );
        if( rmiService == null ) {
            throw new RuntimeException( "GameSessionClientService requires RMI service" );
        }                 
        log.info("Sharing session callback.");
        // Unlike the account service, this callback is shared without a channel argument.
        rmiService.share( sessionCallback, GameSessionListener.class );
        // The string index must be set here, because the name-based executeCommand and runAction
        // need it.
        this.strings = getService( EntityDataClientService.class ).getEntityData().getStrings();
    }

    @Override
    public void start() {
        log.debug("start()");
        super.start();
    }

    /**
     *  Dispatches the callbacks to all other listeners.
     */
    private class GameSessionCallback implements GameSessionListener {
    
        @Override
        public void setAvatar( EntityId avatar ) {
            log.info( "setAvatar(" + avatar + ")" );
            // The cached avatar is updated before listeners are notified, so a listener that calls
            // getAvatar sees the new value without a remote call.
            GameSessionClientService.this.avatar = avatar;
            for( GameSessionListener l : listeners ) {
                l.setAvatar(avatar);
            }
        }
    
        @Override
        public void newConsoleMessage( String message ) {
            for( GameSessionListener l : listeners ) {
                l.newConsoleMessage(message);
            }
        }

        @Override
        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            for( GameSessionListener l : listeners ) {
                l.showPrompt(target, type, prompt);
            }
        }
          
        /**
         * As with the other callbacks, the copy-on-write list lets listeners add or remove
         * themselves while this loop runs.
         */
        public final void showOptions( EntityId subject, List<Option<EntityId>> options ) {
            for( GameSessionListener l : listeners ) {
                l.showOptions(subject, options);
            }
        }
    }

}
