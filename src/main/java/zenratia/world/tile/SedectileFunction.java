/*
 * A Consumer of Sedectile that declares no methods of its own.
 */
package zenratia.world.tile;

import java.util.function.Consumer;

public interface SedectileFunction extends Consumer<Sedectile> {    
}
