/*
 * Describes one reward that can carry commands, items or both, plus a chance, an optional
 * permission and a time window. The commands list decides the command text: addCommand and
 * setCommands point content at its first entry, and getContent returns commands.get(0) whenever
 * the list is not empty. isCommand turns true whenever a command is added, and false when items
 * are added while no command exists. chance always passes through normalizeChance, so it is kept
 * in [0, 1].
 */
package org.bralevan.axocore.core.module.afkzone.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.inventory.ItemStack;

/**
 * Modelo de una recompensa en una zona AFK
 * Soporta tanto comandos como objetos.
 */
public class AfkZoneReward {
    
    private int id;
    private boolean isCommand;
    /**
     * Single-string form of the reward. In command mode, setContent also replaces the command list
     * with this value.
     */
    private String content;
    private List<String> commands;
    private List<ItemStack> items;
    private double chance;
    private String permission;
    private long minTime; // en milisegundos
    private long maxTime; // en milisegundos Long.MAX_VALUE = sin límite
    
    /**
     * Both lists are created before setContent because setContent writes into commands. With
     * isCommand true and non-blank content, the list starts with that one command, untrimmed.
     */
    public AfkZoneReward(int id, boolean isCommand, String content, double chance) {
        this.id = id;
        this.isCommand = isCommand;
        this.commands = new ArrayList<>();
        this.items = new ArrayList<>();
        setContent(content);
        this.chance = normalizeChance(chance);
        this.minTime = 0;
        this.maxTime = Long.MAX_VALUE;
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public boolean isCommand() {
        return isCommand;
    }
    
    public void setCommand(boolean command) {
        this.isCommand = command;
    }
    
    public String getContent() {
        // The first command is preferred so that the result stays in step after setCommands or
        // addCommand. Otherwise the raw content is returned, which may be null.
        if (!commands.isEmpty()) {
            return commands.get(0);
        }
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
        // Null or blank content in command mode leaves the existing commands untouched, so
        // getContent keeps returning the old first command. Unlike addCommand, this path does not
        // trim.
        if (isCommand && content != null && !content.isBlank()) {
            this.commands.clear();
            this.commands.add(content);
        }
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        // Builds a new list through addCommand, which drops null and blank entries and trims the
        // rest: [" say hi ", "", null] becomes ["say hi"]. An empty result sets content to "" and
        // leaves isCommand unchanged.
        this.commands = new ArrayList<>();
        if (commands != null) {
            for (String command : commands) {
                addCommand(command);
            }
        }
        this.content = this.commands.isEmpty() ? "" : this.commands.get(0);
    }

    public void addCommand(String command) {
        if (command == null || command.isBlank()) return;
        this.commands.add(command.trim());
        this.content = this.commands.get(0);
        // Any added command switches the reward to command mode, even when it already holds items.
        this.isCommand = true;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public void setItems(List<ItemStack> items) {
        this.items = new ArrayList<>();
        if (items != null) {
            for (ItemStack item : items) {
                addItem(item);
            }
        }
        if (!this.items.isEmpty() && this.commands.isEmpty()) {
            this.isCommand = false;
        }
    }

    public void addItem(ItemStack item) {
        // Null and air stacks are skipped. clone stores a copy, so later changes to the caller's
        // stack do not reach the reward.
        if (item == null || item.getType().isAir()) return;
        this.items.add(item.clone());
        if (this.commands.isEmpty()) {
            this.isCommand = false;
        }
    }

    public boolean hasCommands() {
        return !commands.isEmpty();
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public boolean hasContent() {
        return hasCommands() || hasItems();
    }
    
    public double getChance() {
        return chance;
    }
    
    public void setChance(double chance) {
        this.chance = normalizeChance(chance);
    }
    
    public String getPermission() {
        return permission;
    }
    
    public void setPermission(String permission) {
        this.permission = permission;
    }
    
    public long getMinTime() {
        return minTime;
    }
    
    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }
    
    public long getMaxTime() {
        return maxTime;
    }
    
    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }
    
    /**
     * Verifica si la recompensa pasa el check de probabilidad
     */
    public boolean passesChance() {
        // Math.random returns values in [0, 1), so a chance of 0 never passes and a chance of 1
        // always passes.
        return Math.random() < this.chance;
    }
    
    /**
     * Verifica si el tiempo actual está dentro del rango permitido
     */
    public boolean isTimeValid(long currentTotalTime) {
        // Both ends are inclusive. The defaults, 0 and Long.MAX_VALUE, accept any non-negative
        // time.
        return currentTotalTime >= minTime && currentTotalTime <= maxTime;
    }

    /**
     * Resumen legible para GUIs.
     */
    public String getSummary() {
        // Examples: 2 diamonds and 1 torch give "2x diamond, 1x torch". One command "say hi" gives
        // "Comando: /say hi". Three commands give "3 Comandos". Items and commands together give
        // both counts. A reward with neither falls through to "Recompensa #id".
        if (hasItems() && !hasCommands()) {
            List<String> itemSummaries = new ArrayList<>();
            for (ItemStack item : items) {
                if (item == null || item.getType().isAir()) continue;
                itemSummaries.add(item.getAmount() + "x " + item.getType().name().toLowerCase(Locale.ROOT));
            }
            return itemSummaries.isEmpty() ? "Objetos" : String.join(", ", itemSummaries);
        }

        if (hasCommands() && !hasItems()) {
            if (commands.size() == 1) return "Comando: /" + commands.get(0);
            return commands.size() + " Comandos";
        }

        if (hasCommands() && hasItems()) {
            return items.size() + " Objetos y " + commands.size() + " Comandos";
        }

        return "Recompensa #" + id;
    }

    // Valores mayores que 1 se interpretan como porcentaje; el resultado queda en [0, 1]
    private double normalizeChance(double chance) {
        // Examples: 50 gives 0.5, 150 gives 1.0 after clamping, -3 gives 0.0, and exactly 1 stays
        // 1.0, meaning certain rather than 1 percent.
        double normalized = chance > 1.0D ? chance / 100.0D : chance;
        return Math.max(0.0D, Math.min(1.0D, normalized));
    }
}
