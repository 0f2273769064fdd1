/*
 * Lists named celestial bodies; each has a string id, a color int and a distance label. title()
 * and kind() build translation keys from the id. The distance is plain text and is never
 * translated.
 */
package dev.doomsday.core;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum Celestial {
   /**
    * Ids do not always follow the constant names; KILONOVA uses "gw170817" and WR_104 uses
    * "wr104". Its translation keys use the id, for example celestial.doomsday.gw170817.
    */
   SUN("sun", 16765562, "1 AU"), BETELGEUSE("betelgeuse", 16738874, "548 ly"), SAGITTARIUS_A("sagittarius_a", 11898111, "26,670 ly"), MAGNETAR("magnetar", 9099519, "50,000 ly"), MOON("moon", 14213360, "384,400 km"), PLUTO("pluto", 12576511, "39 AU"), TABBYS_STAR("tabbys_star", 11061456, "1,470 ly"), APOPHIS("apophis", 16747069, "0.002 AU"), IO("io", 16761418, "5.2 AU"), SIRIUS("sirius", 12113151, "8.6 ly"), PLEIADES("pleiades", 8368895, "444 ly"), JUPITER("jupiter", 15246458, "5.2 AU"), SATURN("saturn", 15259304, "9.5 AU"), HALLEY("halley", 11069695, "35 AU"), WR_104("wr104", 15789311, "8,000 ly"), KILONOVA("gw170817", 16756832, "130 million ly"), ANDROMEDA("andromeda", 14208255, "2.5 million ly"), MILKOMEDA("milkomeda", 16770764, "2.5 million ly"),
   ;
   public final String id;
   public final int color;
   public final String distance;

   private Celestial(final String id, final int color, final String distance) {
      this.id = id;
      this.color = color;
      this.distance = distance;
   }

   public MutableComponent title() {
      return Component.translatable("celestial.doomsday." + this.id);
   }

   /**
    * The key is the title key with ".kind" appended, for example celestial.doomsday.sun.kind.
    */
   public MutableComponent kind() {
      return Component.translatable("celestial.doomsday." + this.id + ".kind");
   }
}
