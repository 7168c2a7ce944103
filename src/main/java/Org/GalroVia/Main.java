/*
 * Plugin entry point. onLoad records the data folder path and loads Configs. onEnable then
 * registers the listener and the command named by Configs.cmd. About 100 ticks later, off the main
 * thread, it sends the token and MAC address to the cloud address and logs the outcome by HTTP
 * status code. Delayed is the shared scheduling helper used across the plugin.
 */
package Org.GalroVia;

import cn.nukkit.Server;
import cn.nukkit.plugin.PluginBase;

import java.util.Map;

public class Main extends PluginBase {
    private static String ConfigPath;
    public static final Server nks = Server.getInstance();
    private static Main main;

    /**
     * 当插件启动时执行该函数
     */
    @Override
    public void onEnable() {
        var logger = getLogger();
        logger.info("插件加载成功");
        logger.info("§e作者: §bDevOne §f& §dDevTwo");
        Utils.checkServer();
        // 事件注册
        getServer().getPluginManager().registerEvents(new EventsListener(), this);
        // 命令注册
        getServer().getCommandMap().register(Configs.cmd, new CloudBlacksCommand(Configs.cmd));
        // 延时
        Delayed(() -> {
            logger.info("§6本机MAC地址: "+Utils.getMacAddress());
            // 获取API响应
            try
            {
                // Sends the token and this machine's MAC address to innerapi.php under the
                // configured cloud address.
                var response = Utils.getHttpURLResponse(Map.of("token", Configs.getToken(), "mac", Utils.getMacAddress()), Configs.getCloudAddress() + "/innerapi.php");
                // 检查HTTP状态码
                switch (response.statusCode()) {
                    case 200 -> {
                        if(Configs.debugMode) nks.getLogger().debug("API请求成功");
                    }
                    case 403 -> nks.getLogger().warning("上传失败, 未获取上传权限\n§r\n§e如果您也想为联合封禁做出贡献, 欢迎前往网站§6 https://cloudlist.example §e申请权限\n§r\n");
                    default -> nks.getLogger().error("上传失败, 状态码: " + response.statusCode());
                }
            }
            catch (Exception e)
            {
                // Any exception from the request is logged with its message, and the plugin keeps
                // running.
                getLogger().error("请求失败: " + e.getMessage());
            }

        }, 100, true);
    }

    /**
     * 启动函数,在插件初始化之前执行
     * 初始化静态变量和加载配置
     */
    @Override
    public void onLoad() {
        // Must be set before initLoad, because getConfig builds every file path from it.
        ConfigPath = getDataFolder().getPath();
        main = this;

        Configs.initLoad();
    }

    @Override
    public void onDisable()
    {
        // Cancels this plugin's pending tasks (and those scheduled without an owner, as Main.Delayed
        // schedules them), not the tasks of other plugins.
        getServer().getScheduler().cancelTask(this);
    }

    /**
     * 延时函数
     * @param logic 逻辑
     * @param time 延时tick时间
     * @param async 是否为异步
     */
    public static void Delayed(Runnable logic, int time, boolean async)
    {
        // time is counted in ticks; with async true, logic runs off the main server thread.
        nks.getScheduler().scheduleDelayedTask(new cn.nukkit.scheduler.Task() { @Override public void onRun(int i) { logic.run(); }}, time, async);
    }

    public static String getConfigPath() {
        return ConfigPath;
    }

    public static Main getMain() {
        return main;
    }
}
