// Part of the media session stand-in: the queue item type, which the session class inherits, since a
// class can't declare a member named like itself and the code names the item e.e.
package android.support.v4.media.session;

public interface QueueItems {
    final class e {
        private final android.support.v4.media.i description;
        private final long queueId;

        public e(android.support.v4.media.i description, long queueId) {
            this.description = description;
            this.queueId = queueId;
        }

        public android.support.v4.media.i a() {
            return description;
        }

        public long b() {
            return queueId;
        }
    }
}
