/*
 * Defines the midas_smelt global loot modifier and registers its codec under the doomsday
 * namespace. MidasSmelt replaces each dropped stack that has a smelting recipe with the recipe's
 * result, scaled by the stack count. Drops from ore-tagged blocks get a chance of one extra item.
 * Its codec method returns the registered holder, so MODIFIERS must be registered before codec is
 * called.
 */
package dev.doomsday.gear;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Global loot modifiers of the gear module.
 */
public final class GearLoot {

    private GearLoot() {
    }

    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "doomsday");
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<MidasSmelt>> MIDAS =
            MODIFIERS.register("midas_smelt", MidasSmelt::codec0);

    /** Swaps anything smeltable for its smelted result; ore drops have a 25% chance of one extra. */
    public static final class MidasSmelt extends LootModifier {

        public MidasSmelt(LootItemCondition[] conditions) {
            super(conditions);
        }

        static MapCodec<MidasSmelt> codec0() {
            // codecStart adds the standard conditions field, so the decoded condition array is all
            // the constructor needs.
            return RecordCodecBuilder.mapCodec(inst -> codecStart(inst).apply(inst, MidasSmelt::new));
        }

        @Override
        protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
            BlockState broken = ctx.getParamOrNull(LootContextParams.BLOCK_STATE);
            // Loot without a broken block, such as entity drops, has no BLOCK_STATE parameter, so
            // it never gets the ore bonus.
            boolean ore = broken != null && broken.is(Tags.Blocks.ORES);
            ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
            for (ItemStack stack : loot) {
                Optional<RecipeHolder<SmeltingRecipe>> recipe = ctx.getLevel().getRecipeManager()
                        .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), ctx.getLevel());
                if (recipe.isEmpty()) {
                    out.add(stack);
                    continue;
                }
                ItemStack smelted = recipe.get().value()
                        .getResultItem(ctx.getLevel().registryAccess()).copy();
                // E.g. a stack of 3 whose recipe yields 1 ingot gives 3; from an ore block,
                // nextFloat below 0.25 (a 25% chance per stack, not per item) makes it 4.
                int count = smelted.getCount() * stack.getCount();
                if (ore && ctx.getRandom().nextFloat() < 0.25F) {
                    count++;
                }
                // Counts above the max stack size are cut to it, not split into a second stack.
                smelted.setCount(Math.min(smelted.getMaxStackSize(), count));
                out.add(smelted);
            }
            return out;
        }

        @Override
        public MapCodec<? extends IGlobalLootModifier> codec() {
            return MIDAS.get();
        }
    }
}
