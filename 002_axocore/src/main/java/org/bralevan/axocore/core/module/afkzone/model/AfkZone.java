/*
 * Holds one AFK zone's settings: two corner locations that form a block-aligned box, the reward
 * interval and roll count, display toggles and text templates, and the zone's reward list. The
 * constructor gives default values to every field except pos1, pos2, enterCommand and exitCommand,
 * which stay null. So a new zone is incomplete until both corners are set. isComplete gates
 * getCenter and isInZone, which return null and false until pos1 and pos2 are in the same world.
 * Setters store values as given, with no range or format checks.
 */
package org.bralevan.axocore.core.module.afkzone.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;

/**
 * Modelo de una zona AFK
 */
public class AfkZone {
    
    /**
     * The zone key. setName replaces it with no uniqueness or null check in this class.
     */
    private String name;
    /**
     * pos1 and pos2 are opposite corners in either order. isInZone takes the min and max on each
     * axis, and getCenter averages them, so swapping the corners gives the same box and the same
     * centre.
     */
    private Location pos1;
    private Location pos2;
    /**
     * Defaults to true. isInZone does not read this flag, so a caller that must skip disabled
     * zones has to test it separately.
     */
    private boolean enabled;
    
    // Configuración de recompensas
    private long rewardInterval; // en milisegundos
    /**
     * Defaults to 1. Nothing here rejects zero or negative values.
     */
    private int rollAmount;
    
    // Configuración visual - BossBar
    private boolean bossbarEnabled;
    /**
     * Colour and overlay are stored as plain names ("GREEN", "PROGRESS"), not enum values, and
     * nothing in this class checks that they name a valid constant.
     */
    private String bossbarText;
    private String bossbarColor;
    private String bossbarOverlay;
    
    // Configuración visual - ActionBar
    private boolean actionbarEnabled;
    
    // Configuración visual - Title
    private boolean titleEnabled;
    
    // Configuración de sonidos
    private boolean soundsEnabled;

    // -----------------------------------------------------------------
    // Configuración de partículas
    // -----------------------------------------------------------------
    private boolean particlesEnabled;
    /**
     * The particle name is a string like the bossbar fields, with the defaults "FLAME", a count of
     * 1 and an offset of 0.15, and particles start disabled.
     */
    private String particleType;
    private int particleCount;
    private double particleOffset;
    
    // Límite anti-alt
    private int maxAccountsPerIp;
    
    // Mensajes personalizados
    private String enterMessage;
    /**
     * Tokens such as %prefix%, %time% and %elapsed% stay in the text as written, and this class
     * never replaces them.
     */
    private String exitMessage;
    private String rewardMessage;
    
    // Visuales mostrados al jugador mientras permanece dentro de la zona AFK
    private String inZoneTitle;
    private String inZoneSubtitle;
    /**
     * Unlike the title and subtitle, this one defaults to an empty string.
     */
    private String inZoneActionbar;
    
    // Comandos ejecutados al entrar/salir
    private String enterCommand;
    /**
     * The enter and exit commands have no default and stay null until set.
     */
    private String exitCommand;
    
    // Recompensas
    private List<AfkZoneReward> rewards;
    
