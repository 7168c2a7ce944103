/*
 * Checks a plugin life cycle over the shared test harness. A fresh start writes default settings
 * with a 32-character token, and a reload keeps that token. Enabling registers the configured
 * command and sends the token to the cloud, where a refusal is logged as a warning. Disabling
 * cancels only this plugin's tasks.
 */
package Org.GalroVia;

import cn.nukkit.utils.Config;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

class MainTest extends PluginTest {

    @Test
    void startWritesDefaultsKeepsTokenRegistersCommandAndAsksTheCloud() throws Exception {
        var config = new Config(dataFolder.resolve("Config.yml").toFile(), Config.YAML);
        var token = config.getString("Token");
        assertEquals(32, token.length());
        assertEquals("cloudban", config.getString("指令"));
        assertEquals("申诉请加入群聊: xxx", config.getString("封禁备注"));

        // A second load reads the Config.yml the first load wrote, so the token must come back
        // unchanged rather than being generated again.
        load();
        assertEquals(token, Configs.getToken());

        // A 403 from the cloud makes the token check fail, and this should produce the warning
        // verified below.
        cloudStatus = 403;
        main.onEnable();
        verify(server.getCommandMap()).register(eq("cloudban"), any(CloudBlacksCommand.class));
        assertEquals(token, cloudRequests.get(0).get("token"));
        verify(logger).warning(contains("未获取上传权限"));

        main.onDisable();
        // Cancelling all tasks would also stop other plugins' work, so the test requires that only
        // this plugin's tasks are cancelled.
        verify(server.getScheduler()).cancelTask(main);
        verify(server.getScheduler(), never()).cancelAllTasks();
    }
}
