/*
 * Effect with its own native init; setPhoneMode writes parameter id 0.
 */
package com.torletro.audio;

public class PhoneEffect extends AudEffect {
  @Override
  public native long init();
  public boolean setPhoneMode(int mode) {
      return setParam(0, mode);
  }
}
