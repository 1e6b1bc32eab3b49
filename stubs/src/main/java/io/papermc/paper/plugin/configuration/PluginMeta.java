/*
 * Stand-in for Paper's PluginMeta: what plugin.yml declares.
 */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getVersion();
}
