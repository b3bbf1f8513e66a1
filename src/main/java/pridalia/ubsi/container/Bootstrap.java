/*
 * Runs one container: it reads its address and Redis location from the arguments, builds each
 * named service, then loops forever publishing its register. Plain services are created at once,
 * while single ones wait at Status -2. Each publish writes this container's Container under
 * host#port in _usr_, then hands the whole register to Singleton.check.
 */
package pridalia.ubsi.container;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import redis.clients.jedis.Jedis;

import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Register;

public class Bootstrap {

    static String Host;
    static int Port;
    static Map<String, Service> ServiceMap = new HashMap<>();

    static void log(int type, String tips, Object body) {
        System.out.println(LocalDateTime.now() + " " + type + " " + tips + " " + body);
    }

    // Arguments: host port redis-host redis-port, then name=class or name=class:single
    public static void main(String[] args) throws Exception {
        Bootstrap.Host = args[0];
        Bootstrap.Port = Integer.parseInt(args[1]);
        JedisUtil.init(args[2], Integer.parseInt(args[3]));
        for (int i = 4; i < args.length; i++) {
            // Limit 2 keeps any later = in the class part; an argument with no = fails at def[1]
            // and stops startup.
            String[] def = args[i].split("=", 2);
            Service srv = new Service();
            srv.Single = def[1].endsWith(":single");
            srv.ClassName = def[1].replace(":single", "");
            Bootstrap.ServiceMap.put(def[0], srv);
            if (srv.Single) {
                // Singleton.check starts it once no valid container has it.
                srv.Status = -2;
            } else {
                srv.start(def[0]);
            }
        }

        for (long n = 0; ; n++) {
            // With the one-second sleep, n % 5 gives a write about every five seconds, well inside
            // the 15-second validity window; a set FlushRegister forces one on the next tick.
            if (Service.FlushRegister || n % 5 == 0) {
                Service.FlushRegister = false;
                Register.Container ctn = new Register.Container();
                ctn.Timestamp = System.currentTimeMillis();
                for (Map.Entry<String, Service> entry : Bootstrap.ServiceMap.entrySet()) {
                    Register.Service srv = new Register.Service();
                    srv.Status = entry.getValue().Status;
                    ctn.Services.put(entry.getKey(), srv);
                }
                try (Jedis jedis = JedisUtil.getJedis()) {
                    // Writing first means the register passed to check already holds this
                    // container's fresh entry.
                    jedis.hset("_usr_", Bootstrap.Host + "#" + Bootstrap.Port, new Gson().toJson(ctn));
                    Singleton.check(Context.getRegister());
                } catch (Exception e) {
                    // A failure is only logged, and the loop carries on to the next tick.
                    Bootstrap.log(-4, "register", e);
                }
            }
            Thread.sleep(1000);
        }
    }

}
