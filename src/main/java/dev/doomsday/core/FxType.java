package dev.doomsday.core;

public enum FxType {
   /**
    * byIndex maps ordinals, so reordering changes which type an index decodes to.
    */
   TARGET, STRIKE, CANCEL, GEAR,
   ;

   /** Looks up a type by ordinal, falling back to CANCEL when out of range. */
   public static FxType byIndex(final int index) {
      var all = values();
      return (index >= 0 && index < all.length) ? all[index] : CANCEL;
   }
}
