/*
 * Carries player or emulated-player input: a move vector, a facing rotation and a byte of flag
 * bits. The is methods each test a single bit against the constants. equals compares all three
 * fields, and changeFacing builds a new input that keeps the move and flags.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

/**
 *  A state object that communicates input from the
 *  player (or emulated player.)
 *
 */
public class MovementInput implements EntityComponent {

    public static final byte NONE = 0;
    /**
     * Each flag is a distinct bit (1, 2, 4), so flags combine with bitwise OR. For example, flags
     * 5 means jumping and DRAG2 but not DRAG1.
     */
    public static final byte JUMP = 1   ;
    public static final byte DRAG1 = 1<<1;
    public static final byte DRAG2 = 1<<2;
        
    private Vec3d move;
    private Quatd facing;
    private byte flags;
    
    private MovementInput() {
    }
    
    public MovementInput( Vec3d move, Quatd facing, byte flags ) {
        this.move = move;
        this.facing = facing;
        this.flags = flags;
    }
    
    public MovementInput changeFacing( Quatd facing ) {
        return new MovementInput(move, facing, flags);
    }
 
    public Vec3d getMove() {
        return move;
    }
    
    public Quatd getFacing() {
        return facing;
    }
    
    public byte getFlags() {
        return flags;
    }
    
    public boolean isJumping() {
        // A nonzero AND means the bit is set regardless of the other flags. With flags 3 this
        // returns true, and so does isDrag1.
        return (flags & JUMP) != 0;
    }
    
    public boolean isDrag1() {
        return (flags & DRAG1) != 0;
    }
    
    public boolean isDrag2() {
        return (flags & DRAG2) != 0;
    }
    
    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }        
        MovementInput other = (MovementInput)o;
        if( other.flags != flags ) {
            return false;
        }
        if( !Objects.equals(other.move, move) ) {
            return false;
        }
        if( !Objects.equals(other.facing, facing) ) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(move, facing, flags); 
    }

    @Override
    public String toString() {
        // Flags are shown in binary, so flags 5 prints as 101.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("move", move)
                .add("facing", facing)
                .add("flags", Integer.toBinaryString(flags))
                .toString();
    }
}
