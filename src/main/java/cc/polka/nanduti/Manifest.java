/*
 * Declares the package-scoped cloud messaging permission name as a constant.
 */
package cc.polka.nanduti;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="cc.polka.nanduti.permission.C2D_MESSAGE";
  }
}
