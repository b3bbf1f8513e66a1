/*
 * Holds one service's class, mode, live instance and the Status that Bootstrap publishes. For
 * single services, start holds a Singleton start lock around both the check for an active copy
 * elsewhere and the reflective no-arg construction, and releases it in finally even when
 * construction throws.
 */
package pridalia.ubsi.container;

class Service {

    /**
     * Read and cleared by Bootstrap's loop, which publishes on its next tick when this is set.
     */
    static volatile boolean FlushRegister;

    String ClassName;
    boolean Single;
    volatile int Status;
    volatile int TimeStatus;
    Object Instance;

    // A class that can't be created throws.
    boolean start(String name) throws Exception {
        if (Single && !Singleton.lockStart(name, true)) {
            return false;
        }
        try {
            if (Single && Singleton.hasActive(name)) {
                return false;
            }
            Instance = Class.forName(ClassName).getConstructor().newInstance();
            TimeStatus = (int) (System.currentTimeMillis() / 1000);
            Status = 1;
            return true;
        } finally {
            if (Single) {
                Singleton.lockStart(name, false);
            }
        }
    }

    boolean stop(String name) throws Exception {
        if (Instance instanceof AutoCloseable) {
            ((AutoCloseable) Instance).close();
        }
        Instance = null;
        return true;
    }

}
