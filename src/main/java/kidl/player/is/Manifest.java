/*
 * Holds a permission name as a plain static string constant.
 */
package kidl.player.is;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.jufkid.iskotr.permission.C2D_MESSAGE";
    }
}
