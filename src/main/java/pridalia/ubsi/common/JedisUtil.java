/*
 * Keeps one static Redis pool for the process; init must run before getJedis, which otherwise
 * throws on the null pool.
 */
package pridalia.ubsi.common;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisUtil {

    static JedisPool Pool;

    public static void init(String host, int port) {
        JedisUtil.Pool = new JedisPool(host, port);
    }

    // Closing the Jedis gives it back to the pool.
    public static Jedis getJedis() {
        return JedisUtil.Pool.getResource();
    }

}
