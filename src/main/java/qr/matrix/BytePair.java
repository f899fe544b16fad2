/*
 * Holds two byte arrays side by side, exposed both as public final fields and through getters.
 */
package qr.matrix;

/**
 * A pair of byte arrays.
 */
public final class BytePair {
  public final byte[] first;
  public final byte[] second;

  public BytePair(byte[] first, byte[] second) {
    this.first = first;
    this.second = second;
  }

  public byte[] getFirst() {
    return first;
  }

  public byte[] getSecond() {
    return second;
  }
}
