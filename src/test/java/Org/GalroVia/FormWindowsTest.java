/*
 * Answers real menus from FormWindows and checks what ends up in Configs: report counts, ban time
 * changes and history paging.
 */
package Org.GalroVia;

import Org.GalroVia.UI.FakeInventoryChest;
import cn.nukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

class FormWindowsTest extends PluginTest {

    @Test
    void reportsAreStoredAndCounted() {
        var target = player("Target", false);
        var first = player("Reporter1", false);
        var second = player("Reporter2", false);
        FormWindows.formReportPlayer(first);
        // The answer picks index 0 in the first two elements, which the test expects to name
        // Target, leaves both text fields empty and turns the toggle off.
        answer(first, lastForm(first), "[0,0,\"\",\"\",false]");
        assertEquals("1", Configs.getReportInfoByPlayer(target.getUniqueId() + "", "举报次数"));
        FormWindows.formReportPlayer(second);
        answer(second, lastForm(second), "[0,0,\"刷屏\",\"\",true]");
        assertEquals("2", Configs.getReportInfoByPlayer(target.getUniqueId() + "", "举报次数"));
        assertEquals("Target", Configs.getReportInfoByPlayer(target.getUniqueId() + "", "玩家名称"));
        // The second report, with the toggle on, leaves the reporter recorded as anonymous while
        // the count keeps growing.
        assertEquals("匿名", Configs.getReportInfoByPlayer(target.getUniqueId() + "", "举报人"));
    }

    @Test
    void banTimeChangeIsConfirmedOnlyWhenATimeChanged() {
        var op = player("Op", true);
        Configs.addBannedPlayers("uuid-a", new HashMap<>(Map.of("封禁玩家", "Forever", "封禁时间", "永久")));
        Configs.addBannedPlayers("uuid-b", new HashMap<>(Map.of("封禁玩家", "Timed", "封禁时间", Utils.secondsToDateTime(60))));
        FormWindows.formSetPlayerBanInfo(op);
        var form = lastForm(op);
        var names = ((cn.nukkit.form.element.ElementDropdown) form.getElements().get(0)).getOptions();
        // Options are looked up by name because the test does not fix the dropdown order. A
        // permanent ban answers with the permanently banned message and never with text built from
        // a null.
        answer(op, form, "[" + names.indexOf("Forever") + ",0,\"60\"]");
        verify(op).sendMessage(contains("已被永久封禁"));
        verify(op, never()).sendMessage(contains("已null"));
        answer(op, form, "[" + names.indexOf("Timed") + ",0,\"60\"]");
        // Only the timed ban gets the add confirmation, with index 0 of the second element as the
        // add choice.
        verify(op).sendMessage(contains("已增加玩家 Timed"));
    }

    @Test
    void historyPagesReachEveryKnownPlayer() {
        var op = player("Op", true);
        for (int i = 0; i < 20; i++) Configs.playerDates.put("P" + i, new HashMap<>(Map.of("UUID", Utils.encrypt("uuid-" + i))));
        Configs.addPlayerBannedHistory("uuid-0", "记录");
        FormWindows.formQueryPlayerHistory(op, 0, 18);
        var captor = ArgumentCaptor.forClass(Inventory.class);
        verify(op).addWindow(captor.capture());
        // With 20 known players and 0, 18 passed for the first page, the last chest slot, 26, must
        // carry an action, which the test name ties to reaching players past the first page.
        assertTrue(((FakeInventoryChest) captor.getValue()).getSlots().contains(26));
    }
}
