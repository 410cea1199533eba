// Stand-in for the game's server side of the client services: the account sessions behind AccountClientService.
package zenratia.net.host;

import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.sim.GameSystemManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shares an AccountSession with each connection and keeps the accounts
 *  in memory: each has a user entity (with the account's Name) and the
 *  character entities created for it.  Needs RmiHostedService and
 *  GameSessionHostedService; entering the world is handed to the latter.
 */
public class AccountHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(AccountHostedService.class);

    private final GameSystemManager systems;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AccountHostedService( GameSystemManager systems ) {
        this.systems = systems;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
    }

    @Override
    public void connectionAdded( Server server, HostedConnection conn ) {
        getService(RmiHostedService.class).getRmiRegistry(conn).share(new AccountSessionImpl(conn), AccountSession.class);
    }

    private EntityData getEntityData() {
        return systems.get(EntityData.class, true);
    }

    private static class Account {
        private final String name;
        private final EntityId user;
        // Character entity to its character id
        private final Map<EntityId, String> characters = new ConcurrentHashMap<>();

        public Account( String name, EntityId user ) {
            this.name = name;
            this.user = user;
        }
    }

    private class AccountSessionImpl implements AccountSession {

        private final HostedConnection conn;
        private volatile Account account;

        public AccountSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        private AccountListener getListener() {
            return getService(RmiHostedService.class).getRmiRegistry(conn).getRemoteObject(AccountListener.class);
        }

        private Account getAccount() {
            if( account == null ) {
                throw new IllegalStateException("Not logged in, connection:" + conn.getId());
            }
            return account;
        }

        @Override
        public void knock() {
            List<String> names = new ArrayList<>(accounts.keySet());
            Collections.sort(names);
            getListener().challenge(Long.toHexString(random.nextLong()), names);
        }

        @Override
        public void login( String userId, Map<String,Object> parms ) {
            Account found = accounts.get(userId);
            if( found == null ) {
                log.info("Login refused for unknown account:" + userId + " connection:" + conn.getId());
                getListener().loginStatus(false, "No account named:" + userId);
                return;
            }
            this.account = found;
            log.info("Logged in:" + userId + " connection:" + conn.getId());
            getListener().loginStatus(true, "Logged in as:" + userId);
        }

        @Override
        public void createAccount( String userId, Map<String,Object> parms ) {
            boolean created = false;
            synchronized( accounts ) {
                if( !accounts.containsKey(userId) ) {
                    EntityId user = getEntityData().createEntity();
                    getEntityData().setComponent(user, new Name(userId));
                    accounts.put(userId, new Account(userId, user));
                    created = true;
                }
            }
            if( created ) {
                log.info("Created account:" + userId + " user:" + accounts.get(userId).user);
                getListener().accountStatus(true, "Created account:" + userId);
            } else {
                getListener().accountStatus(false, "Account already exists:" + userId);
            }
        }

        @Override
        public EntityId getUserEntity() {
            return account == null ? null : account.user;
        }

        @Override
        public void createCharacter( String characterId, EntityComponent... components ) {
            Account owner = getAccount();
            EntityData ed = getEntityData();
            EntityId character = ed.createEntity();
            ed.setComponents(character, components);
            owner.characters.put(character, characterId);
            getService(GameSessionHostedService.class).getSession(conn).setCharacter(character, characterId);
            log.info("Created character:" + characterId + " " + character + " for:" + owner.name);
        }

        @Override
        public void enterWorld( EntityId character ) {
            String characterId = getAccount().characters.get(character);
            if( characterId == null ) {
                throw new IllegalArgumentException("Not a character of account:" + account.name + " " + character);
            }
            getService(GameSessionHostedService.class).getSession(conn).enterWorld(character, characterId);
        }

        @Override
        public EntityId getWorldEntity() {
            return systems.get(WorldManager.class, true).getWorldEntity();
        }
    }
}
