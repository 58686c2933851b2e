// Stand-in for the Paper server: an inventory of slots with the server's stacking rules.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

class StandInInventory implements Inventory {
    final ItemStack[] slots;
    final InventoryType type;
    final InventoryHolder holder;
    final Component title;

    StandInInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
        this.title = title == null ? type.defaultTitle() : title;
    }

    @Override public int getSize() { return slots.length; }
    @Override public int getMaxStackSize() { return 64; }
    @Override public synchronized ItemStack getItem(int index) { return slots[index]; }

    @Override public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The slots that addItem fills and firstEmpty looks at. */
    int storageSize() { return slots.length; }

    @Override public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) throw new IllegalArgumentException("Item cannot be null");
            ItemStack item = items[i].clone();
            int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
            while (item.getAmount() > 0) {
                int partial = firstPartial(item, max);
                if (partial == -1) {
                    int free = firstEmpty();
                    if (free == -1) { leftover.put(i, item); break; }
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(item.getAmount(), max));
                    slots[free] = put;
                    item.setAmount(item.getAmount() - put.getAmount());
                } else {
                    ItemStack there = slots[partial];
                    int moved = Math.min(max - there.getAmount(), item.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item, int max) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack there = slots[i];
            if (there != null && there.getAmount() < max && there.isSimilar(item)) return i;
        }
        return -1;
    }

    @Override public synchronized ItemStack[] getContents() { return Arrays.copyOf(slots, slots.length); }

    @Override public synchronized boolean contains(Material material, int amount) {
        if (amount <= 0) return true;
        int total = 0;
        for (ItemStack s : slots) if (s != null && s.getType() == material) total += s.getAmount();
        return total >= amount;
    }

    @Override public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (slots[i] == null) return i;
        return -1;
    }

    @Override public synchronized void clear() { Arrays.fill(slots, null); }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    /**
     * The iterator walks a copy of the slots, so its set() changes only that copy, while Bukkit's
     * inventory iterator writes back into the inventory.
     */
    @Override public ListIterator<ItemStack> iterator() { return Arrays.asList(getContents()).listIterator(); }
}
