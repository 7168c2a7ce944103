/*
 * Tests the command's permission rules and the admin subcommand, using mocked players and a mocked
 * op CommandSender.
 */
package Org.GalroVia;

import cn.nukkit.command.CommandSender;
import cn.nukkit.utils.Config;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class CloudBlacksCommandTest extends PluginTest {

    private final CloudBlacksCommand command = new CloudBlacksCommand("cloudban");

    /**
     * Plain is seeded with an encrypted UUID, a permanent ban, a history line and a report, so
     * each menu has an entry. Of the seven subcommands, the op gets five forms and two chest
     * windows (history and reports). Plain is refused six times and gets only the report form.
     */
    @Test
    void everySubcommandOpensItsFormForManagersAndOnlyReportForOthers() {
        var op = player("Op", true);
        var plain = player("Plain", false);
        var uuid = plain.getUniqueId() + "";
        Configs.playerDates.put("Plain", new HashMap<>(Map.of("UUID", Utils.encrypt(uuid))));
        Configs.addBannedPlayers(uuid, new HashMap<>(Map.of("封禁玩家", "Plain", "封禁时间", "永久")));
        Configs.addPlayerBannedHistory(uuid, "记录");
        Configs.addReportPlayers(uuid, new HashMap<>(Map.of("玩家名称", "Plain")));

        for (var sub : List.of("ban", "kick", "warn", "time", "history", "reports", "report")) {
            command.execute(op, "cloudban", new String[]{sub});
            command.execute(plain, "cloudban", new String[]{sub});
        }
        verify(op, times(5)).showFormWindow(any());
        verify(op, times(2)).addWindow(any());
        verify(plain, times(6)).sendMessage(contains("没有权限"));
        verify(plain, times(1)).showFormWindow(any());
    }

    @Test
    void adminSetsTheCoManagerLevel() {
        var mod = player("Mod", false);
        player("Plain", false);
        var console = mock(CommandSender.class);
        when(console.isOp()).thenReturn(true);

        command.execute(console, "cloudban", new String[]{"admin", "Mod", "x"});
        verify(console).sendMessage(contains("整数"));
        command.execute(console, "cloudban", new String[]{"admin", "Nobody", "2"});
        verify(console).sendMessage(contains("不在线"));
        command.execute(console, "cloudban", new String[]{"admin", "Mod", "2"});
        // The level is read back from Playerdatas.yml on disk, so the test checks that it was
        // saved and not only held in memory.
        var levels = (Map<?, ?>) new Config(dataFolder.resolve("Playerdatas.yml").toFile(), Config.YAML).get("协管玩家");
        assertEquals(2, levels.get("Mod"));

        // Mod is not op, so opening the ban menu shows that the new level grants the rights;
        // Plain, at level 0, is online below Mod.
        command.execute(mod, "cloudban", new String[]{"ban"});
        assertEquals("§d封禁菜单", lastForm(mod).getTitle());
    }
}
