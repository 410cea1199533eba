// Stand-in for the maker's integer vector class, written from this project's callers.
package com.simsilica.mathd;

import java.io.Serializable;

/**
 *  A mutable 3D vector of ints, used for block and cell locations.
 *  Methods named "...Local" change this vector and return it; the others
 *  return a new vector.
 */
public class Vec3i implements Cloneable, Serializable {

    static final long serialVersionUID = 1L;

    public int x;
    public int y;
    public int z;

    public Vec3i() {
    }

    public Vec3i( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3i( Vec3i v ) {
        this(v.x, v.y, v.z);
    }

    public Vec3i set( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3i set( Vec3i v ) {
        return set(v.x, v.y, v.z);
    }

    public Vec3i add( int x, int y, int z ) {
        return new Vec3i(this.x + x, this.y + y, this.z + z);
    }

    public Vec3i add( Vec3i v ) {
        return add(v.x, v.y, v.z);
    }

    public Vec3i addLocal( int x, int y, int z ) {
        return set(this.x + x, this.y + y, this.z + z);
    }

    public Vec3i addLocal( Vec3i v ) {
        return addLocal(v.x, v.y, v.z);
    }

    public Vec3i subtract( int x, int y, int z ) {
        return new Vec3i(this.x - x, this.y - y, this.z - z);
    }

    public Vec3i subtract( Vec3i v ) {
        return subtract(v.x, v.y, v.z);
    }

    public Vec3i subtractLocal( int x, int y, int z ) {
        return set(this.x - x, this.y - y, this.z - z);
    }

    public Vec3i subtractLocal( Vec3i v ) {
        return subtractLocal(v.x, v.y, v.z);
    }

    /**
     *  Sets each component to the smaller of this and v.
     */
    public Vec3i minLocal( Vec3i v ) {
        return set(Math.min(x, v.x), Math.min(y, v.y), Math.min(z, v.z));
    }

    /**
     *  Sets each component to the larger of this and v.
     */
    public Vec3i maxLocal( Vec3i v ) {
        return set(Math.max(x, v.x), Math.max(y, v.y), Math.max(z, v.z));
    }

    public Vec3d toVec3d() {
        return new Vec3d(x, y, z);
    }

    @Override
    public Vec3i clone() {
        return new Vec3i(x, y, z);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Vec3i) ) {
            return false;
        }
        Vec3i other = (Vec3i)o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        int h = x;
        h = h * 31 + y;
        h = h * 31 + z;
        return h;
    }

    @Override
    public String toString() {
        return "Vec3i[" + x + ", " + y + ", " + z + "]";
    }
}
