package app.core;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Bitflag container for tracking premium feature usage states.
 * 
 * <p>Uses integer bitwise operations to efficiently store and check
 * multiple boolean flags in a single value.</p>
 * 
 * <p><b>Example:</b></p>
 * <pre>{@code
 * PremiumFlags flags = PremiumFlags.getInstance();
 * flags.setFlags(true, 1 | 4); // Set flags 1 and 4
 * boolean hasBoth = flags.hasAllFlags(1 | 4); // Returns true
 * }</pre>
 * 
 * @see PremiumFeatures
 */
public final class PremiumFlags {
   public static final PremiumFlags.Companion companion = new PremiumFlags.Companion((DefaultConstructorMarker)null);
   public static final PremiumFlags instance;
   public int flags;

   public static final PremiumFlags getInstance() {
      return instance;
   }

   /**
    * True only when every bit in flag is set. With flags 5 (1|4), hasAllFlags(4) is true and
    * hasAllFlags(2) is false, since 5|2 is 7. A flag of 0 is always true.
    */
   public final boolean hasAllFlags(int flag) {
      return this.flags == (this.flags | flag);
   }

   public final boolean hasAnyFlags() {
      return this.flags != 0;
   }

   public final void clearFlags() {
      this.flags = 0;
   }

   /**
    * Sets or clears every bit in setFlag and leaves the others untouched. Flags 5 with
    * setFlags(false, 4) gives 1.
    */
   public final void setFlags(boolean isTrue, int setFlag) {
      this.flags = isTrue ? this.flags | setFlag : this.flags & ~setFlag;
   }

   static {
      instance = new PremiumFlags();
   }

   public static final class Companion {
      public Companion() {
      }

      public final PremiumFlags getInstance() {
         return PremiumFlags.getInstance();
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
