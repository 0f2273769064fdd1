/*
 * Holds the deferred entity-type register for the doomsday namespace and its single entry, the
 * sucked block type. TYPES has to be registered on the mod event bus before SUCKED_BLOCK.get() can
 * resolve.
 */
package dev.doomsday.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Every entity Doomsday owns. */
public final class DoomEntities {

    /**
     * The supplier given to register runs during the registry event, not at class load, so the
     * type exists only after that event.
     */
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "doomsday");

    /**
     * A block flying toward a heart point. Pure scenery; never saved and
     * cannot be hit.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SuckedBlock>> SUCKED_BLOCK =
            TYPES.register("sucked_block", () -> EntityType.Builder.<SuckedBlock>of(SuckedBlock::new, MobCategory.MISC)
                    .sized(0.98f, 0.98f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(32)
                    .updateInterval(60)
                    .build("sucked_block"));

    /**
     * Only static registry fields live here, so there are no instances.
     */
    private DoomEntities() {}
}
