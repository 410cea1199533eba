/*
 * A step that runs on each workspace built for an incomplete sedectile.
 */
package zenratia.world.tile;

import java.util.function.Consumer;

public interface WorkspaceFunction extends Consumer<Workspace> {

}
