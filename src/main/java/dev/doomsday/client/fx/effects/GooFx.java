/*
 * Renders a client-side strike effect in phases timed from impact(). Before impact the seed falls
 * as a missile with a blinking glow. At impact, tick fires a hit frame and a spark burst. After
 * that a ground front grows outward and stops at radius. front(age) is the shared clock: tick
 * sprays sparks along it, render draws the ring, hex wall and pulsing floor inside it, and each
 * lesser spire grows once the front reaches it. Spire layout comes from seed hashes rather than
 * rnd, so it stays the same across frames.
 */
package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FxPacket;
import dev.doomsday.terra.Cataclysm;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Swarm-Goo. The seed slams in and bursts in a pale flash and a spray of
 * sparks. Then the goo spreads as a grey hex-panel front creeping outward,
 * leaving a pulsing floor of plates behind it, while a spire rises at the
 * centre and lesser spires sprout as the front passes them.
 */
public class GooFx extends StrikeFx {
   private static final int GREY = 0xC0C8D0;
   private static final int SPARK = 0xBFFFFF;

   /**
    * Final front distance; at 2.7 blocks per tick and scale 1 the front needs about 240 ticks to
    * get here.
    */
   private final float radius = 650f * scale;
   private final float spire = 150f * scale;
   /**
    * Six spire entries, fixed in the constructor and only read in render.
    */
   private final double[][] lesser = new double[6][]; // x, z, height

   public GooFx(FxPacket p) {
      super(p);
      for (int i = 0; i < 6; i++) {
         // Six spokes 60 degrees apart, each turned by a hashed offset times 0.5 radians.
         double a = i * Math.PI / 3 + Cataclysm.hash(seed, i, 0, 50) * 0.5;
         // Distance from the target is 110 plus a hashed share of 60, times scale.
         double d = (110 + Cataclysm.hash(seed, i, 1, 51) * 60) * scale;
         lesser[i] = new double[]{
               target.x + Math.cos(a) * d,
               target.z + Math.sin(a) * d,
               (50 + Cataclysm.hash(seed, i, 3, 53) * 40) * scale
         };
      }
   }

   @Override
   public int life() {
      // Lasts until the front stops, then 200 more ticks; at scale 1 that is impact plus 240 plus
      // 200.
      return impact() + (int) (radius / 2.7f) + 200;
   }

   private float front(float age) {
      // Zero before impact, then 2.7 blocks per tick, clamped at radius; 100 ticks after impact it
      // is 270.
      return Math.min(radius, Math.max(0f, age - impact()) * 2.7f);
   }

   private Incoming seed(float age) {
      return incoming(age, 40000, 0.20f, impact());
   }

   @Override
   public float[] tint(float age) {
      // Alpha fades in over the 20 ticks after impact and out over the last 120 ticks of life.
      float k = ramp(age, impact(), impact() + 20)
            * (1f - ramp(age, life() - 120, life()));
      return new float[]{0.62f, 0.66f, 0.7f, 0.5f * k};
   }

   @Override
   public void tick(int age) {
      int s = age - impact();
      // tick gets whole ticks, so this burst fires once.
      if (s == 0) {
         ImpactFrames.hit(target, 0.45f, GREY, radius);
         Glitter.burst(target.add(0, 1.5, 0), 160, 1.1f, 0.6f, 40, GREY, SPARK, 0xFFFFFF);
      }

      float f = front(age);
      // Edge sparks stop once the front is clamped at radius.
      if (s > 0 && f < radius) {
         for (int i = 0; i < 4; i++) {
            float a = rnd.nextFloat() * 6.2831855f;
            double x = target.x + Mth.cos(a) * f;
            double z = target.z + Mth.sin(a) * f;
            Glitter.burst(new Vec3(x, groundY(x, z, target.y) + 0.6, z),
                  8, 0.3f, 0.5f, 18, SPARK, GREY, 0xFFFFFF);
         }
      }
   }

