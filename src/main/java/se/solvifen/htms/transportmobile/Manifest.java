/*
 * Holds the package's custom permission name as a string constant.
 */
package se.solvifen.htms.transportmobile;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "se.solvifen.htms.transportmobile.permission.C2D_MESSAGE";
  }
}
