/*
 * Feeds posted updates to one consumer in posting order, under the object's lock.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * Delivers updates on the posting thread; one posted during a delivery is delivered after it.
 */
class DefaultUpdateBatcher implements UpdateBatcher {

    private final Consumer<ModelUpdate> consumer;
    private final Queue<ModelUpdate> queue = new ArrayDeque<>();
    private boolean delivering;

    DefaultUpdateBatcher(Consumer<ModelUpdate> consumer) {
        this.consumer = consumer;
    }

    @Override
    public synchronized void post(ModelUpdate update) {
        queue.add(update);
        // The lock is reentrant, so only the delivering thread gets here while delivering; its
        // update waits in the queue for the loop below.
        if (delivering) {
            return;
        }
        delivering = true;
        try {
            while (!queue.isEmpty()) {
                consumer.accept(queue.remove());
            }
        } finally {
            // Reset even when the consumer throws; updates still queued then wait for the next
            // post.
            delivering = false;
        }
    }
}