   @Override
   public void render(Canvas c, float age, float partial) {
      float s = age - impact();
      // The apparition fades out between 200 and 400 ticks after impact.
      apparition(c, age, 1f, 1f - ramp(s, 200, 400));
      Vector3f g = rel(target);

      if (s < 0) {
         Incoming in = seed(age);
         Flight.missile(c, Flight.WORLD, "swarm_seed", in.at(), in.down(),
               in.size(34f * scale), age / 20f, 0.5f + 0.5f * in.air(), in.air() * 0.6f,
               SPARK, daylight(), 0xFFF4DC, 2.5f);
         c.sprite(Tex.GLOW, in.at(), in.glow(90f * scale, 0.7f), 0f,
               (((int) age / 3) % 2 == 0) ? 0xFF4040 : SPARK, 0.9f);
         WorldFx.bloom(1.4f + in.air());
         // Returning here keeps the ground layers from drawing before impact.
         return;
      }

      float f = front(age);
      // live runs from 1 down to 0 over the last 160 ticks of life, dimming every layer below.
      float live = 1f - ramp(s, life() - impact() - 160, life() - impact());

      // The advancing front
      front(c, f, SPARK, 0.85f * live, 4f);

      // The wall: grey ring and hex panels along the advancing front
      groundRing(c, target, Math.max(0f, f - 4f), 192, GREY, 0.5f * live, 8f, 0.5f, 0f, 0f);
      // A 14-block band of panels just behind the front.
      c.tiled(Tex.HEX, new Vector3f(g).add(0f, 0.8f, 0f), Math.max(0f, f - 14f), f,
            8f, 128, SPARK, 0.5f * live, true);

      // The pulsing floor behind the wall
      float pulse = 0.7f + 0.3f * Mth.sin(age * 0.2f);
      c.tiled(Tex.HEX, new Vector3f(g).add(0f, 0.5f, 0f), 0f, Math.max(0f, f - 14f),
            8f, 128, GREY, 0.16f * live * pulse, true);

      // Ripple rings spreading out inside the front
      for (int i = 0; i < 4; i++) {
         // Four rings a quarter-cycle apart, each looping about every 167 ticks. A ring is drawn
         // only inside the front, and it fades as it nears radius.
         float k = (s * 0.006f + i / 4f) % 1f;
         if (k * radius < f) {
            groundRing(c, target, k * radius, 160, SPARK, 0.35f * live * (1f - k), 3f, 0.8f, 0f, 0f);
         }
      }

      // The spire rises at the centre
      float rise = easeOut(ramp(s, 20, 220));
      if (rise > 0f) {
         Vector3f top = new Vector3f(g).add(0f, spire * rise, 0f);
         c.beam(g, top, 14f * scale, 0x8A9098, 0.5f * live);
         c.beam(g, top, 4f * scale, SPARK, 0.7f * live);
         c.sprite(Tex.GLOW, top, 60f * scale, 0f, SPARK, 0.8f * live);
         c.sprite(Tex.FLARE, top, 40f * scale, age * 0.02f, 0xFFFFFF, (0.6f + 0.4f * Mth.sin(age * 0.3f)) * live);
         // Lesser spires grow as the goo passes them
         for (double[] l : lesser) {
            double d = Math.sqrt((l[0] - target.x) * (l[0] - target.x) + (l[1] - target.z) * (l[1] - target.z));
            // Growth starts when the front passes the spire's distance d and finishes 60 blocks
            // later.
            float grow = easeOut(ramp(f - (float) d, 0f, 60f));
            if (grow <= 0f) continue;
            Vector3f b = rel(l[0], groundY(l[0], l[1], target.y), l[1]);
            Vector3f t = new Vector3f(b).add(0f, (float) l[2] * grow, 0f);
            c.beam(b, t, 2.5f * scale, SPARK, 0.6f * live);
            c.sprite(Tex.GLOW, t, 24f * scale, 0f, SPARK, 0.7f * live);
            // A pulsing line joins the central spire top to each grown lesser spire.
            c.line(top, t, SPARK, 0.25f * live * pulse, 1.4f);
         }
      }

      WorldFx.bloom(1.3f + 0.4f * live);
   }
}
