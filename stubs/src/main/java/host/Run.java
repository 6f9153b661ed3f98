/* The host runner (the host's part, nothing more): loads a data file into the store, starts the server replacement, creates the plug-in, fires its event and prints what it did. */
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;

public class Run {

    /** Drives one kind of plug-in; the class is host.<Kind>Driver. */
    public interface Driver {
        void drive(JSONObject spec, Object plugin) throws Exception;
    }

    private static final StringBuilder OUT = new StringBuilder();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: host.Run <data file>");
            System.exit(2);
        }
        System.out.print(run(args[0]));
        System.exit(0);
    }

    public static void println(String line) {
        OUT.append(line).append('\n');
    }

    public static String run(String path) throws Exception {
        return run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField));
    }

    /** Runs the data file's plug-in and returns everything printed. */
    public static synchronized String run(JSONObject spec) throws Exception {
        OUT.setLength(0);
        String base = Server.start();
        Server.reset(spec.getJSONObject("server"));
        Map<String, String> props = defaults(base);
        JSONObject given = spec.getJSONObject("properties");
        if (given != null) {
            given.forEach((k, v) -> props.put(k, v == null ? null : v.toString().replace("${server}", base)));
        }
        props.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
        Store.reset();
        Store.load(spec.getJSONObject("store"));
        RequestContext context = new RequestContext();
        JSONObject user = spec.getJSONObject("user");
        if (user != null) {
            context.setCurrUserId(user.getLongValue("id"));
        }
        RequestContext.set(context);
        String kind = spec.getString("kind");
        String pluginClass = spec.getString("plugin");
        println("run " + kind + (pluginClass == null ? "" : " " + pluginClass));
        try {
            Object plugin = pluginClass == null ? null : Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            Driver driver = (Driver) Class.forName("host." + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Driver")
                    .getDeclaredConstructor().newInstance();
            driver.drive(spec, plugin);
        } catch (Throwable t) {
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
            println("error: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        int open = kd.bos.algo.DataSet.release();
        if (open > 0) {
            println("unclosed DataSets: " + open);
        }
        println("store changes:");
        Store.changes().forEach(c -> println("  " + c));
        println("server calls:");
        Server.calls().forEach(c -> println("  " + c));
        return OUT.toString();
    }

    /** The code's own system properties, pointed at the server replacement. */
    static Map<String, String> defaults(String base) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("yrpg.fi.em.slhly.url", base + "/hly/");
        p.put("yrpg.fi.em.slhly.url.clientId", TravelService.CLIENT_ID);
        p.put("yrpg.fi.em.slhly.url.securet", TravelService.SECRET);
        p.put("yrpg.imagesys.home", base);
        p.put("yrpg.fi.em.midhly.url", base + "/mid/closebill?signature=");
        p.put("yrpg.fi.em.hly.pushenddateurl", base + "/mid/pushEndDate");
        p.put("yrpg.fi.em.slhly.checkurl", base + "/mid/checkOrderStatus?signature=");
        p.put("yrpg.fi.em.slhly.falseurl", base + "/mid/checkFailedPush?signature=");
        p.put("yrpg.fi.em.meetingurl", base + "/meeting");
        p.put("yrpg.fi.em.meetingclient_id", "yrpg-meeting");
        p.put("yrpg.fi.em.meetingsign_key", "yrpg-meeting-key");
        return p;
    }
}
