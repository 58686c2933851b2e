// Stand-in for the Paper server: an item lying in a world.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandInItemEntity extends StandInEntity implements Item {
    private volatile ItemStack stack;
    volatile int pickupDelay = 10;

    StandInItemEntity(StandInServer server, Location location, ItemStack stack) {
        super(server, EntityType.ITEM, UUID.randomUUID(), location);
        this.stack = stack;
    }

    @Override public ItemStack getItemStack() { return stack; }
    @Override public void setItemStack(ItemStack value) { stack = value == null ? null : value.clone(); }
    @Override public void setPickupDelay(int delay) { pickupDelay = delay; }
    @Override public String getName() { return stack == null ? "Item" : stack.getType().name(); }
}
