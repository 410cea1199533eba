// Stand-in for the maker's block physics: contacts and movement against the block world, written for this stand-in's own classes.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mphys.Collisions;
import com.simsilica.mphys.ContactListener;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.World;

import java.util.List;

/**
 *  The geometry of MBlockShapes in a block world.  A world cell whose block
 *  type (MaskUtils.getType() of the leaf cell) is not 0 is a solid unit
 *  cube.  For the world a body is its axis-aligned box (radius, half height,
 *  radius); between bodies it is an upright cylinder; a query shape is a
 *  sphere of its radius.  Bodies move one axis at a time (y, then x, then z)
 *  in pieces of less than half a cell, so each piece can only enter one new
 *  layer of cells, and stop flush with the first solid cell they would enter.
 */
public class MBlockCollisions<K, S extends MBlockShape> implements Collisions<K, S> {

    private static final double EPS = 1e-6;
    /**
     *  A face this close to a solid cell touches it.
     */
    private static final double TOUCH = 0.01;
    private static final double MAX_MOVE = 0.45;
    /**
     *  How many times a body stuck in solid cells is lifted onto them per move.
     */
    private static final int MAX_LIFT = 4;

    private final World world;

    public MBlockCollisions( World world ) {
        this.world = world;
    }

    /**
     *  The block type id of a world cell, 0 for empty.
     */
    protected int getType( int x, int y, int z ) {
        int raw = world.getLeaf(LeafId.fromWorld(x, y, z)).getCell(Math.floorMod(x, LeafId.SIZE),
                                                                   Math.floorMod(y, LeafId.SIZE),
                                                                   Math.floorMod(z, LeafId.SIZE));
        return MaskUtils.getType(raw);
    }

    /**
     *  The lowest cell index a box side starting at v covers.
     */
    private static int lo( double v ) {
        return (int)Math.floor(v + EPS);
    }

    /**
     *  The highest cell index a box side ending at v covers.
     */
    private static int hi( double v ) {
        return (int)Math.ceil(v - EPS) - 1;
    }

    private static double get( Vec3d v, int axis ) {
        return axis == 0 ? v.x : axis == 1 ? v.y : v.z;
    }

    private static void set( Vec3d v, int axis, double value ) {
        if( axis == 0 ) {
            v.x = value;
        } else if( axis == 1 ) {
            v.y = value;
        } else {
            v.z = value;
        }
    }

    private static double extent( MBlockShape shape, int axis ) {
        return axis == 1 ? shape.getHalfHeight() : shape.getRadius();
    }

