/*
 * Lazily creates executors and caches them by PoolKey; SharedExecutor always runs tasks on one
 * three-thread pool stored under key (3, "default") and created on first use.
 */
package async;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutorHolder {
    public static class PoolKey {
        public final int id;
        public final String name;

        public PoolKey(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || PoolKey.class != obj.getClass()) {
                return false;
            }
            PoolKey poolKey = (PoolKey) obj;
            if (this.id != poolKey.id) {
                return false;
            }
            return this.name.equals(poolKey.name);
        }

        @Override
        public int hashCode() {
            // Mixes the name hash with id times 31; equal keys give equal hashes, as the HashMap
            // lookup requires.
            return this.name.hashCode() + (this.id * 31);
        }
    }

    public static class SharedExecutor implements Executor {
        public static Map<PoolKey, Executor> pools = new HashMap<>();

        @Override
        public void execute(Runnable runnable) {
            Executor executor;
            PoolKey poolKey = new PoolKey(3, "default");
            // Lookup and creation share the class lock so two first calls cannot each create a
            // pool; the task itself is submitted outside the lock.
            synchronized (SharedExecutor.class) {
                executor = (Executor) pools.get(poolKey);
                if (executor == null) {
                    executor = Executors.newFixedThreadPool(3);
                    pools.put(poolKey, executor);
                }
            }
            executor.execute(runnable);
        }
    }
}