    public AfkZone(String name) {
        this.name = name;
        this.enabled = true;
        this.rewardInterval = 300000; // 5 minutos por defecto
        this.rollAmount = 1;
        this.bossbarEnabled = true;
        this.actionbarEnabled = true;
        this.titleEnabled = true;
        this.soundsEnabled = true;
        this.particlesEnabled = false;
        this.particleType = "FLAME";
        this.particleCount = 1;
        this.particleOffset = 0.15D;
        this.maxAccountsPerIp = 5;
        this.enterMessage = "%prefix% <#86EFAC>Entraste a la zona AFK.</#86EFAC> <#D1D5DB>Recompensa en <#FACC15>%time%</#FACC15>.</#D1D5DB>";
        this.exitMessage = "%prefix% <#D1D5DB>Saliste de la zona AFK.</#D1D5DB> <gray>Tiempo:</gray> <#FACC15>%elapsed%</#FACC15>";
        this.rewardMessage = "%prefix% <#86EFAC>Recompensa AFK entregada.</#86EFAC> <gray>Tiempo:</gray> <#FACC15>%time%</#FACC15>";
        this.inZoneTitle = "<#5EEAD4><bold>Zona AFK</bold></#5EEAD4>";
        this.inZoneSubtitle = "<#D1D5DB>Siguiente recompensa: <#FACC15>%time%</#FACC15></#D1D5DB>";
        this.inZoneActionbar = "";
        this.bossbarText = "<#5EEAD4>AFK</#5EEAD4> <dark_gray>|</dark_gray> <#D1D5DB>Siguiente recompensa:</#D1D5DB> <#FACC15>%time%</#FACC15>";
        this.bossbarColor = "GREEN";
        this.bossbarOverlay = "PROGRESS";
        // This is a mutable list, and getRewards hands out this same object.
        this.rewards = new ArrayList<>();
    }
    
    // Getters y Setters
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public Location getPos1() {
        return pos1;
    }
    
    /**
     * The Location reference is kept as given, not copied. Changing that Location object
     * afterwards moves the corner.
     */
    public void setPos1(Location pos1) {
        this.pos1 = pos1;
    }
    
    public Location getPos2() {
        return pos2;
    }
    
