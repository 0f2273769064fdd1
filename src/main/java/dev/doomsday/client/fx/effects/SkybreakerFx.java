package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.IslandMesh;
import dev.doomsday.client.render.Polyhedra;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FxPacket;
import dev.doomsday.terra.Materials;
import dev.doomsday.terra.shape.LunarTide;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The sky-island strike. At impact the terrain inside the island's outline
 * is baked into a mesh, cut out of the client world and lifted into the
 * sky, followed by an expanding ripple.
 */
public class SkybreakerFx extends StrikeFx {

  private static final int BLUE = 0x8fd8ff;
  private static final int PALE = 0xdff6ff;

  private final LunarTide island;
  /** Whether the lifted blocks are also removed from the client world. */
  private final boolean terrain;
  private final Clouds clouds = new Clouds();

  @Nullable private CompletableFuture<IslandMesh.Baked> baking;
  @Nullable private IslandMesh mesh;
  private boolean disposed;
  private int bottom;
  /** Surface columns sampled during the bake, checked by {@link #arrived()}. */
  private int[][] samples = new int[0][];

  /**
   * The bake's sampled columns, carried as the shell's payload.
   *
   * @param base  lowest shell block per column, MAX_VALUE where the island
   *              does not lift this column
   * @param top   surface block per column
   * @param list  lifted columns
   * @param lowest the slab's underside
   * @param samples a handful of the island's own surface columns
   */
  private record Columns(int cx, int cz, int r, int n,
                         int[] base, int[] top, int[] list,
                         int lowest, int[][] samples) {
    /**
     * k = i * n + j. For example, with r = 2 and n = 5, k = 7 gives i = 1 and j = 2, so x = cx - 1
     * and z = cz.
     */
    int x(int k) { return cx - r + k / n; }
    int z(int k) { return cz - r + k % n; }
  }

  public SkybreakerFx(FxPacket p) {
    super(p);
    this.island = new LunarTide(target.x, target.y, target.z, seed, scale, 0L);
    // The third id, when present, says whether terrain is cut; absent means it is.
    this.terrain = p.ids().length < 3 || p.ids()[2] != 0;
    // This stays at the target height until the bake reports the slab's underside.
    this.bottom = (int) target.y;
  }

  @Override protected float blastFront(float s) {
    // -1 means there is no blast front until the lift ends.
    return s >= 140.0F ? ripple(s) : -1f;
  }

  /**
   * The effect lasts 140 ticks of lift plus 160 ticks of ripple and fade after impact.
   */
  @Override public int life() { return impact() + 140 + 160; }

  private float rise(float age) {
    // t goes from 0 to 1 over the 140 ticks after impact and stays at 1 after that.
    float t = Mth.clamp((age - impact()) / 140.0F, 0f, 1f);
    // Smootherstep easing.
    return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
  }

  private float ripple(float s) {
    // The ripple starts 18 * scale beyond the island edge at s = 140 and grows 6 blocks per tick.
    // For example, radius 40, scale 1 and s = 150 give 118.
    return (float) (island.radius + 18.0F * scale + (s - 140.0F) * 6.0F);
  }

  @Override public float[] tint(float age) {
    float k = ramp(age, impact(), impact() + 20)
            * (1f - ramp(age, impact() + 140, life()));
    return new float[] {0.62F, 0.74F, 0.95F, 0.5F * k};
  }

