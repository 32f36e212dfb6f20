package parcel;

import android.os.Parcel;

/**
 * An exception that adds information about a Parcel to the general message
 *
 */
public final class ParcelException extends RuntimeException {
  /**
   * Constructs a new <code>ParcelException</code> with an explicit message.
   */
  public ParcelException(String message, Parcel p) {
    // describe() runs before the superclass constructor, so p must be non-null or construction
    // throws NullPointerException.
    super(describe(message, p));
  }

  /**
   * Appends the read position and total size, e.g. "Bad tag" becomes "Bad tag Parcel: pos=12
   * size=40".
   */
  private static String describe(String message, Parcel p) {
    int cur = p.dataPosition();
    int size = p.dataSize();
    return message + " Parcel: pos=" + cur + " size=" + size;
  }

  /**
   * Constructs a new <code>ParcelException</code> with an explicit message.
   */
  public ParcelException(String message) {
    super(message);
  }

  /**
   * Constructs a new <code>ParcelException</code> with a wrapped <i>throwable</i>.
   */
  public ParcelException(Throwable throwable) {
    super(throwable);
  }
}
