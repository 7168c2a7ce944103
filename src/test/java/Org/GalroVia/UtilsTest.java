/*
 * Tests the plugin's utilities against the harness. It checks that encryption is keyed by the
 * stored token, and that ban end times can move and count down. It checks how management levels
 * limit which players someone may act on. It also follows a ban from form answer to cloud upload,
 * and counts connection retries against a socket that drops every connection.
 */
package Org.GalroVia;

import cn.nukkit.event.player.PlayerLocallyInitializedEvent;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.verify;

class UtilsTest extends PluginTest {

    @Test
    void encryptionIsReversibleDeterministicAndKeyedByTheToken() throws Exception {
        // Encrypting the same text twice must give the same result, and decrypting must return the
        // original text.
        var secret = Utils.encrypt("uuid-1");
        assertEquals("uuid-1", Utils.decrypt(secret));
        assertEquals(secret, Utils.encrypt("uuid-1"));
        // The new token is written first and only takes effect on the load that follows, so the
        // key is taken when the plugin loads.
        Configs.setConfig("Config", "Token", Utils.genRandom32Token());
        load();
        assertNotEquals(secret, Utils.encrypt("uuid-1"));
    }

    @Test
    void banTimesMoveAndCountDown() {
        // The end time is one hour from now. ADD 600 should leave 4200 seconds and DEL 600 should
        // leave 3000, with 2 seconds allowed for clock drift.
        var inAnHour = Utils.secondsToDateTime(3600);
        assertTrue(Math.abs(Utils.secondsLeft(Utils.setDateTime(Utils.TimeType.ADD, inAnHour, 600)) - 4200) <= 2);
        assertTrue(Math.abs(Utils.secondsLeft(Utils.setDateTime(Utils.TimeType.DEL, inAnHour, 600)) - 3000) <= 2);
        // SET applied to the permanent value gives an end time 60 seconds from now.
        assertTrue(Math.abs(Utils.secondsLeft(Utils.setDateTime(Utils.TimeType.SET, "永久", 60)) - 60) <= 2);
        assertTrue(Utils.secondsLeft(Utils.secondsToDateTime(-5)) < 0);
        // 90061 = 86400 + 3600 + 60 + 1, which is one of each unit.
        assertEquals("1天1小时1分钟1秒", Utils.convertSecondsToTime(90061));
    }

    @Test
    void playersCanActOnlyOnLowerLevels() {
        var op = player("Op", true);
        var senior = player("Senior", false);
        var junior = player("Junior", false);
        var plain = player("Plain", false);
        var otherOp = player("OtherOp", true);
        Configs.setPlayerMangentLevel(senior, 2);
        Configs.setPlayerMangentLevel(junior, 1);
        // An op sees every non-op below it but not OtherOp. Senior, at level 2, sees levels 1 and
        // 0. Plain, at level 0, sees nobody. Report targets are everyone online except the
        // reporter, in creation order.
        assertEquals(List.of("Senior", "Junior", "Plain"), Utils.getLowManetLevelPlayerNames(op));
        assertEquals(List.of("Junior", "Plain"), Utils.getLowManetLevelPlayerNames(senior));
        assertEquals(List.of(), Utils.getLowManetLevelPlayerNames(plain));
        assertEquals(List.of("Op", "Senior", "Junior", "OtherOp"), Utils.getAllReportPlayers(plain));
    }

    @Test
    void banUploadSendsTheIdentifiersAndTellsTheOperator() {
        var op = player("Op", true);
        var target = player("Target", false);
        // The login handler runs first so that the target's identifiers are known. The requests it
        // made are then cleared, so index 0 is the upload.
        listener.onPlayerLogin(new PlayerLocallyInitializedEvent(target));
        cloudRequests.clear();
        cloudStatus = 200;
        FormWindows.formBannedPlayer(op);
        // With this nine-element answer, the form sends one upload carrying banned=true and the
        // operator's name.
        answer(op, lastForm(op), "[null,0,0,\"\",0,\"\",\"\",null,true]");

        // Comparing entry sets only checks that these pairs are present, so the request may
        // contain more fields.
        assertTrue(cloudRequests.get(0).entrySet().containsAll(Map.of("type", "upload", "token", Configs.getToken(), "name", "Target",
                "uuid", target.getUniqueId() + "", "xuid", "xuid-Target", "clientid", "device-Target", "ip", "127.0.0.2",
                "banned", "true", "operator", "Op").entrySet()));
        verify(op).sendMessage(contains("上传至云黑"));

        cloudStatus = 403;
        Utils.updateToCloudBlackList("Target", "作弊", true, op);
        verify(op).sendMessage(contains("未获取上传权限"));
    }

    @Test
    void failedConnectionIsTriedAgainTheConfiguredTimes() throws Exception {
        // Two retries means three connections in total: the first attempt plus two retries.
        Configs.setConfig("Config", "重连次数", 2);
        load();
        var accepted = new AtomicInteger();
        // The thread accepts each connection and closes it at once, so every attempt fails. The
        // thread ends when closing the socket makes accept throw.
        try (var socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        var connection = socket.accept();
                        accepted.incrementAndGet();
                        connection.close();
                    }
                } catch (IOException ignored) {
                }
            }).start();
            assertThrows(IOException.class, () -> Utils.getHttpURLResponse(Map.of("token", "t"), "http://127.0.0.1:" + socket.getLocalPort() + "/innerapi.php"));
        }
        // The count is read after the socket is closed, when no more attempts can arrive.
        assertEquals(3, accepted.get());
    }
}