  @Override public void tick(int age) {
    int s = age - impact();
    if (s == 0) {
      startBake();
      ImpactFrames.hit(target, 0.7F, BLUE, island.swell);
      Glitter.ring(target.add(0, 1, 0), (float) island.radius, 240, 0.6F, 0.9F, 60, BLUE, PALE);
    }
    // The bake is polled every tick and picked up on the first tick it is done.
    if (baking != null && baking.isDone()) {
      take();
    }
    // Sparks and rumble while the slab climbs.
    if (s > 0 && s < 140 && s % 2 == 0) {
      double lift = island.lift * rise(age);
      Glitter.rise(new Vec3(target.x, bottom + lift - 2, target.z),
              (float) island.radius * 0.9F, 14, 0.7F, 50, BLUE, PALE);
      Shake.rumble(0.03F);
    }
    if (s == 140) {
      ImpactFrames.hit(new Vec3(target.x, bottom + island.lift, target.z), 0.82F, PALE, island.swell);
      Glitter.burst(new Vec3(target.x, bottom + island.lift, target.z), 240, 1.8F, 1.0F, 60,
              BLUE, PALE, 0xffffff);
    }
    float rip = ripple(s);
    if (s > 140 && rip < island.swell && s % 2 == 0) {
      Glitter.ring(target.add(0, 1, 0), rip, 50, 0.3F, 1.1F, 30, BLUE, PALE);
      Shake.rumble(0.02F);
    }
    // Drop the mesh once the lifted terrain shows up in the world, or after
    // a timeout; without terrain cutting, shortly after the lift ends.
    if (mesh != null && s >= 138 && s % 2 == 0) {
      // With terrain cut, the mesh stays until the blocks are seen (or s passes 240) so the slab
      // never vanishes. Without cutting, the mesh stays only until s passes 170.
      if (terrain ? arrived() || s > 240 : s > 170) {
        mesh.close();
        mesh = null;
      }
    }
  }

  private void startBake() {
    ClientLevel level = Minecraft.getInstance().level;
    if (level == null) {
      return;
    }
    int minY = level.getMinBuildHeight();
    baking = IslandMesh.bake(level, BlockPos.containing(target),
            () -> snapshot(level, minY));
  }

