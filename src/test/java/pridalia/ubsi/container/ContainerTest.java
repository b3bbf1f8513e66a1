/*
 * Tests the container against an in-process jedismock Redis server. The pool is made once per
 * class; before each test the interceptors are reset, all keys are flushed and Bootstrap's static
 * state is cleared with host h and port 1, so h#1 is this container's own register key. Helpers
 * write other containers' registers with a chosen Deal, age and job Status, put single services
 * into ServiceMap, and poll for a Status, so a change made after check returns is still seen.
 */
package pridalia.ubsi.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.fppt.jedismock.RedisServer;
import com.github.fppt.jedismock.operations.server.MockExecutor;
import com.github.fppt.jedismock.server.Response;
import com.github.fppt.jedismock.server.ServiceOptions;
import com.google.gson.Gson;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Register;

public class ContainerTest {

    static RedisServer Server;

    @BeforeClass
    public static void startRedis() throws Exception {
        ContainerTest.Server = RedisServer.newRedisServer().start();
        JedisUtil.init(ContainerTest.Server.getHost(), ContainerTest.Server.getBindPort());
    }

    @Before
    public void reset() {
        // Drops any interceptor an earlier test installed, such as the failing EXPIRE one.
        ContainerTest.Server.setOptions(ServiceOptions.defaultOptions());
        try (Jedis jedis = JedisUtil.getJedis()) {
            jedis.flushAll();
        }
        Bootstrap.ServiceMap.clear();
        Bootstrap.Host = "h";
        Bootstrap.Port = 1;
    }

    // Writes the register of a container that reports job with the given Status.
    static void container(String key, long deal, long age, int status) {
        Register.Container ctn = new Register.Container();
        // Age in milliseconds backdates the heartbeat; 16000 is past the 15000 limit, so that
        // container counts as invalid.
        ctn.Timestamp = System.currentTimeMillis() - age;
        ctn.Deal = deal;
        ctn.Services.put("job", new Register.Service());
        ctn.Services.get("job").Status = status;
        try (Jedis jedis = JedisUtil.getJedis()) {
            jedis.hset("_usr_", key, new Gson().toJson(ctn));
        }
    }

    static Service service(String name, String cls, int status) {
        Service srv = new Service();
        srv.ClassName = cls;
        srv.Single = true;
        srv.Status = status;
        Bootstrap.ServiceMap.put(name, srv);
        return srv;
    }

    static boolean reaches(Service srv, int status) throws InterruptedException {
        // At most 50 checks 100 ms apart, about five seconds, returning as soon as the Status
        // matches.
        for (int i = 0; i < 50 && srv.Status != status; i++) {
            Thread.sleep(100);
        }
        return srv.Status == status;
    }

    @Test
    public void mainPublishesRegisterAndStartsSingle() throws Exception {
        // Own address h#1, the mock Redis, then one single service whose class has a public no-arg
        // constructor.
        String[] args = {"h", "1", ContainerTest.Server.getHost(), "" + ContainerTest.Server.getBindPort(),
                "job=java.lang.Object:single"};
        Thread main = new Thread(() -> {
            try {
                Bootstrap.main(args);
            } catch (Exception ignored) {
            }
        });
        main.start();
        int status = 0;
        // Polls the published h#1 entry until job reports 1, meaning main's check started it with
        // no other container present.
        for (int i = 0; i < 50 && status != 1; i++) {
            Thread.sleep(100);
            Register.Container ctn = Context.getRegister().get("h#1");
            status = ctn == null ? 0 : ctn.Services.get("job").Status;
        }
        // The interrupt breaks Thread.sleep in main's loop; the exception ends main and is
        // swallowed, so join returns.
        main.interrupt();
        main.join();
        assertEquals(1, status);
    }

    @Test
    public void lockStartIsTakenOnce() {
        assertTrue(Singleton.lockStart("job", true));
        assertFalse(Singleton.lockStart("job", true));
        Singleton.lockStart("job", false);
        try (Jedis jedis = JedisUtil.getJedis()) {
            long ttl = jedis.pttl("_uss_job");
            // Releasing leaves _uss_job in place with a positive TTL of at most 1000 ms.
            assertTrue(ttl > 0 && ttl <= 1000);
            jedis.del("_uss_job");
        }
        // A lock taken while EXPIRE fails still expires.
        ContainerTest.Server.setOptions(ServiceOptions.withInterceptor((state, cmd, params) ->
                "expire".equalsIgnoreCase(cmd) ? Response.error("ERR down") : MockExecutor.proceed(state, cmd, params)));
        // With every EXPIRE answered by an error, a positive TTL shows the lock's expiry does not
        // rest on a separate EXPIRE call.
        Singleton.lockStart("job", true);
        try (Jedis jedis = JedisUtil.getJedis()) {
            assertTrue(jedis.ttl("_uss_job") > 0);
        }
    }

    @Test
    public void startWaitsWhileAnotherContainerHasIt() throws Exception {
        Service srv = ContainerTest.service("job", "java.lang.Object", -2);
        // o#2 is fresh and reports job at 1, so start must refuse.
        ContainerTest.container("o#2", 0, 0, 1);
        assertFalse(srv.start("job"));
        // Backdating o#2 by 16 s makes it invalid, so its Status 1 no longer blocks.
        ContainerTest.container("o#2", 0, 16000, 1);
        // The release keeps the lock one more second.
        Thread.sleep(1100);
        assertTrue(srv.start("job"));
        assertEquals(1, srv.Status);
    }

    @Test
    public void duplicateStopsOnlyInFirstContainer() throws Exception {
        Service srv = ContainerTest.service("job", "java.lang.Object", 1);
        ContainerTest.container("h#1", 0, 0, 1);
        // o#2 with Deal 9 ranks above h#1 with Deal 0, so h#1 is not first and its copy stays at 1
        // after 300 ms.
        ContainerTest.container("o#2", 9, 0, 1);
        Singleton.check(Context.getRegister());
        Thread.sleep(300);
        assertEquals(1, srv.Status);
        // Same Deal: the smaller key comes first.
        ContainerTest.container("o#2", 0, 0, 1);
        Singleton.check(Context.getRegister());
        assertTrue(ContainerTest.reaches(srv, -2));
        // Sets the copy running again so the next round can show another stop to -2.
        srv.Status = 1;
        // The higher Deal comes first whatever the key.
        ContainerTest.container("h#1", 5, 0, 1);
        // a#2 sorts before h#1 by key, yet h#1's Deal 5 beats the 0 of a#2 and o#2.
        ContainerTest.container("a#2", 0, 0, 1);
        Singleton.check(Context.getRegister());
        assertTrue(ContainerTest.reaches(srv, -2));
    }

    @Test
    public void checkRestartsOrphanAndMarksFailedStart() throws Exception {
        Service srv = ContainerTest.service("job", "java.lang.Object", -2);
        Service bad = ContainerTest.service("bad", "no.Such", -2);
        // o#2 still lists job as running but is 16 s old, so job counts as orphaned and both local
        // single services are started.
        ContainerTest.container("o#2", 0, 16000, 1);
        Singleton.check(Context.getRegister());
        assertTrue(ContainerTest.reaches(srv, 1));
        // no.Such cannot be loaded, so its start fails and bad ends at Status 0 instead of staying
        // at -2.
        assertTrue(ContainerTest.reaches(bad, 0));
    }

}
