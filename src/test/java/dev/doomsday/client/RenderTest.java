/*
 * Drives the hosted client through text commands and reads the per-type vertex counts that the
 * "rendered" command prints. It checks that a server-spawned SuckedBlock and a placed altar reach
 * their renderers, and that a worn chestplate adds vertices to the player seen in third person. It
 * also swaps in a resource provider that hides the impact fragment shader, to show that
 * ImpactFrames.shader stays null while the other four shaders still register in order. Finally it
 * checks that a resource reload installs a CosmicTexture for each of three texture ids.
 */
package dev.doomsday.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.doomsday.Hosted;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.render.CosmicTexture;
import dev.doomsday.client.render.DoomShaders;
import dev.doomsday.client.render.Tex;
import dev.doomsday.entity.SuckedBlock;
import host.HostExample;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** R1: the SuckedBlock and anchor renderers and the suit glow layer draw what is near; shaders and textures load. */
class RenderTest {

    @AfterAll
    static void cleanGround() {
        // Other tests share this hosted world, so the altar, the suit and the spawned entity are
        // wiped once all cases have run.
        Hosted.fresh();
    }

    /** Vertices the last frame drew for the key (entity or block-entity type id, or "player"), -1 if none. */
    private static long drawn(String out, String key) {
        // The key is quoted so its colon and any other regex characters match literally; a printed
        // "doomsday:anchor x1 (8 vertices)" yields 8, and only the first match counts.
        Matcher m = Pattern.compile(Pattern.quote(key) + " x\\d+ \\((\\d+) vertices\\)").matcher(out);
        // -1 tells "not drawn this frame" apart from a renderer that drew zero vertices.
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    @Test
    void aSuckedBlockFromTheServerReachesItsRenderer() {
        HostExample h = Hosted.host();
        // A stone block leaves 3 64 3 toward 3 80 3; it is added on the server side, so it only
        // shows up if it is sent to the client.
        h.level.addFreshEntity(SuckedBlock.of(h.level, new BlockPos(3, 64, 3), Blocks.STONE.defaultBlockState(), new Vec3(3, 80, 3)));
        // Two ticks pass before the frame, then exactly 24 vertices are expected under the entity
        // type id.
        assertEquals(24, drawn(Hosted.run("tick 2", "rendered"), "doomsday:sucked_block"));
    }

    @Test
    void anAnchorIsDrawnWhileItStands() {
        // Placing the altar yields an anchor drawn with 8 vertices in the next frame.
        assertEquals(8, drawn(Hosted.run("set 4 64 4 doomsday:helios_altar", "tick 1", "rendered"), "doomsday:anchor"));
        // With the block replaced by air, drawn returns -1, so the anchor renderer stops once its
        // block is gone.
        assertEquals(-1, drawn(Hosted.run("set 4 64 4 minecraft:air", "tick 1", "rendered"), "doomsday:anchor"));
    }

    @Test
    void aWornSuitPieceGlowsOnThePlayerSeenFromBehind() {
        // In the default first-person view the local player is not drawn at all.
        assertEquals(-1, drawn(Hosted.run("rendered"), "player"));
        // One toggle moves the camera behind the player, and this count without armour is the
        // baseline.
        long bare = drawn(Hosted.run("key key.togglePerspective", "rendered"), "player");
        long suited = drawn(Hosted.run("wear starmatter_chestplate", "tick 1", "rendered"), "player");
        // Vanilla cycles through three perspectives, so two more toggles return to first person
        // for later tests.
        Hosted.run("key key.togglePerspective", "key key.togglePerspective");
        // The message prints both counts, so a failing run shows by how much the glow layer fell
        // short.
        assertTrue(bare > 0 && suited > bare, bare + " / " + suited);
    }

    @Test
    void shadersAreBuiltFromTheirFilesAndAMissingOneFallsBack() {
        assertNotNull(ImpactFrames.shader);
        assertNotNull(DoomShaders.hull);
        assertNotNull(DoomShaders.composite);
        ShaderInstance impact = ImpactFrames.shader;
        ResourceProvider resources = Minecraft.getInstance().getResourceManager();
        // Every resource comes from the real manager except the impact fragment shader, which this
        // provider reports as absent.
        ResourceProvider withoutImpact = at -> at.getPath().equals("shaders/core/impact.fsh") ? Optional.empty() : resources.getResource(at);
        // Cleared first, so a null after the event proves the handler left it unset rather than
        // keeping the old instance.
        ImpactFrames.shader = null;
        try {
            // Posting the event on the mod bus runs the mod's shader registration again against
            // the filtered provider.
            RegisterShadersEvent e = HostExample.modBus.post(new RegisterShadersEvent(withoutImpact));
            assertNull(ImpactFrames.shader);
            // The remaining four shaders must register, in this order, with the impact shader left
            // out.
            assertEquals(List.of("doomsday:hull", "doomsday:hull_emit", "doomsday:bloom_blur", "doomsday:bloom_composite"),
                    e.getShaders().stream().map(ShaderInstance::getName).toList());
        } finally {
            // Restored in finally because later tests and frames use the real impact shader.
            ImpactFrames.shader = impact;
        }
    }

    @Test
    void reloadRegistersEveryTexture() {
        // The reload must recreate the textures, so registering them only once at startup would
        // fail this.
        Minecraft.getInstance().reloadResourcePacks();
        for (var at : List.of(Tex.EARTH, Tex.HEX, Tex.M31_FACE)) {
            // The texture id is the failure message, so a miss names which one was not a
            // CosmicTexture.
            assertInstanceOf(CosmicTexture.class, Minecraft.getInstance().getTextureManager().getTexture(at), at.toString());
        }
    }
}
