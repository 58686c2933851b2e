// Stand-in for the Paper server API.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
