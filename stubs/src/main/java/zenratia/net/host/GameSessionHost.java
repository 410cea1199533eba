// Stand-in for the game's server side of the client services (AccountClientService, GameSessionClientService, EntityDataClientService).
package zenratia.net.host;

import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.ArraySerializer;
import com.jme3.network.serializing.serializers.EnumSerializer;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.sim.GameSystemManager;

import java.io.IOException;
import java.io.UncheckedIOException;

import zenratia.es.MovementInput;
import zenratia.net.BlueprintData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The game's network server: one RMI session per connection, offering
 *  the remote entity data, the account session and the game session.
 *
 *  Construct it once the game systems are registered (it registers the
 *  classes that travel, which must happen before any server starts), and
 *  call start() after the systems are started: it needs EntityData,
 *  WorldManager, World and MPhysSystem.  close() disconnects everyone.
 *
 *  A client must add AccountClientService only after the server's shares
 *  have reached it (see zenratia.net.client.ExampleClient): jME sends the
 *  per-connection shares after the connection reply that starts the
 *  client's services, and AccountClientService.start() knocks at once.
 */
public class GameSessionHost {

    static Logger log = LoggerFactory.getLogger(GameSessionHost.class);

    private final Server server;
    private final int port;

    public GameSessionHost( GameSystemManager systems, int port ) {
        this.port = port;
        try {
            this.server = Network.createServer(port);
        } catch( IOException e ) {
            throw new UncheckedIOException("Error creating server on port:" + port, e);
        }
        // After the server is made, which loads the Serializer: FieldSerializer's
        // static setup fails if it is loaded first.
        registerClasses();
        // Order matters: RMI needs RPC, and the session services share their
        // objects on the per-connection registries RMI makes before them.
        server.getServices().addServices(new RpcHostedService(),
                                         new RmiHostedService(),
                                         new EntityDataHostedService(systems),
                                         new AccountHostedService(systems),
                                         new GameSessionHostedService(systems));
    }

    /**
     *  Registers every class that travels in calls, answers and callbacks,
     *  including the component classes read through the remote entity data
     *  and the array types of varargs parameters.
     */
    protected void registerClasses() {
        Class<?>[] types = { Vec3d.class, Quatd.class, EntityId.class, MovementInput.class,
                             CellArrayId.class, BlueprintData.class, PromptType.class, Option.class,
                             Name.class, ShapeInfo.class, SpawnPosition.class, BodyPosition.class,
                             EntityComponent[].class, Object[].class, byte[].class };
        for( Class<?> type : types ) {
            Serializer serializer = type.isArray() ? new ArraySerializer()
                                  : type.isEnum() ? new EnumSerializer()
                                  : new FieldSerializer();
            Serializer.registerClass(type, serializer);
        }
    }

    public void start() {
        server.start();
        log.info("Game sessions hosted on port:" + port);
    }

    public void close() {
        server.close();
        // A started server locks the class registry; unlock it so that
        // another host can start later in this process.
        Serializer.setReadOnly(false);
        log.info("Closed game session host on port:" + port);
    }
}
