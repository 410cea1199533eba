/*
 * Forwards account operations (knock, login, account and character creation, entering a world) to
 * the server's shared AccountSession over RMI. It also fans the server's AccountListener callbacks
 * out to locally registered listeners. onInitialize must run first because it finds the RMI
 * service and shares the callback object. The remote delegate is then fetched lazily on first use.
 * User and world entities are cached after their first remote fetch and cleared on each login.
 */
package zenratia.net.client;

import com.jme3.network.MessageConnection;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.DefaultAccountListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides the client-side handling of player account logins
 *  and access to the list of characters.
 */
public class AccountClientService extends AbstractClientService
                                  implements AccountSession   {
     
    static Logger log = LoggerFactory.getLogger(AccountClientService.class);

    private RmiClientService rmiService;    
    private int channel;
    private AccountSession delegate;
    private EntityId userEntity;
    private EntityId worldEntity;
    
    private AccountSessionCallback sessionCallback = new AccountSessionCallback();
    
    private List<AccountListener> listeners = new CopyOnWriteArrayList<AccountListener>();
     
    public AccountClientService() {
        this(MessageConnection.CHANNEL_DEFAULT_RELIABLE);
    }
    
    public AccountClientService( int channel ) {        
        this.channel = channel;
    }
    
    /**
     * Only logs an error with a stack trace when a blocking remote call happens on the render
     * thread; the call still goes ahead.
     */
    protected void threadCheck() {
        if( "jME3 Main".equals(Thread.currentThread().getName()) ) {
            log.error("long-style query, cache miss on render thread", new Throwable("stack-trace"));
        }
    }

    @Override
    public void knock() {    
        getDelegate().knock();
    }
    
    @Override
    public void login( String userId, Map<String,Object> parms ) {
        // The cached entities are cleared so the getters fetch fresh values for the account being
        // logged in.
        this.userEntity = null;
        this.worldEntity = null;        
        getDelegate().login(userId, parms);
    }

    @Override
    public void createAccount( String userId, Map<String,Object> parms ) {         
        getDelegate().createAccount(userId, parms);
    }
    
    /**
     *  Special case for the create-account callback.
     */
    public void createAccount( String userId, Map<String,Object> parms, BiConsumer<Boolean,String> callback ) {
        // The listener is registered before the request is sent, so a reply cannot arrive before
        // anyone is listening. It removes itself on the first accountStatus it receives, whichever
        // request that status answers.
        listeners.add( new DefaultAccountListener() {
            @Override
            public void accountStatus( boolean success, String message ) {
                callback.accept(success, message);
                
                // Kick off ourselves so we never get called again.
                listeners.remove(this);
            }         
        });
        createAccount(userId, parms);
    }    

    @Override    
    public EntityId getUserEntity() {
        // Only a cache miss blocks on the server; a null returned by the server is not cached, so
        // it is asked again next time.
        if( this.userEntity == null ) {
            threadCheck();
            this.userEntity = getDelegate().getUserEntity();
        }
        return userEntity;
    }

    @Override
    public void createCharacter( String characterId, EntityComponent... components ) {
        getDelegate().createCharacter(characterId, components);
    }

    @Override    
    public void enterWorld( EntityId id ) {
        // This is checked on every call because enterWorld has no cache.
        threadCheck();
        getDelegate().enterWorld(id);
    }
    
    @Override
    public EntityId getWorldEntity() {
        if( this.worldEntity == null ) {
            threadCheck();
            this.worldEntity = getDelegate().getWorldEntity();
        }
        return worldEntity;
    } 

    public void addAccountListener( AccountListener l ) {
        listeners.add(l);
    }
    
    public void removeAccountListener( AccountListener l ) {
        listeners.remove(l);
    }
 
    /**
     * Sharing the callback under AccountListener on the given channel lets the server invoke it;
     * the channel value is narrowed to a byte.
     */
    protected void onInitialize( ClientServiceManager s ) {
        log.debug( "onInitialize(" + s + ")" );
        this.rmiService = getService( RmiClientService.class );
        if( rmiService == null ) {
            throw new RuntimeException( "ChatClientService requires RMI service" );
        }                 
        log.debug("Sharing session callback.");
        rmiService.share( (byte)channel, sessionCallback, AccountListener.class );
    }

    @Override
    public void start() {
        log.debug("start()");
        super.start();
        // Knocking as soon as the service starts opens the account exchange with the server.
        getDelegate().knock();
    }

    /**
     * Requires onInitialize to have set rmiService. It throws if the server has not shared an
     * AccountSession yet, and it retries the lookup on the next call because null is not stored.
     */
    private AccountSession getDelegate() {
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject(AccountSession.class );
            log.debug( "delegate:" + delegate );
            if( delegate == null ) {
                throw new RuntimeException( "No chat session found" );
            }
        }
        return delegate;
    }

    /**
     *  Dispatches the callbacks to all other listeners.
     */
    private class AccountSessionCallback implements AccountListener {
    
        @Override
        public void challenge( String challenge, List<String> accounts ) {
            if( log.isTraceEnabled() ) {
                log.trace( "challenge(" + accounts + ")" );
            }
            // The listener list is copy-on-write, so a listener such as the one-shot
            // create-account listener can remove itself during this loop.
            for( AccountListener l : listeners ) {
                l.challenge(challenge, accounts);
            }
        }
        
        @Override
        public void loginStatus( boolean success, String message ) {
            if( log.isTraceEnabled() ) {
                log.trace( "loginStatus(" + success + ", " + message + ")" );
            }
            for( AccountListener l : listeners ) {
                l.loginStatus(success, message);
            }
        }
        
        @Override
        public void accountStatus( boolean success, String message ) {
            if( log.isTraceEnabled() ) {
                log.trace( "accountStatus(" + success + ", " + message + ")" );
            }
            for( AccountListener l : listeners ) {
                l.accountStatus(success, message);
            }
        }    
    }

}
