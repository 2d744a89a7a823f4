/*
 * Exposes the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package gov.pp.fio;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="gov.pp.fio.permission.C2D_MESSAGE";
  }
}