    public void setPos2(Location pos2) {
        this.pos2 = pos2;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public long getRewardInterval() {
        return rewardInterval;
    }
    
    public void setRewardInterval(long rewardInterval) {
        this.rewardInterval = rewardInterval;
    }
    
    public int getRollAmount() {
        return rollAmount;
    }
    
    public void setRollAmount(int rollAmount) {
        this.rollAmount = rollAmount;
    }
    
    public boolean isBossbarEnabled() {
        return bossbarEnabled;
    }
    
    public void setBossbarEnabled(boolean bossbarEnabled) {
        this.bossbarEnabled = bossbarEnabled;
    }
    
    public boolean isActionbarEnabled() {
        return actionbarEnabled;
    }
    
    public void setActionbarEnabled(boolean actionbarEnabled) {
        this.actionbarEnabled = actionbarEnabled;
    }
    
    public boolean isTitleEnabled() {
        return titleEnabled;
    }
    
    public void setTitleEnabled(boolean titleEnabled) {
        this.titleEnabled = titleEnabled;
    }
    
    public boolean isSoundsEnabled() {
        return soundsEnabled;
    }
    
    public void setSoundsEnabled(boolean soundsEnabled) {
        this.soundsEnabled = soundsEnabled;
    }
    
    public boolean isParticlesEnabled() {
        return particlesEnabled;
    }

    public void setParticlesEnabled(boolean particlesEnabled) {
        this.particlesEnabled = particlesEnabled;
    }

    public String getParticleType() {
        return particleType;
    }

    public void setParticleType(String particleType) {
        this.particleType = particleType;
    }

    public int getParticleCount() {
        return particleCount;
    }

    public void setParticleCount(int particleCount) {
        this.particleCount = particleCount;
    }

    public double getParticleOffset() {
        return particleOffset;
    }

    public void setParticleOffset(double particleOffset) {
        this.particleOffset = particleOffset;
    }

    public int getMaxAccountsPerIp() {
        return maxAccountsPerIp;
    }
    
    public void setMaxAccountsPerIp(int maxAccountsPerIp) {
        this.maxAccountsPerIp = maxAccountsPerIp;
    }
    
    public String getEnterMessage() {
        return enterMessage;
    }
    
    public void setEnterMessage(String enterMessage) {
        this.enterMessage = enterMessage;
    }
    
    public String getExitMessage() {
        return exitMessage;
    }
    
    public void setExitMessage(String exitMessage) {
        this.exitMessage = exitMessage;
    }
    
    public String getRewardMessage() {
        return rewardMessage;
    }
    
    public void setRewardMessage(String rewardMessage) {
        this.rewardMessage = rewardMessage;
    }

    public String getInZoneTitle() {
        return inZoneTitle;
    }

    public void setInZoneTitle(String inZoneTitle) {
        this.inZoneTitle = inZoneTitle;
    }

    public String getInZoneSubtitle() {
        return inZoneSubtitle;
    }

    public void setInZoneSubtitle(String inZoneSubtitle) {
        this.inZoneSubtitle = inZoneSubtitle;
    }

    public String getInZoneActionbar() {
        return inZoneActionbar;
    }

    public void setInZoneActionbar(String inZoneActionbar) {
        this.inZoneActionbar = inZoneActionbar;
    }
    
    public String getBossbarText() {
        return bossbarText;
    }
    
    public void setBossbarText(String bossbarText) {
        this.bossbarText = bossbarText;
    }
    
    public String getBossbarColor() {
        return bossbarColor;
    }
    
    public void setBossbarColor(String bossbarColor) {
        this.bossbarColor = bossbarColor;
    }
    
    public String getBossbarOverlay() {
        return bossbarOverlay;
    }
    
    public void setBossbarOverlay(String bossbarOverlay) {
        this.bossbarOverlay = bossbarOverlay;
    }
    
    public String getEnterCommand() {
        return enterCommand;
    }
    
    public void setEnterCommand(String enterCommand) {
        this.enterCommand = enterCommand;
    }
    
    public String getExitCommand() {
        return exitCommand;
    }
    
    public void setExitCommand(String exitCommand) {
        this.exitCommand = exitCommand;
    }
    
    /**
     * Returns the live list, so adding or removing through it changes the zone directly.
     */
    public List<AfkZoneReward> getRewards() {
        return rewards;
    }
    
    /**
     * Keeps the caller's list reference as given. A null argument makes getRewards return null.
     */
    public void setRewards(List<AfkZoneReward> rewards) {
        this.rewards = rewards;
    }
    
    /**
     * Verifica si la zona tiene las posiciones configuradas en el mismo mundo
     */
    public boolean isComplete() {
        // Objects.equals compares the World objects and treats two null worlds as equal, so two
        // corners that both lack a world still count as complete.
        return pos1 != null && pos2 != null && Objects.equals(pos1.getWorld(), pos2.getWorld());
    }

    /**
     * Calcula el centro cúbico de la zona.
     *
     * @return centro de la zona o null si la zona está incompleta
     */
    public Location getCenter() {
        // Example: x corners 10 and 15 give (10 + 15) / 2.0 + 0.5 = 13.0, the middle of blocks 10
        // to 15, which span 10.0 to 16.0. Y corners 64 and 64 give 64.5, the middle of block 64.
        // Dividing by 2.0 instead of 2 keeps the half for odd sums.
        if (!isComplete()) {
            return null;
        }

        // getBlockX and the other block getters floor the coordinates, so fractional corner
        // positions count by the block they are in.
        return new Location(
                pos1.getWorld(),
                ((pos1.getBlockX() + pos2.getBlockX()) / 2.0D) + 0.5D,
                ((pos1.getBlockY() + pos2.getBlockY()) / 2.0D) + 0.5D,
                ((pos1.getBlockZ() + pos2.getBlockZ()) / 2.0D) + 0.5D
        );
    }
    
    /**
     * Verifica si un location está dentro de la zona (cubo)
     */
    public boolean isInZone(Location location) {
        // The world is checked first, so a location in another world is rejected without comparing
        // coordinates.
        if (!isComplete() || !Objects.equals(location.getWorld(), pos1.getWorld())) {
            return false;
        }
        
        // Sorting each axis into min and max lets the corners be given in any order.
        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());
        
        // Bounds are inclusive on block coordinates. With x corners 10 and 15, a player at x 15.9
        // (block 15) is inside and one at 16.0 is outside, while x -0.5 floors to block -1.
        return location.getBlockX() >= minX && location.getBlockX() <= maxX &&
               location.getBlockY() >= minY && location.getBlockY() <= maxY &&
               location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
    }
}
