/*
 * Builds the test environment: a mocked server, a player factory, and form helpers. A static block
 * installs the mock as the server instance, stubs the scheduler so each delayed task runs at once
 * on the calling thread, loads the item and block registries, and starts an HTTP service on a free
 * loopback port. That service records each form-encoded request and answers with cloudStatus and
 * cloudBody. Before each test, the statics are reset, a Config.yml pointing at that service is
 * written, and the plugin goes through init and onLoad. Tests then create players, read the last
 * form shown, and answer it through the listener.
 */
package Org.GalroVia;

import Org.GalroVia.UI.Form_Custom;
import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.block.Block;
import cn.nukkit.command.SimpleCommandMap;
import cn.nukkit.event.player.PlayerFormRespondedEvent;
import cn.nukkit.form.window.FormWindow;
import cn.nukkit.item.Item;
import cn.nukkit.item.enchantment.Enchantment;
import cn.nukkit.level.Level;
import cn.nukkit.plugin.PluginDescription;
import cn.nukkit.plugin.PluginLoader;
import cn.nukkit.plugin.PluginManager;
import cn.nukkit.potion.Potion;
import cn.nukkit.scheduler.ServerScheduler;
import cn.nukkit.scheduler.Task;
import cn.nukkit.utils.Config;
import cn.nukkit.utils.LoginChainData;
import cn.nukkit.utils.MainLogger;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The plugin loaded as the server loads it, in a temporary data folder, over a mocked server
 * whose scheduler runs every task at once, with an answering cloud service on a loopback port.
 */
abstract class PluginTest {

    /**
     * These mocks and collections are static, so they outlive each test and are shared by every
     * subclass, which is why loadPlugin clears them.
     */
    static final Server server = mock(Server.class);
    static final MainLogger logger = mock(MainLogger.class);
    /**
     * A LinkedHashMap keeps players in creation order, and the list assertions in the tests depend
     * on that order.
     */
    static final Map<UUID, Player> online = new LinkedHashMap<>();
    static final List<Map<String, String>> cloudRequests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because tests write these values while the HTTP server's handler thread reads them.
     */
    static volatile int cloudStatus;
    static volatile String cloudBody;
    static final HttpServer cloud;
    static final Level level;

    static {
        try {
            // Sets the private static server field by reflection, so any code that reaches the
            // server statically gets the mock.
            var instance = Server.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, server);
            var scheduler = mock(ServerScheduler.class);
            // Runs each delayed task right away with tick 0 and returns null instead of a handler,
            // so scheduled work has finished before the scheduling call returns.
            when(scheduler.scheduleDelayedTask(any(Task.class), anyInt(), anyBoolean())).thenAnswer(i -> {
                i.<Task>getArgument(0).onRun(0);
                return null;
            });
            when(server.getScheduler()).thenReturn(scheduler);
            when(server.getLogger()).thenReturn(logger);
            when(server.getPluginManager()).thenReturn(mock(PluginManager.class));
            when(server.getCommandMap()).thenReturn(mock(SimpleCommandMap.class));
            // Each keyed config lookup just returns the default it was given.
            when(server.getConfig(anyString(), any())).thenAnswer(i -> i.getArgument(1));
            when(server.getConfig()).thenReturn(new Config());
            when(server.getOnlinePlayers()).thenReturn(online);
            when(server.getPlayerExact(anyString())).thenAnswer(i -> online.values().stream()
                    .filter(p -> p.getName().equals(i.getArgument(0))).findFirst().orElse(null));
            level = mock(Level.class);
            // The block, enchantment, potion, and item registries are filled here, before any test
            // builds items.
            Block.init();
            Enchantment.init();
            Potion.init();
            Item.init();
            // Port 0 lets the system choose a free port, and loadPlugin reads that port back when
            // it writes the cloud address.
            cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            cloud.createContext("/innerapi.php", exchange -> {
                var fields = new HashMap<String, String>();
                // Each request body is split into key=value pairs, with only the values
                // URL-decoded. The limit of 2 keeps any '=' inside a value.
                for (var pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    var kv = pair.split("=", 2);
                    fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                cloudRequests.add(fields);
                var body = cloudBody.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells the exchange that no body follows, which is what happens
                // with the default empty cloudBody.
                exchange.sendResponseHeaders(cloudStatus, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            cloud.start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * JUnit supplies a fresh temporary directory for each test, so no config carries over between
     * tests.
     */
    @TempDir
    Path dataFolder;
    Main main;
    final EventsListener listener = new EventsListener();

    @BeforeEach
    void loadPlugin() throws Exception {
        // All per-test defaults: no players, no recorded calls or requests, and a 404 with an
        // empty body from the cloud.
        online.clear();
        clearInvocations(server, logger);
        cloudRequests.clear();
        cloudStatus = 404;
        cloudBody = "";
        // The config is written before loading, so the plugin uses the local service. Setting
        // retries to 0 means one connection attempt per call.
        Files.writeString(dataFolder.resolve("Config.yml"), "云黑地址: http://127.0.0.1:" + cloud.getAddress().getPort() + "\n重连次数: 0\n");
        load();
    }

    /** Loads the plugin as the server does: init, then onLoad. */
    void load() throws Exception {
        main = new Main();
        // The real plugin.yml is read from the classpath to build the description.
        var description = new PluginDescription(new String(Main.class.getResourceAsStream("/plugin.yml").readAllBytes(), StandardCharsets.UTF_8));
        main.init(mock(PluginLoader.class), server, description, dataFolder.toFile(), dataFolder.resolve("CloudBlacks.jar").toFile());
        main.onLoad();
    }

    /** An online player whose operator state follows setOp. */
    static Player player(String name, boolean op) {
        var p = mock(Player.class);
        // Because setOp stores into this flag and isOp reads it, a change of operator made by the
        // plugin shows up in later checks.
        var isOp = new AtomicBoolean(op);
        // The UUID comes from the name, so the same name always gives the same UUID and replaces
        // the earlier player in the online map.
        var uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        var chain = mock(LoginChainData.class);
        when(chain.getXUID()).thenReturn("xuid-" + name);
        when(chain.getDeviceId()).thenReturn("device-" + name);
        when(p.getName()).thenReturn(name);
        when(p.getUniqueId()).thenReturn(uuid);
        when(p.getLoginChainData()).thenReturn(chain);
        // Every test player reports the same address.
        when(p.getAddress()).thenReturn("127.0.0.2");
        when(p.getLevel()).thenReturn(level);
        when(p.isOp()).thenAnswer(i -> isOp.get());
        doAnswer(i -> {
            isOp.set(i.getArgument(0));
            return null;
        }).when(p).setOp(anyBoolean());
        online.put(uuid, p);
        return p;
    }

    static Form_Custom lastForm(Player p) {
        var captor = ArgumentCaptor.forClass(FormWindow.class);
        verify(p, atLeastOnce()).showFormWindow(captor.capture());
        // The captor's last value is the most recent form shown. It is cast to Form_Custom, so a
        // test that shows another form type gets a ClassCastException.
        return (Form_Custom) captor.getValue();
    }

    /** The player answers the form with the client's JSON answer ("null" closes it). */
    void answer(Player p, Form_Custom form, String json) {
        // The response must be set before the event is fired, because the listener reads it from
        // the form. The form id of 0 is passed as given.
        form.setResponse(json);
        listener.onFormResponded(new PlayerFormRespondedEvent(p, 0, form));
    }
}
