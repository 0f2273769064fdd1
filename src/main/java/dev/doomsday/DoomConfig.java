package dev.doomsday;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's two config specs:
 *
 * <ul>
 *   <li>common — how strikes behave in the world.</li>
 *   <li>client — per-machine comfort and looks (films, flashes, shake, density, bloom).</li>
 * </ul>
 */
public final class DoomConfig {

    // --- common: the strikes ---

    public static final ModConfigSpec COMMON_SPEC;

    /** May strikes reshape the world, or is terrain to be left alone? */
    public static final ModConfigSpec.BooleanValue TERRAIN;

    /** Size of every strike. 1.0 is the designed size; 2.0 moves 8x the blocks. */
    public static final ModConfigSpec.DoubleValue SCALE;

    /** How many milliseconds per tick the engine may spend rewriting chunks. */
    public static final ModConfigSpec.IntValue TICK_BUDGET_MS;

    /** May a strike hurt players who didn't call it? */
    public static final ModConfigSpec.BooleanValue HURT_PLAYERS;

    /** Spare the caster their own fire? */
    public static final ModConfigSpec.BooleanValue SPARE_CASTER;

    /** Who may call a strike at all (ops-ish = level 2). 0 = everyone. */
    public static final ModConfigSpec.IntValue PERMISSION;

    /** May strikes leave their own biome behind them? */
    public static final ModConfigSpec.BooleanValue BIOMES;

    /** Do trinitite, fallout ash and nova crystals irradiate players near them? */
    public static final ModConfigSpec.BooleanValue RADIATION;

    /** Does standing on a weapon's changed ground give that weapon's mark (sunstroke, time dilation, low gravity)? */
    public static final ModConfigSpec.BooleanValue ZONE_EFFECTS;

    /** May scars seed veins of relic material? */
    public static final ModConfigSpec.BooleanValue RELICS;

    /** Does a Tide Engine standing on its own galaxy scar let players fly? */
    public static final ModConfigSpec.BooleanValue ANCHOR_FLIGHT;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Every common key lives under the "strikes" section of the file; each key defined after
        // this sits in it until the pop below.
        b.push("strikes");
        TERRAIN = b.comment("Let strikes change the world. Off: the effects still play, the ground is left alone.")
                .define("terrainChanges", true);
        // The value multiplies radius and depth alike, so block count grows with its cube: 2.0
        // gives 2*2*2 = 8 times the blocks, the 3.0 cap 27 times, the 0.25 floor 1/64.
        SCALE = b.comment("Size of every strike (radius and depth). 1.0 is the designed size; 2.0 moves about eight times",
                        "as many blocks.")
                .defineInRange("scale", 1.0D, 0.25D, 3.0D);
        // A server tick at 20 per second lasts 50 ms, so budgets above 50 let one tick overrun its
        // slot while a strike is rewritten.
        TICK_BUDGET_MS = b.comment("Milliseconds per server tick the terrain engine may spend rewriting chunks. Higher finishes",
                        "a strike sooner; lower keeps the tick rate smooth while it works.")
                .defineInRange("tickBudgetMs", 30, 5, 200);
        HURT_PLAYERS = b.comment("Strikes hurt players other than the one who called them.")
                .define("hurtPlayers", true);
        SPARE_CASTER = b.comment("The player who called a strike is not hurt by it.")
                .define("spareCaster", true);
        // 0 to 4 spans the vanilla permission levels, so 4 is the highest anyone can hold.
        PERMISSION = b.comment("Permission level needed to call a strike (0 = everyone, 2 = operators).")
                .defineInRange("permissionLevel", 0, 0, 4);
        BIOMES = b.comment("Strikes leave their own biome behind: wasteland, frozen waste, void scar... (fog, sky, falling ash).")
                .define("biomes", true);
        RADIATION = b.comment("Trinitite, fallout ash and nova crystals irradiate whoever stays near them.")
                .define("radiation", true);
        ZONE_EFFECTS = b.comment("Standing on ground a weapon changed gives that weapon's mark: sunstroke on the glass, time",
                        "dilation over the void, low gravity on moonstruck land...")
                .define("zoneEffects", true);
        RELICS = b.comment("Strikes seed their scars with veins of a relic only that strike makes (the material for its",
                        "handheld weapon, the scar armours and the anchors).")
                .define("relicVeins", true);
        ANCHOR_FLIGHT = b.comment("A Tide Engine standing on its own galaxy scar lets players fly within its reach.")
                .define("anchorFlight", true);
        // The section must be closed before build, or the spec is built with the path still open.
        b.pop();
        COMMON_SPEC = b.build();
    }

    // --- client: eyes and ears ---

    public static final ModConfigSpec CLIENT_SPEC;

    /** Play the orbital film before each of your strikes? */
    public static final ModConfigSpec.BooleanValue FILMS;

    /** Manga impact frames on the biggest moments? */
    public static final ModConfigSpec.BooleanValue IMPACT_FRAMES;

    /** Replace flashes with gentle fades. Off: keep the full spectacle. */
    public static final ModConfigSpec.BooleanValue PHOTOSENSITIVE;

    /** Camera shake strength, 0 = none. */
    public static final ModConfigSpec.DoubleValue SHAKE;

    /** Density of particles, debris and cloud puffs in world effects. */
    public static final ModConfigSpec.DoubleValue FX_DENSITY;

    /** Bloom on beams, flares and neon. */
    public static final ModConfigSpec.BooleanValue BLOOM;

    static {
        // No push here, so the client keys sit at the top level of the client file.
        ModConfigSpec.Builder c = new ModConfigSpec.Builder();
        FILMS = c.comment("Play the orbital film before each of your strikes (J skips one).")
                .define("films", true);
        IMPACT_FRAMES = c.comment("Manga impact frames on the biggest moments.")
                .define("impactFrames", true);
        PHOTOSENSITIVE = c.comment("Replace every flash and strobe with a gentle fade.")
                .define("photosensitive", false);
        SHAKE = c.comment("Camera shake strength.")
                .defineInRange("shake", 1.0D, 0.0D, 2.0D);
        // The floor of 0.2 keeps some effects always visible; unlike shake, density cannot reach
        // zero.
        FX_DENSITY = c.comment("Particles, debris and cloud puffs in world effects.")
                .defineInRange("fxDensity", 1.0D, 0.2D, 2.0D);
        BLOOM = c.comment("Bloom on beams, flares and neon (turn off on slow machines or with shader packs).")
                .define("bloom", true);
        CLIENT_SPEC = c.build();
    }

    /**
     * Holds only static specs and values; never instantiated.
     */
    private DoomConfig() {
    }
}
