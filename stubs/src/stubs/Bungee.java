// Stand-in for a BungeeCord proxy (none can be had here): the real PluginManager of bungeecord-api loads plugins/ and
// calls onLoad(); only the logger, the plugins folder and the plugin manager do real work, every other member is empty.
package stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class Bungee extends ProxyServer {

    private final Logger logger = Logger.getLogger("Bungee");
    private final PluginManager pluginManager = new PluginManager(this);

    public static void main(String[] args) {
        Bungee proxy = new Bungee();
        ProxyServer.setInstance(proxy);
        // BungeeCord calls enablePlugins after loadPlugins; this stub stops after loadPlugins, so
        // onEnable never runs.
        proxy.getPluginManager().detectPlugins(proxy.getPluginsFolder());
        proxy.getPluginManager().loadPlugins();
        System.out.println("System class path: " + Arrays.toString(((URLClassLoader) ClassLoader.getSystemClassLoader()).getURLs()));
    }

    @Override public Logger getLogger() { return this.logger; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public PluginManager getPluginManager() { return this.pluginManager; }

    /**
     * Both give null here, while BungeeCord returns its name and version text.
     */
    @Override public String getName() { return null; }
    @Override public String getVersion() { return null; }
    @Override public String getTranslation(String name, Object... args) { return null; }
    /**
     * These give null here, where BungeeCord returns collections that are empty when no one is
     * connected.
     */
    @Override public Collection<ProxiedPlayer> getPlayers() { return null; }
    @Override public ProxiedPlayer getPlayer(String name) { return null; }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    @Override public Map<String, ServerInfo> getServers() { return null; }
    @Override public ServerInfo getServerInfo(String name) { return null; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void stop() { }
    @Override public void stop(String reason) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return null; }
    @Override public String getGameVersion() { return null; }
    @Override public int getProtocolVersion() { return 0; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    @Override public CommandSender getConsole() { return null; }
    /**
     * Null here, so a plugin that schedules a task during onLoad would fail in this stub but not
     * on BungeeCord.
     */
    @Override public TaskScheduler getScheduler() { return null; }
    @Override public int getOnlineCount() { return 0; }
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    @Override public Collection<String> getDisabledCommands() { return null; }
    @Override public ProxyConfig getConfig() { return null; }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
}
