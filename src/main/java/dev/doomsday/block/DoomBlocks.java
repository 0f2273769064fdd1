/*
 * Registers every block of the mod into one deferred block register under the "doomsday"
 * namespace, each as a supplier that builds the block with its properties. The named terrain and
 * processed blocks are static fields, while one ore per Weapon constant is registered in a loop
 * and kept in an enum map that ore() reads. Static initializers run top to bottom, so the register
 * exists before any entry, the ores follow the named blocks, and Devices.init() runs last. Nothing
 * is built until the register fires, so the holders can only be read with get() after block
 * registration.
 */
package dev.doomsday.block;

import dev.doomsday.block.device.Devices;
import dev.doomsday.core.Weapon;
import dev.doomsday.gear.Gear;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All blocks of the mod. Ores are registered per weapon below from {@link Gear}, so a new weapon
 * needs no block plumbing here.
 */
public final class DoomBlocks {

  /**
   * Must stay the first static field, because each initializer below calls BLOCKS.register during
   * class initialization and would hit a null register if this were declared later.
   */
  public static final DeferredRegister<Block> BLOCKS =
      DeferredRegister.create(Registries.BLOCK, "doomsday");

  // --- Slag & terrain ---

  public static final DeferredHolder<Block, Block> MOLTEN_SLAG = BLOCKS.register("molten_slag",
      () -> new MoltenSlagBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.FIRE)
          .strength(2f, 6f)
          .requiresCorrectToolForDrops()
          .lightLevel(s -> 13)
          .randomTicks()
          .sound(SoundType.BASALT)
          .emissiveRendering((s, l, p) -> true)
          .hasPostProcess((s, l, p) -> true)
          .isValidSpawn((s, l, p, e) -> false)));

  /**
   * The solid, dimmer counterpart of molten slag. Light 3 is fixed for every state, and the
   * BASEDRUM instrument sets the note block sound played on top of it.
   */
  public static final DeferredHolder<Block, Block> COOLED_SLAG = BLOCKS.register("cooled_slag",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_BLACK)
          .strength(3f, 9f)
          .requiresCorrectToolForDrops()
          .lightLevel(s -> 3)
          .sound(SoundType.BASALT)
          .instrument(NoteBlockInstrument.BASEDRUM)));

  /**
   * noOcclusion, together with the false suffocation and view-blocking checks, lets this block
   * render see-through without darkening or choking entities inside it. The false
   * redstone-conductor check keeps it from passing power like a solid block.
   */
  public static final DeferredHolder<Block, Block> TRINITITE = BLOCKS.register("trinitite",
      () -> new TrinititeBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_LIGHT_GREEN)
          .strength(1.2f, 6f)
          .requiresCorrectToolForDrops()
          .lightLevel(s -> 7)
          .sound(SoundType.GLASS)
          .noOcclusion()
          .isValidSpawn((s, l, p, e) -> false)
          .isRedstoneConductor((s, l, p) -> false)
          .isSuffocating((s, l, p) -> false)
          .isViewBlocking((s, l, p) -> false)));

  /**
   * The view-blocking lambda reads the layer count, so only a full stack of 8 layers blocks the
   * view. replaceable lets placement overwrite the ash, and PushReaction.DESTROY breaks it instead
   * of moving it when pushed. The trailing 0.12f and the gray map colour are the only differences
   * from VOLCANIC_ASH, which passes 0.0f.
   */
  public static final DeferredHolder<Block, Block> FALLOUT_ASH = BLOCKS.register("fallout_ash",
      () -> new AshLayerBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_GRAY)
          .strength(0.1f)
          .sound(SoundType.SAND)
          .replaceable()
          .forceSolidOff()
          .pushReaction(PushReaction.DESTROY)
          .isViewBlocking((s, l, p) -> s.getValue(AshLayerBlock.LAYERS) >= 8), 0.12f));

  /**
   * Same property chain as FALLOUT_ASH except for the black map colour and a trailing value of
   * 0.0f.
   */
  public static final DeferredHolder<Block, Block> VOLCANIC_ASH = BLOCKS.register("volcanic_ash",
      () -> new AshLayerBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_BLACK)
          .strength(0.1f)
          .sound(SoundType.SAND)
          .replaceable()
          .forceSolidOff()
          .pushReaction(PushReaction.DESTROY)
          .isViewBlocking((s, l, p) -> s.getValue(AshLayerBlock.LAYERS) >= 8), 0.0f));

  /**
   * RadiantBlock returns this 0.3f from dose() through the Radioactive interface. strength(0.5f)
   * with one argument sets both destroy time and explosion resistance to 0.5.
   */
  public static final DeferredHolder<Block, Block> ASH_BLOCK = BLOCKS.register("ash_block",
      () -> new RadiantBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_GRAY)
          .strength(0.5f)
          .sound(SoundType.SAND), 0.3f));

  /**
   * A plain Block with no behaviour of its own. The ROOTED_DIRT sound type gives it dirt-like step
   * and break sounds.
   */
  public static final DeferredHolder<Block, Block> SCORCHED_EARTH = BLOCKS.register("scorched_earth",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_BLACK)
          .strength(0.6f)
          .sound(SoundType.ROOTED_DIRT)));

  /**
   * Built by CharredLogBlock rather than RotatedPillarBlock, unlike BLEACHED_LOG. strength 1.5
   * sets both hardness and resistance.
   */
  public static final DeferredHolder<Block, Block> CHARRED_LOG = BLOCKS.register("charred_log",
      () -> new CharredLogBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_BLACK)
          .strength(1.5f)
          .sound(SoundType.NETHER_WOOD)
          .instrument(NoteBlockInstrument.BASS)));

  // --- Pantala Rifts ---

  public static final DeferredHolder<Block, Block> FAULT_ROCK = BLOCKS.register("fault_rock",
      () -> new FaultRockBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.TERRACOTTA_RED)
          .strength(2.5f, 8f)
          .requiresCorrectToolForDrops()
          .lightLevel(s -> 7)
          .sound(SoundType.DEEPSLATE)));

  /**
   * Destroy time 40 and explosion resistance 1200 make this far harder to break or blow up than
   * any other block in this register. requiresCorrectToolForDrops means it drops nothing unless
   * mined with the correct tool.
   */
  public static final DeferredHolder<Block, Block> VOID_SCAR = BLOCKS.register("void_scar",
      () -> new VoidScarBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_PURPLE)
          .strength(40f, 1200f)
          .requiresCorrectToolForDrops()
          .lightLevel(s -> 3)
          .sound(SoundType.AMETHYST)));

  // --- Cryo ---

  public static final DeferredHolder<Block, Block> CRYO_ICE = BLOCKS.register("cryo_ice",
      () -> new CryoIceBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.ICE)
          .friction(0.98f)
          .strength(1.5f)
          .sound(SoundType.GLASS)
          .randomTicks()
          .noOcclusion()
          .isValidSpawn((s, l, p, e) -> false)
          .isRedstoneConductor((s, l, p) -> false)));

  /**
   * Shares ICE map colour with CRYO_ICE but keeps the default friction, so entities do not slide
   * on it.
   */
  public static final DeferredHolder<Block, Block> PERMAFROST = BLOCKS.register("permafrost",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.ICE)
          .strength(1.2f)
          .sound(SoundType.GRAVEL)));

  // --- Nanite ---

  public static final DeferredHolder<Block, Block> NANITE_GOO = BLOCKS.register("nanite_goo",
      () -> new NaniteGooBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(1f)
          .sound(SoundType.HONEY_BLOCK)
          .lightLevel(s -> 5)
          .randomTicks()));

  /**
   * The hardened form next to NANITE_GOO. It has no random ticks and needs the correct tool to
   * drop.
   */
  public static final DeferredHolder<Block, Block> INERT_NANITE = BLOCKS.register("inert_nanite",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(4f, 9f)
          .requiresCorrectToolForDrops()
          .sound(SoundType.NETHERITE_BLOCK)));

  // --- Resonance ---

  public static final DeferredHolder<Block, Block> NOVA_CRYSTAL = BLOCKS.register("nova_crystal",
      () -> new NovaCrystalBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_LIGHT_GREEN)
          .strength(1.5f)
          .sound(SoundType.AMETHYST_CLUSTER)
          .noOcclusion()
          .lightLevel(s -> 11)
          .pushReaction(PushReaction.DESTROY)));

  /**
   * randomTicks is required here, because SunfireGlassBlock does its plant-growing work only in
   * randomTick. The glass-style flags match TRINITITE and FUSED_GLASS.
   */
  public static final DeferredHolder<Block, Block> SUNFIRE_GLASS = BLOCKS.register("sunfire_glass",
      () -> new SunfireGlassBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_ORANGE)
          .strength(0.6f, 3f)
          .sound(SoundType.GLASS)
          .lightLevel(s -> 5)
          .randomTicks()
          .noOcclusion()
          .isValidSpawn((s, l, p, e) -> false)
          .isRedstoneConductor((s, l, p) -> false)
          .isSuffocating((s, l, p) -> false)
          .isViewBlocking((s, l, p) -> false)));

  /**
   * PushReaction.DESTROY breaks the crystal when pushed rather than moving it. Light 12 applies to
   * every state.
   */
  public static final DeferredHolder<Block, Block> STAR_SHARD = BLOCKS.register("star_shard",
      () -> new StarShardBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_LIGHT_BLUE)
          .strength(1.5f)
          .sound(SoundType.AMETHYST_CLUSTER)
          .noOcclusion()
          .lightLevel(s -> 12)
          .pushReaction(PushReaction.DESTROY)));

  // --- Processed ---

  public static final DeferredHolder<Block, Block> COMPRESSED_STONE =
      BLOCKS.register("compressed_stone",
          () -> new Block(BlockBehaviour.Properties.of()
              .mapColor(MapColor.DEEPSLATE)
              .strength(9f, 40f)
              .requiresCorrectToolForDrops()
              .sound(SoundType.DEEPSLATE_TILES)
              .instrument(NoteBlockInstrument.BASEDRUM)));

  /**
   * A vanilla TransparentBlock with the same see-through flag set as the other glass blocks, so it
   * needs no class of its own.
   */
  public static final DeferredHolder<Block, Block> FUSED_GLASS = BLOCKS.register("fused_glass",
      () -> new TransparentBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.TERRACOTTA_ORANGE)
          .strength(1.5f, 6f)
          .sound(SoundType.GLASS)
          .noOcclusion()
          .isValidSpawn((s, l, p, e) -> false)
          .isRedstoneConductor((s, l, p) -> false)
          .isSuffocating((s, l, p) -> false)
          .isViewBlocking((s, l, p) -> false)));

  /**
   * Same strength, tool rule and sound as INERT_NANITE, with a cyan map colour.
   */
  public static final DeferredHolder<Block, Block> NANITE_CIRCUIT =
      BLOCKS.register("nanite_circuit",
          () -> new Block(BlockBehaviour.Properties.of()
              .mapColor(MapColor.COLOR_CYAN)
              .strength(4f, 9f)
              .requiresCorrectToolForDrops()
              .sound(SoundType.NETHERITE_BLOCK)));

  /**
   * No requiresCorrectToolForDrops, so it drops when broken with any tool or by hand.
   */
  public static final DeferredHolder<Block, Block> FULGURITE = BLOCKS.register("fulgurite",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.SAND)
          .strength(1f, 4f)
          .sound(SoundType.GLASS)));

  /**
   * Resistance 6 with destroy time 1.8, plus BASEDRUM for note blocks placed on it.
   */
  public static final DeferredHolder<Block, Block> SCOURED_STONE = BLOCKS.register("scoured_stone",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.STONE)
          .strength(1.8f, 6f)
          .requiresCorrectToolForDrops()
          .sound(SoundType.STONE)
          .instrument(NoteBlockInstrument.BASEDRUM)));

  // --- Kuiper ---

  public static final DeferredHolder<Block, Block> RING_ICE = BLOCKS.register("ring_ice",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.ICE)
          .friction(0.98f)
          .strength(0.8f)
          .sound(SoundType.GLASS)));

  /**
   * Another AshLayerBlock with a trailing 0.0f, differing from VOLCANIC_ASH only in its snow map
   * colour and POWDER_SNOW sounds.
   */
  public static final DeferredHolder<Block, Block> RING_DUST = BLOCKS.register("ring_dust",
      () -> new AshLayerBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.SNOW)
          .strength(0.1f)
          .sound(SoundType.POWDER_SNOW)
          .replaceable()
          .forceSolidOff()
          .pushReaction(PushReaction.DESTROY)
          .isViewBlocking((s, l, p) -> s.getValue(AshLayerBlock.LAYERS) >= 8), 0.0f));

  // --- Oort ---

  public static final DeferredHolder<Block, Block> COMET_DUST = BLOCKS.register("comet_dust",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_BLACK)
          .strength(0.5f)
          .sound(SoundType.SOUL_SOIL)));

  /**
   * Friction 0.98, above the default 0.6, makes entities slide on it like RING_ICE and CRYO_ICE.
   */
  public static final DeferredHolder<Block, Block> DIRTY_ICE = BLOCKS.register("dirty_ice",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_GRAY)
          .friction(0.98f)
          .strength(0.6f)
          .sound(SoundType.GLASS)));

  // --- Shattered Isles ---

  public static final DeferredHolder<Block, Block> BLEACHED_GRASS = BLOCKS.register("bleached_grass",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.QUARTZ)
          .strength(0.6f)
          .sound(SoundType.GRASS)));

  /**
   * RotatedPillarBlock carries an axis state, so the log can be placed lying along any of the
   * three axes.
   */
  public static final DeferredHolder<Block, Block> BLEACHED_LOG = BLOCKS.register("bleached_log",
      () -> new RotatedPillarBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.QUARTZ)
          .strength(2.0f)
          .sound(SoundType.WOOD)
          .instrument(NoteBlockInstrument.BASS)));

  /**
   * Matches FUSED_GLASS's flags but adds light 3 and lower strength values.
   */
  public static final DeferredHolder<Block, Block> BURST_GLASS = BLOCKS.register("burst_glass",
      () -> new TransparentBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.SNOW)
          .strength(0.8f, 4f)
          .sound(SoundType.GLASS)
          .lightLevel(s -> 3)
          .noOcclusion()
          .isValidSpawn((s, l, p, e) -> false)
          .isRedstoneConductor((s, l, p) -> false)
          .isSuffocating((s, l, p) -> false)
          .isViewBlocking((s, l, p) -> false)));

  // --- Kilonova ---

  public static final DeferredHolder<Block, Block> KILONOVA_SLAG =
      BLOCKS.register("kilonova_slag",
          () -> new Block(BlockBehaviour.Properties.of()
              .mapColor(MapColor.TERRACOTTA_RED)
              .strength(3f, 9f)
              .requiresCorrectToolForDrops()
              .lightLevel(s -> 2)
              .sound(SoundType.BASALT)
              .instrument(NoteBlockInstrument.BASEDRUM)));

  /**
   * A solid block that needs the correct tool to drop, with amethyst sounds.
   */
  public static final DeferredHolder<Block, Block> STARMATTER = BLOCKS.register("starmatter",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.QUARTZ)
          .strength(2f, 6f)
          .requiresCorrectToolForDrops()
          .sound(SoundType.AMETHYST)));

  // --- Galactic Core ---

  public static final DeferredHolder<Block, Block> GALACTIC_CORE = BLOCKS.register("galactic_core",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.GOLD)
          .strength(3f, 9f)
          .requiresCorrectToolForDrops()
          .lightLevel(s -> 15)
          .sound(SoundType.AMETHYST)));

  /**
   * Plain dirt-like filler with SOUL_SAND sounds and no special behaviour.
   */
  public static final DeferredHolder<Block, Block> DUST_LANE = BLOCKS.register("dust_lane",
      () -> new Block(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_BROWN)
          .strength(0.6f)
          .sound(SoundType.SOUL_SAND)));

  /**
   * Same AshLayerBlock setup as RING_DUST, so it is view-blocking only at 8 layers.
   */
  public static final DeferredHolder<Block, Block> STARDUST = BLOCKS.register("stardust",
      () -> new AshLayerBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.SNOW)
          .strength(0.1f)
          .sound(SoundType.POWDER_SNOW)
          .replaceable()
          .forceSolidOff()
          .pushReaction(PushReaction.DESTROY)
          .isViewBlocking((s, l, p) -> s.getValue(AshLayerBlock.LAYERS) >= 8), 0.0f));

  /**
   * noCollission lets entities walk through the gas, and replaceable lets placed blocks overwrite
   * it. Every view, suffocation and spawn check returns false.
   */
  public static final DeferredHolder<Block, Block> NEBULA_GAS = BLOCKS.register("nebula_gas",
      () -> new NebulaGasBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_PINK)
          .strength(0.2f)
          .noCollission()
          .noOcclusion()
          .replaceable()
          .sound(SoundType.WOOL)
          .isValidSpawn((s, l, p, e) -> false)
          .isRedstoneConductor((s, l, p) -> false)
          .isSuffocating((s, l, p) -> false)
          .isViewBlocking((s, l, p) -> false)
          .pushReaction(PushReaction.DESTROY)));

  /**
   * A plain Block with crystal looks. Unlike STAR_SHARD it has no DESTROY push reaction and needs
   * the correct tool to drop.
   */
  public static final DeferredHolder<Block, Block> STARBURST_CRYSTAL =
      BLOCKS.register("starburst_crystal",
          () -> new Block(BlockBehaviour.Properties.of()
              .mapColor(MapColor.COLOR_LIGHT_BLUE)
              .strength(1.5f, 6f)
              .requiresCorrectToolForDrops()
              .lightLevel(s -> 12)
              .sound(SoundType.AMETHYST_CLUSTER)
              .noOcclusion()));

  // --- Ores: one per weapon, generated from the gear registry ---

  private static final Map<Weapon, DeferredHolder<Block, Block>> ORES =
      new EnumMap<>(Weapon.class);

  static {
    // Registers exactly one ore per Weapon constant, so ORES ends up with a holder for every enum
    // value. Two weapons with the same relic name would try to register the same id twice.
    for (Weapon w : Weapon.values()) {
      // Gear.of is called eagerly during class initialization, so the gear data must already be
      // readable when DoomBlocks loads. Only its relic name is used here.
      Gear g = Gear.of(w);
      // Only a few weapons' ores are radioactive.
      float dose = w == Weapon.BETELGEUSE_NOVA ? 2.0f
          : w == Weapon.WR104_BURST ? 0.8f
          : 0.0f;
      // dose is declared inside the loop and w is fresh on each pass, so every supplier captures
      // its own weapon and dose. Example: BETELGEUSE_NOVA gets 2.0f, WR104_BURST gets 0.8f, and
      // any other weapon gets 0.0f.
      ORES.put(w,
          BLOCKS.register(g.relic + "_ore",
              () -> new RelicOreBlock(BlockBehaviour.Properties.of()
                  .mapColor(MapColor.COLOR_LIGHT_BLUE)
                  .strength(4.5f, 12f)
                  .requiresCorrectToolForDrops()
                  .lightLevel(s -> 7)
                  .sound(SoundType.AMETHYST), w, dose)));
    }
  }

  /**
   * Looks up the weapon's holder in ORES and resolves it. Because the loop fills every constant,
   * the map lookup succeeds for any non-null weapon.
   */
  public static Block ore(Weapon w) {
    // A null weapon makes ORES.get return null and throws here. Calling this before block
    // registration has fired also fails, because the holder has no block bound yet.
    return ORES.get(w).get();
  }

  static {
    // Declared after the ore loop, so it runs last in class initialization, once every holder
    // above has been registered with BLOCKS.
    Devices.init();
  }

  /**
   * The class holds only static registrations, so it is never instantiated.
   */
  private DoomBlocks() {
  }
}
