/*
 * Rebuilds every container's register from the Redis hash _usr_, decoding each JSON value into a
 * Register.Container keyed by its host#port field.
 */
package pridalia.ubsi.consumer;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import redis.clients.jedis.Jedis;

import pridalia.ubsi.common.JedisUtil;

public class Context {

    // Null when Redis can't be read.
    public static Map<String, Register.Container> getRegister() {
        try (Jedis jedis = JedisUtil.getJedis()) {
            Map<String, Register.Container> reg = new HashMap<>();
            Gson gson = new Gson();
            for (Map.Entry<String, String> entry : jedis.hgetAll("_usr_").entrySet()) {
                reg.put(entry.getKey(), gson.fromJson(entry.getValue(), Register.Container.class));
            }
            return reg;
        } catch (Exception e) {
            // Any connection or JSON error discards the partial map; an empty hash still gives an
            // empty map, not null.
            return null;
        }
    }

}