    /**
     *  True if any cell in the inclusive index ranges is solid.
     */
    private boolean anySolid( int[] from, int[] to ) {
        for( int x = from[0]; x <= to[0]; x++ ) {
            for( int y = from[1]; y <= to[1]; y++ ) {
                for( int z = from[2]; z <= to[2]; z++ ) {
                    if( getType(x, y, z) != 0 ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     *  Fills from/to with the cell ranges the body's box covers.
     */
    private static void cellRange( RigidBody<?, ? extends MBlockShape> body, int[] from, int[] to ) {
        for( int a = 0; a < 3; a++ ) {
            double c = get(body.position, a);
            double e = extent(body.shape, a);
            from[a] = lo(c - e);
            to[a] = hi(c + e);
        }
    }

    @Override
    public void findContacts( RigidBody<K, S> body, List<RigidBody<K, S>> bodies, ContactListener<K, S> listener ) {
        int[] from = new int[3];
        int[] to = new int[3];

        // Each face of the box against the layer of cells just beyond it
        for( int axis = 0; axis < 3; axis++ ) {
            double c = get(body.position, axis);
            double e = extent(body.shape, axis);
            for( int sign = -1; sign <= 1; sign += 2 ) {
                double face = c + sign * e;
                int layer = (int)Math.floor(face + sign * TOUCH);
                if( sign < 0 ? layer >= lo(face) : layer <= hi(face) ) {
                    continue;
                }
                cellRange(body, from, to);
                from[axis] = layer;
                to[axis] = layer;
                for( int x = from[0]; x <= to[0]; x++ ) {
                    for( int y = from[1]; y <= to[1]; y++ ) {
                        for( int z = from[2]; z <= to[2]; z++ ) {
                            int type = getType(x, y, z);
                            if( type == 0 ) {
                                continue;
                            }
                            Vec3d normal = new Vec3d();
                            set(normal, axis, -sign);
                            // On the face, in the middle of the part of it the cell covers
                            Vec3d point = new Vec3d();
                            int[] cell = { x, y, z };
                            for( int a = 0; a < 3; a++ ) {
                                if( a == axis ) {
                                    set(point, a, face);
                                } else {
                                    double bc = get(body.position, a);
                                    double be = extent(body.shape, a);
                                    set(point, a, (Math.max(cell[a], bc - be) + Math.min(cell[a] + 1, bc + be)) * 0.5);
                                }
                            }
                            listener.newContact(new MBlockContact<>(body, body.shape.getPart(), 0,
                                                                    null, null, type, point, normal));
                        }
                    }
                }
            }
        }

        for( RigidBody<K, S> other : bodies ) {
            if( other == body ) {
                continue;
            }
            Touch t = touch(body, other);
            if( t != null ) {
                listener.newContact(new MBlockContact<>(body, body.shape.getPart(), 0,
                                                        other, other.shape.getPart(), 0, t.point, t.normal));
            }
        }
    }

    /**
     *  How body a touches body b, seen from a: the normal points into a.
     *  The smaller of the horizontal and vertical overlaps decides whether
     *  they touch side by side or one on top of the other.  Null when apart.
     */
    private Touch touch( RigidBody<K, S> a, RigidBody<K, S> b ) {
        double ra = a.shape.getRadius();
        double ha = a.shape.getHalfHeight();
        double rb = b.shape.getRadius();
        double hb = b.shape.getHalfHeight();
        double dx = a.position.x - b.position.x;
        double dz = a.position.z - b.position.z;
        double dxz = Math.sqrt(dx * dx + dz * dz);
        double bottom = Math.max(a.position.y - ha, b.position.y - hb);
        double top = Math.min(a.position.y + ha, b.position.y + hb);
        double horizontal = ra + rb - dxz;
        double vertical = top - bottom;
        if( horizontal <= -TOUCH || vertical <= -TOUCH ) {
            return null;
        }
        Touch t = new Touch();
        if( vertical < horizontal ) {
            double up = a.position.y >= b.position.y ? 1 : -1;
            t.normal = new Vec3d(0, up, 0);
            t.point = new Vec3d((a.position.x + b.position.x) * 0.5,
                                a.position.y - up * ha,
                                (a.position.z + b.position.z) * 0.5);
            t.depth = vertical;
        } else {
            t.normal = dxz > EPS ? new Vec3d(dx / dxz, 0, dz / dxz) : new Vec3d(1, 0, 0);
            t.point = new Vec3d(a.position.x - t.normal.x * ra, (bottom + top) * 0.5, a.position.z - t.normal.z * ra);
            t.depth = horizontal;
        }
        return t;
    }

    @Override
    public boolean separate( RigidBody<K, S> a, RigidBody<K, S> b ) {
        Touch t = touch(a, b);
        if( t == null || t.depth <= 0 ) {
            return false;
        }
        double ima = a.getInverseMass();
        double imb = b.getInverseMass();
        double total = ima + imb;
        move(a, t.normal.mult(t.depth * ima / total));
        move(b, t.normal.mult(-t.depth * imb / total));

        Vec3d va = a.getLinearVelocity();
        Vec3d vb = b.getLinearVelocity();
        double approach = va.subtract(vb).dot(t.normal);
        if( approach < 0 ) {
            double j = -approach / total;
            va.addLocal(t.normal.mult(j * ima));
            vb.subtractLocal(t.normal.mult(j * imb));
        }
        return true;
    }

    @Override
    public void move( RigidBody<K, S> body, Vec3d delta ) {
        unstick(body);
        double longest = Math.max(Math.abs(delta.x), Math.max(Math.abs(delta.y), Math.abs(delta.z)));
        int pieces = Math.max(1, (int)Math.ceil(longest / MAX_MOVE));
        for( int i = 0; i < pieces; i++ ) {
            moveAxis(body, 1, delta.y / pieces);
            moveAxis(body, 0, delta.x / pieces);
            moveAxis(body, 2, delta.z / pieces);
        }
    }

    /**
     *  Moves along one axis by d (less than a cell).  If the leading face
     *  enters a new layer of cells holding a solid one, the body stops flush
     *  with that layer and loses its velocity along the axis.
     */
    private void moveAxis( RigidBody<K, S> body, int axis, double d ) {
        if( d == 0 ) {
            return;
        }
        double c = get(body.position, axis);
        double e = extent(body.shape, axis);
        int[] from = new int[3];
        int[] to = new int[3];
        cellRange(body, from, to);

        double sign = Math.signum(d);
        double oldFace = c + sign * e;
        double newFace = oldFace + d;
        int layer = d < 0 ? lo(newFace) : hi(newFace);
        boolean entered = d < 0 ? layer < lo(oldFace) : layer > hi(oldFace);
        if( entered ) {
            from[axis] = layer;
            to[axis] = layer;
            if( anySolid(from, to) ) {
                set(body.position, axis, d < 0 ? layer + 1 + e : layer - e);
                Vec3d v = body.getLinearVelocity();
                if( get(v, axis) * sign > 0 ) {
                    set(v, axis, 0);
                }
                return;
            }
        }
        set(body.position, axis, c + d);
    }

    /**
     *  Lifts a body that overlaps solid cells (for example one spawned in
     *  the ground) onto the highest of them.
     */
    private void unstick( RigidBody<K, S> body ) {
        int[] from = new int[3];
        int[] to = new int[3];
        for( int i = 0; i < MAX_LIFT; i++ ) {
            cellRange(body, from, to);
            int top = Integer.MIN_VALUE;
            for( int x = from[0]; x <= to[0]; x++ ) {
                for( int y = from[1]; y <= to[1]; y++ ) {
                    for( int z = from[2]; z <= to[2]; z++ ) {
                        if( y > top && getType(x, y, z) != 0 ) {
                            top = y;
                        }
                    }
                }
            }
            if( top == Integer.MIN_VALUE ) {
                return;
            }
            body.position.y = top + 1 + body.shape.getHalfHeight();
            Vec3d v = body.getLinearVelocity();
            v.y = Math.max(0, v.y);
        }
    }

    @Override
    public void query( Vec3d pos, Quatd rot, S shape, List<RigidBody<K, S>> bodies, boolean world,
                       ContactListener<K, S> listener ) {
        MBlockShape.Part part = shape.getPart();
        Vec3d center = rot.mult(part.getLocalPosition()).addLocal(pos);
        double r = shape.getRadius();
        double rSq = r * r;

        for( RigidBody<K, S> body : bodies ) {
            // Closest point of the body's cylinder to the sphere's center
            double rb = body.shape.getRadius();
            double hb = body.shape.getHalfHeight();
            Vec3d p = body.position;
            double dx = center.x - p.x;
            double dz = center.z - p.z;
            double dxz = Math.sqrt(dx * dx + dz * dz);
            Vec3d closest = new Vec3d(center.x, Math.max(p.y - hb, Math.min(p.y + hb, center.y)), center.z);
            if( dxz > rb ) {
                closest.x = p.x + dx / dxz * rb;
                closest.z = p.z + dz / dxz * rb;
            }
            if( center.distanceSq(closest) >= rSq ) {
                continue;
            }
            listener.newContact(new MBlockContact<>(null, part, 0, body, body.shape.getPart(), 0,
                                                    closest, awayFrom(center, closest, p)));
        }

        if( !world ) {
            return;
        }
        int x0 = (int)Math.floor(center.x - r);
        int y0 = (int)Math.floor(center.y - r);
        int z0 = (int)Math.floor(center.z - r);
        int x1 = (int)Math.floor(center.x + r);
        int y1 = (int)Math.floor(center.y + r);
        int z1 = (int)Math.floor(center.z + r);
        for( int x = x0; x <= x1; x++ ) {
            for( int y = y0; y <= y1; y++ ) {
                for( int z = z0; z <= z1; z++ ) {
                    int type = getType(x, y, z);
                    if( type == 0 ) {
                        continue;
                    }
                    Vec3d closest = new Vec3d(Math.max(x, Math.min(x + 1, center.x)),
                                              Math.max(y, Math.min(y + 1, center.y)),
                                              Math.max(z, Math.min(z + 1, center.z)));
                    if( center.distanceSq(closest) >= rSq ) {
                        continue;
                    }
                    listener.newContact(new MBlockContact<>(null, part, 0, null, null, type,
                                                            closest, awayFrom(center, closest, new Vec3d(x + 0.5, y + 0.5, z + 0.5))));
                }
            }
        }
    }

    /**
     *  The unit normal from the touched point toward the sphere's center,
     *  or, when the center is on or in the thing, away from its middle
     *  (up if that is the center too).
     */
    private static Vec3d awayFrom( Vec3d center, Vec3d closest, Vec3d middle ) {
        Vec3d n = center.subtract(closest);
        if( n.lengthSq() < EPS * EPS ) {
            n = center.subtract(middle);
        }
        if( n.lengthSq() < EPS * EPS ) {
            return new Vec3d(0, 1, 0);
        }
        return n.normalizeLocal();
    }

    private static class Touch {
        Vec3d normal;
        Vec3d point;
        double depth;
    }
}
