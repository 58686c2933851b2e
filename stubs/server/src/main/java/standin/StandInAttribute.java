// Stand-in for the Paper server: an attribute value of a living entity.
package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

final class StandInAttribute implements AttributeInstance {
    private final double value;

    StandInAttribute(Attribute attribute) {
        this.value = switch (attribute) {
            case MAX_HEALTH -> 20;
            case MOVEMENT_SPEED -> 0.1;
            case FLYING_SPEED -> 0.4;
            case ATTACK_DAMAGE -> 1;
            case ARMOR -> 0;
        };
    }

    @Override public double getValue() { return value; }
}
