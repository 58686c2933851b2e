// Stand-in for the Paper server: an attribute value of a living entity.
package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

final class StandInAttribute implements AttributeInstance {
    private final Attribute attribute;
    private final double defaultValue;
    private double base;

    StandInAttribute(Attribute attribute) {
        this.attribute = attribute;
        this.defaultValue = switch (attribute) {
            case MAX_HEALTH -> 20;
            case MOVEMENT_SPEED -> 0.1;
            case FLYING_SPEED -> 0.4;
            case ATTACK_DAMAGE -> 1;
            case ARMOR -> 0;
        };
        this.base = defaultValue;
    }

    @Override public Attribute getAttribute() { return attribute; }
    @Override public double getBaseValue() { return base; }
    @Override public void setBaseValue(double value) { base = value; }
    @Override public double getValue() { return base; }
    @Override public double getDefaultValue() { return defaultValue; }
}
