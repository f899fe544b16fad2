/*
 * Effect with its own native init; setRadioMode writes parameter id 0.
 */
package com.torletro.audio;

public class RadioEffect extends AudEffect {
  @Override
  public native long init();
  public boolean setRadioMode(int mode) {
      return setParam(0, mode);
  }
}
