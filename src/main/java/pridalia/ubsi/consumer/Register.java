/*
 * Defines the JSON each container publishes: heartbeat milliseconds, a Deal rank, and each
 * service's Status.
 */
package pridalia.ubsi.consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * Each container stores itself in the Redis hash _usr_: field host#port, value its Container as
 * JSON.
 */
public class Register {

    public static class Container {
        public long Timestamp;
        public long Deal;
        public Map<String, Register.Service> Services = new HashMap<>();

        // A container that has not written its register for 15 seconds is taken as gone.
        public boolean isInvalid(long t) {
            // Example: Timestamp 1000 and t 16001 give 15001, which is invalid; an age of exactly
            // 15000 still counts as valid.
            return t - Timestamp > 15000;
        }
    }

    public static class Service {
        public int Status;
    }

}
