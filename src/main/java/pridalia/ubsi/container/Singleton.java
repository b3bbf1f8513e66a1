/*
 * Coordinates services across the containers listed in a shared register. It auto-starts local
 * services in status -2 that no valid container has active. When a service flagged Single is
 * active in two or more valid containers, the container ranked first by deal count stops its local
 * copy. check is the entry point: it scans Bootstrap.ServiceMap against one timestamp, starts the
 * collected services on a background thread, then runs checkMore for each active single service;
 * starts and stops set Service.FlushRegister, and lockStart takes or releases a Redis key per
 * service name holding this host#port.
 */
package pridalia.ubsi.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Register;

class Singleton {

    /**
     * Returns false when the context has no register yet, so an unknown register counts as no
     * active copy anywhere.
     */
    static boolean hasActive(String name) {
        Map<String, Register.Container> reg = Context.getRegister();
        if (reg == null) {
            return false;
        }
        return Singleton.hasActive(name, reg, System.currentTimeMillis());
    }

    static boolean hasActive(String name, Map<String, Register.Container> reg, long t) {
        for (Register.Container ctn : reg.values()) {
            // Containers that isInvalid reports at time t are skipped, so a stale entry cannot
            // make a service look active.
            if (ctn.isInvalid(t)) {
                continue;
            }
            Register.Service srv = ctn.Services.get(name);
            if (srv == null) {
                continue;
            }
            // Statuses 1 and -1 both count as active here and in checkMore.
            if (srv.Status == 1 || srv.Status == -1) {
                return true;
            }
        }
        return false;
    }

    // Takes (lock == true) or releases the start lock of a service in Redis
    static boolean lockStart(String name, boolean lock) {
        try (Jedis jedis = JedisUtil.getJedis()) {
            String key = "_uss_" + name;
            String value = Bootstrap.Host + "#" + Bootstrap.Port;
            if (lock) {
                // SET NX returns null when the key already exists, meaning another holder has the
                // lock. Its 60-second expiry, set in the same call, clears a lock whose holder
                // never releases it.
                String res = jedis.set(key, value, SetParams.setParams().nx().ex(60));
                if (res == null) {
                    return false;
                }
            } else {
                try {
                    // Release only shortens the key's lifetime to one second instead of deleting
                    // it; a failure here is swallowed, so release still returns true.
                    jedis.expire(key, 1);
                } catch (Exception ignored) {
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    static void check(Map<String, Register.Container> reg) {

        if (reg == null) {
            return;
        }

        Map<String, Service> srvs = new HashMap<>();
        Set<String> names = new HashSet<>();
        // One timestamp is shared by every validity check in this pass, including those inside
        // checkMore.
        long t = System.currentTimeMillis();
        for (Map.Entry<String, Service> entry : Bootstrap.ServiceMap.entrySet()) {
            String name = entry.getKey();
            Service srv = entry.getValue();
            // A -2 service is queued for start only when no valid container reports it active, and
            // it then skips the singleton check.
            if (srv.Status == -2 && !Singleton.hasActive(name, reg, t)) {
                srvs.put(name, srv);
                continue;
            }
            if (srv.Single && (srv.Status == 1 || srv.Status == -1)) {
                names.add(name);
            }
        }

        if (!srvs.isEmpty()) {
            // Starts run one after another on a new thread so check returns at once; an exception
            // from one start does not stop the rest.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, Service> entry : srvs.entrySet()) {
                        String name = entry.getKey();
                        Service srv = entry.getValue();
                        try {
                            if (srv.start(name)) {
                                Service.FlushRegister = true;
                            }
                        } catch (Exception e) {
                            // A failed start marks the service 0 with a timestamp in seconds and
                            // requests a register flush.
                            srv.TimeStatus = (int) (System.currentTimeMillis() / 1000);
                            srv.Status = 0;
                            Service.FlushRegister = true;
                            Bootstrap.log(-4, "auto-start " + name, e);
                        }
                    }
                }
            }).start();
        }

        if (!names.isEmpty()) {
            for (String name : names) {
                Singleton.checkMore(name, reg, t);
            }
        }
    }

    static class SrvDeal {
        String container;
        long deal;
    }

    // If a singleton service runs in several containers, the one with the highest deal count stops its copy
    static void checkMore(String name, Map<String, Register.Container> reg, long t) {
        List<Singleton.SrvDeal> has = new ArrayList<>();
        for (Map.Entry<String, Register.Container> entry : reg.entrySet()) {
            Register.Container ctn = entry.getValue();
            if (ctn.isInvalid(t)) {
                continue;
            }
            Register.Service srv = ctn.Services.get(name);
            if (srv == null) {
                continue;
            }
            if (srv.Status == 1 || srv.Status == -1) {
                Singleton.SrvDeal deal = new Singleton.SrvDeal();
                deal.container = entry.getKey();
                deal.deal = ctn.Deal;
                has.add(deal);
            }
        }

        // With zero or one active copy there is nothing to resolve.
        if (has.size() < 2) {
            return;
        }

        // Sorts by deal descending, with ties broken by container name ascending, so containers
        // reading the same register choose the same first entry; for example deals A=5, B=9, C=9
        // sort as B, C, A and only B stops.
        Collections.sort(has, (a, b) -> {
            if (a.deal == b.deal) {
                return a.container.compareTo(b.container);
            }
            return a.deal > b.deal ? -1 : 1;
        });

        String self = Bootstrap.Host + "#" + Bootstrap.Port;
        Singleton.SrvDeal dirty = has.get(0);
        // Only the container at the head of the list stops its copy; every other container returns
        // and keeps running it.
        if (!self.equals(dirty.container)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looked up again on the thread because the map entry may have been removed after
                // the check.
                Service srv = Bootstrap.ServiceMap.get(name);
                if (srv == null) {
                    return;
                }
                Bootstrap.log(-3, "stop-singleton", name);
                try {
                    if (srv.stop(name)) {
                        srv.TimeStatus = (int) (System.currentTimeMillis() / 1000);
                        // Status -2 after a successful stop lets a later check auto-start this
                        // service once no other container has it active.
                        srv.Status = -2;
                        Service.FlushRegister = true;
                    }
                } catch (Exception e) {
                    Bootstrap.log(-4, "stop-singleton " + name, e);
                }
            }
        }).start();
    }

}
