// Stand-in for the Paper server API.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
    String getDescription();
    List<String> getAuthors();
    List<String> getPluginDependencies();
    List<String> getPluginSoftDependencies();
    String getAPIVersion();
    default String getDisplayName() { return getName() + " v" + getVersion(); }
}