  private IslandMesh.Shell snapshot(ClientLevel level, int minY) {
    // The grid reaches 8 * scale past the radius and is n by n blocks, centred on the target
    // column.
    int r = (int) Math.ceil(island.radius + 8F * scale);
    int cx = Mth.floor(target.x);
    int cz = Mth.floor(target.z);
    int n = 2 * r + 1;
    int[] base = new int[n * n];
    int[] ground = new int[n * n];
    int[] top = new int[n * n];
    // MAX_VALUE marks a column that is not lifted. open() treats such a column as open, and the
    // hidden-position test skips it.
    Arrays.fill(base, Integer.MAX_VALUE);
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    IntArrayList list = new IntArrayList();
    int lowest = Integer.MAX_VALUE;
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        int bx = cx - r + i;
        int bz = cz - r + j;
        // Columns in unloaded chunks are left out of the bake.
        if (!island.lifts(bx, bz) || !level.hasChunk(bx >> 4, bz >> 4)) {
          continue;
        }
        // WORLD_SURFACE gives the height above the top block, so subtract 1 to get the surface
        // block itself.
        int t = level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz) - 1;
        // Walk down past air and cover to the solid ground.
        int g = t;
        while (g > minY) {
          BlockState st = level.getBlockState(m.set(bx, g, bz));
          if (st.isAir() || Materials.isCover(st)) {
            g--;
          } else {
            break;
          }
        }
        double d = Math.sqrt((bx + 0.5 - target.x) * (bx + 0.5 - target.x)
            + (bz + 0.5 - target.z) * (bz + 0.5 - target.z));
        int b = Math.max(minY + 6,
            island.base(g, bx, bz, Math.min(d, island.radius - 0.01)));
        // A surface below the slab's base leaves nothing to lift in this column.
        if (t < b) {
          continue;
        }
        int k = i * n + j;
        base[k] = b;
        ground[k] = g;
        top[k] = t;
        list.add(k);
        lowest = Math.min(lowest, b);
      }
    }
    // Keep only blocks that can be seen: the bottom layers, the layers from
    // the ground up, and anything beside a column that is open at that height.
    Map<BlockPos, BlockState> shell = new HashMap<>();
    for (int idx = 0; idx < list.size(); idx++) {
      int k = list.getInt(idx);
      int i = k / n;
      int j = k % n;
      int bx = cx - r + i;
      int bz = cz - r + j;
      for (int by = base[k]; by <= top[k]; by++) {
        // A block is kept if it is in the two bottom layers, within one layer of the ground or
        // higher, or beside a neighbour that is open at this height.
        boolean seen = by <= base[k] + 1 || by >= ground[k] - 1
            || open(base, top, n, i + 1, j, by) || open(base, top, n, i - 1, j, by)
            || open(base, top, n, i, j + 1, by) || open(base, top, n, i, j - 1, by);
        if (seen) {
          BlockState st = level.getBlockState(m.set(bx, by, bz));
          if (!st.isAir()) {
            shell.put(new BlockPos(bx, by, bz), st);
          }
        }
      }
    }
    // A few random surface columns, used later to check whether the lifted
    // terrain has arrived.
    Random rnd = new Random(seed);
    // There are at most 12 picks, and the same seed gives the same picks. An empty list gives no
    // picks, so nextInt is never called with 0.
    int[][] picks = new int[Math.min(12, list.size())][];
    for (int p = 0; p < picks.length; p++) {
      int k = list.getInt(rnd.nextInt(list.size()));
      picks[p] = new int[] {cx - r + k / n, top[k], cz - r + k % n};
    }
    int[] cols = list.toIntArray();
    Columns columns = new Columns(cx, cz, r, n, base, top, cols,
        lowest == Integer.MAX_VALUE ? (int) target.y : lowest, picks);
    // Positions hidden inside a lifted column, between its bottom layers and
    // its ground layers.
    return new IslandMesh.Shell(shell, pos -> {
      int i = pos.getX() - cx + r;
      int j = pos.getZ() - cz + r;
      // Positions outside the grid are never hidden.
      if (i >= 0 && j >= 0 && i < n && j < n) {
        int k = i * n + j;
        return base[k] != Integer.MAX_VALUE && pos.getY() > base[k] + 1 && pos.getY() < ground[k] - 1;
      }
      return false;
    }, columns);
  }

  private static boolean open(int[] base, int[] top, int n, int i, int j, int y) {
    if (i < 0 || j < 0 || i >= n || j >= n) {
      // Outside the grid counts as open, so edge columns show their sides.
      return true;
    }
    int k = i * n + j;
    // A column is open at y when it is not lifted, or when y is below its base or above its top.
    return base[k] == Integer.MAX_VALUE || y < base[k] || y > top[k];
  }

  private void take() {
    // Clearing the field first means take() runs only once per bake, even if join throws.
    CompletableFuture<IslandMesh.Baked> job = baking;
    baking = null;
    IslandMesh.Baked baked;
    try {
      // join wraps a bake failure in a RuntimeException.
      baked = job.join();
    } catch (RuntimeException e) {
      // The bake failed; no slab is shown.
      return;
    }
    // If the effect was disposed while baking, release the result instead of uploading it.
    if (disposed) {
      baked.discard();
      return;
    }
    mesh = baked.upload();
    Columns cols = (Columns) baked.payload;
    bottom = cols.lowest();
    samples = cols.samples();
    // The mesh now stands in for the lifted blocks, so remove them.
    if (terrain) {
      cut(cols);
    }
  }

  /**
   * Clears the columns' blocks directly in the chunk sections, updates the
   * surface heightmaps and marks the touched sections for re-render.
   */
  private static void cut(Columns cols) {
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    if (level == null) {
      return;
    }
    BlockState air = Blocks.AIR.defaultBlockState();
    LongOpenHashSet set = new LongOpenHashSet();
    for (int k : cols.list()) {
      int bx = cols.x(k);
      int bz = cols.z(k);
      if (!level.hasChunk(bx >> 4, bz >> 4)) {
        continue;
      }
      LevelChunk chunk = level.getChunk(bx >> 4, bz >> 4);
      int lx = bx & 15;
      int lz = bz & 15;
      for (int by = cols.base()[k]; by <= cols.top()[k]; by++) {
        int si = chunk.getSectionIndex(by);
        // Heights outside the chunk's sections are skipped.
        if (si < 0 || si >= chunk.getSectionsCount()) {
          continue;
        }
        LevelChunkSection sec = chunk.getSection(si);
        if (sec.hasOnlyAir()) {
          // Skip the rest of an empty section.
          by = (SectionPos.blockToSectionCoord(by) << 4) + 15;
          continue;
        }
        if (sec.getBlockState(lx, by & 15, lz).isAir()) {
          continue;
        }
        sec.setBlockState(lx, by & 15, lz, air);
        set.add(SectionPos.asLong(bx >> 4, SectionPos.blockToSectionCoord(by), bz >> 4));
      }
      for (Heightmap.Types type : new Heightmap.Types[]{Heightmap.Types.WORLD_SURFACE,
          Heightmap.Types.MOTION_BLOCKING}) {
        Heightmap hmap = chunk.getOrCreateHeightmapUnprimed(type);
        // Updating at one below the first free height with air lets the heightmap walk down to the
        // next solid block, so both maps match the cut columns.
        hmap.update(lx, hmap.getFirstAvailable(lx, lz) - 1, lz, air);
      }
    }
    for (long l : set) {
      mc.levelRenderer.setSectionDirty(SectionPos.x(l), SectionPos.y(l), SectionPos.z(l));
    }
  }

  /** Whether at least three quarters of the sampled columns show a block at
   *  their lifted height; true when there is nothing to check. */
  private boolean arrived() {
    ClientLevel level = Minecraft.getInstance().level;
    if (level == null || samples.length == 0) {
      return true;
    }
    int hits = 0;
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    for (int[] s : samples) {
      int h = island.liftFor(s[1], level.getMaxBuildHeight() - 1);
      if (!level.getBlockState(m.set(s[0], s[1] + h, s[2])).isAir()) {
        hits++;
      }
    }
    // Integer form of hits / samples >= 3/4. For example, 12 samples need 9 hits.
    return hits * 4 >= samples.length * 3;
  }

  @Override public void dispose() {
    disposed = true;
    if (baking != null) {
      // Discard the bake whenever it completes.
      baking.thenAccept(IslandMesh.Baked::discard);
      baking = null;
    }
    if (mesh != null) {
      mesh.close();
      mesh = null;
    }
  }

  @Override public void render(Canvas c, float age, float partial) {
    float s = age - impact();
    // The apparition fades out over ticks 140–240 after impact.
    apparition(c, age, 1, 1 - ramp(s, 140.0F, 240.0F));
    Vector3f g = rel(target);
    float radius = (float) island.radius;
    double lift = s < 0 ? 0 : island.lift * rise(age);
    for (int i = 0; i < 8; i++) {
      float a = i / 8f * 6.2831855F + age * 0.004f;
      // Before impact, settle falls from 1 to 0, so the drones descend from 420 blocks up.
      float settle = s < 0 ? 1f - age / impact() : 0f;
      double hy = target.y + 34 + settle * 420 + lift;
      Vector3f drone = rel(target.x + Mth.cos(a) * (radius + 14), hy, target.z + Mth.sin(a) * (radius + 14));
      c.wire(Polyhedra.OCTA, drone, 5, new Quaternionf().rotateY(age * 0.08f), PALE, 0.9f, 2.4f, true);
      c.sprite(Tex.GLOW, drone, 22, 0, BLUE, 0.85f);
      c.sprite(Tex.FLARE, drone, 14, age * 0.1f, 0xffffff, 0.6f);
      Vector3f foot = rel(target.x + Mth.cos(a) * radius, s < 0 ? target.y : bottom + lift,
          target.z + Mth.sin(a) * radius);
      c.beam(drone, foot, 1, BLUE, s < 0 ? 0.5f * (1f - settle) : 0.6f);
    }
    if (s < 0) {
      // Before impact: charging rings on the ground and a growing sky beam.
      float k = age / impact();
      groundRing(c, target, radius, 192, BLUE, 0.4f + 0.6f * k, 4, 0.60f, 0, 0);
      groundRing(c, target, radius * (1.6f - 0.6f * k), 192, PALE, 0.5f * k, 2, 0.60f, 0.5f, age * 0.3f);
      skyBeam(c, target, 0, radius * 0.55f * k, BLUE, 0.25f * k);
      WorldFx.bloom(1.4f + k);
      return;
    }
    // The beams and glow fade over ticks 150–190 after impact.
    float hold = 1f - ramp(s, 150.0F, 190.0F);
    // The lifted slab.
    if (mesh != null) {
      mesh.draw(c.pose, WorldFx.cameraPos(), lift);
    }
    skyBeam(c, new Vec3(target.x, target.y + lift, target.z), 0, radius * 0.45f, BLUE, 0.2f * hold);
    // A column of light beneath the slab, with rings climbing it.
    Vector3f under = rel(target.x, bottom + lift, target.z);
    c.beam(rel(target.x, bottom, target.z), under, radius * 0.7f, BLUE, 0.2f * hold);
    c.sprite(Tex.GLOW, under, radius * 2.4f, 0, BLUE, 0.45f * hold);
    for (int i = 0; i < 6; i++) {
      // Each ring climbs from bottom to slab every 50 ticks, offset by a sixth of a cycle from the
      // next, and fades as it rises.
      float k = (s * 0.02f + i / 6f) % 1f;
      Vector3f ring = rel(target.x, bottom + lift * k, target.z);
      c.circle(ring, radius * (0.90f + 0.20f * k), Fx.gx(), Fx.gz(), 96, PALE, 0.5f * hold * (1f - k), 2.4f);
    }
    // The ground parting beneath the slab.
    c.circle(g, radius, Fx.gx(), Fx.gz(), 128, BLUE, 0.6f * hold, 3);
    // Earth falling away as it climbs.
    float pour = ramp(s, 2, 12) * (1 - ramp(s, 140.0F, 180.0F));
    if (pour > 0) {
      // A fixed seed keeps each particle's angle and distance the same every frame, so only the
      // fall animates.
      Random r = new Random(seed);
      for (int i = 0; i < 90; i++) {
        float a = r.nextFloat() * 6.2831855F;
        float d = radius * (float) Math.sqrt(r.nextFloat());
        // Each particle cycles every 1 / 0.012 ≈ 83 ticks.
        float fall = (r.nextFloat() + s * 0.012f) % 1f;
        // The particles fall at least 10 blocks, even early in the lift.
        double y = bottom + lift - fall * Math.max(10, lift);
        clouds.add(rel(target.x + Mth.cos(a) * d, y, target.z + Mth.sin(a) * d),
            8 + 10 * fall, r.nextFloat() * 6, 0x7a6a58, 0.5f * pour * (1 - fall));
      }
    }
    // The ripple fronts and their dust wall.
    if (s > 140.0F) {
      float rip = ripple(s);
      for (int i = 0; i < 3; i++) {
        float rr = rip - i * (float) island.wavelength;
        // Only fronts between the island edge and the swell are drawn, each fading as it nears the
        // swell.
        if (rr > radius && rr < island.swell) {
          front(c, rr, i == 0 ? PALE : BLUE, 0.8f * (1 - rr / (float) island.swell), 5 - i);
        }
      }
      wall(clouds, Math.min(rip, island.swell), 24F * scale, 0x8a8070,
          0.4f * (1 - ramp(rip, (float) island.swell * 0.8f, (float) island.swell)), s);
    }
    dome(c, s - 140.0F, (float) island.swell * 0.6f, 50, BLUE, 0.6f);
    clouds.draw(c);
    WorldFx.bloom(1.5f + 0.8f * hold);
  }
}
