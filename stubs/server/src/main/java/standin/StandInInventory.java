// Stand-in for the Paper server: an inventory of slots with the server's stacking rules.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

class StandInInventory implements Inventory {
    final ItemStack[] slots;
    final InventoryType type;
    final InventoryHolder holder;
    final Component title;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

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

    @Override public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int toDelete = item.getAmount();
            for (int s = 0; s < slots.length && toDelete > 0; s++) {
                ItemStack there = slots[s];
                if (there == null || !there.isSimilar(item)) continue;
                int take = Math.min(there.getAmount(), toDelete);
                toDelete -= take;
                if (take == there.getAmount()) slots[s] = null; else there.setAmount(there.getAmount() - take);
            }
            if (toDelete > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(toDelete);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override public synchronized ItemStack[] getContents() { return Arrays.copyOf(slots, slots.length); }

    @Override public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public synchronized ItemStack[] getStorageContents() { return Arrays.copyOf(slots, storageSize()); }

    @Override public synchronized void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + storageSize() + " or less");
        for (int i = 0; i < storageSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public synchronized boolean contains(Material material) {
        for (ItemStack s : slots) if (s != null && s.getType() == material) return true;
        return false;
    }

    @Override public synchronized boolean contains(ItemStack item) {
        if (item == null) return false;
        for (ItemStack s : slots) if (item.equals(s)) return true;
        return false;
    }

    @Override public synchronized boolean contains(Material material, int amount) {
        if (amount <= 0) return true;
        int total = 0;
        for (ItemStack s : slots) if (s != null && s.getType() == material) total += s.getAmount();
        return total >= amount;
    }

    @Override public synchronized boolean contains(ItemStack item, int amount) {
        if (item == null) return false;
        if (amount <= 0) return true;
        int count = 0;
        for (ItemStack s : slots) if (item.equals(s)) count++;
        return count >= amount;
    }

    @Override public synchronized boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        if (amount <= 0) return true;
        int total = 0;
        for (ItemStack s : slots) if (item.isSimilar(s)) total += s.getAmount();
        return total >= amount;
    }

    @Override public synchronized int first(Material material) {
        for (int i = 0; i < slots.length; i++) if (slots[i] != null && slots[i].getType() == material) return i;
        return -1;
    }

    @Override public synchronized int first(ItemStack item) {
        if (item == null) return -1;
        for (int i = 0; i < slots.length; i++) if (item.equals(slots[i])) return i;
        return -1;
    }

    @Override public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (slots[i] == null) return i;
        return -1;
    }

    @Override public synchronized boolean isEmpty() {
        for (ItemStack s : slots) if (s != null) return false;
        return true;
    }

    @Override public synchronized void remove(Material material) {
        for (int i = 0; i < slots.length; i++) if (slots[i] != null && slots[i].getType() == material) slots[i] = null;
    }

    @Override public synchronized void remove(ItemStack item) {
        for (int i = 0; i < slots.length; i++) if (slots[i] != null && slots[i].equals(item)) slots[i] = null;
    }

    @Override public synchronized void clear(int index) { slots[index] = null; }
    @Override public synchronized void clear() { Arrays.fill(slots, null); }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public ListIterator<ItemStack> iterator() { return Arrays.asList(getContents()).listIterator(); }
}
