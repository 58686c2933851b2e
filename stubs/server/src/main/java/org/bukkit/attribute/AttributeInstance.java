// Stand-in for the Paper server API.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
