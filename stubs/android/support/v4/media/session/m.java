// Stand-in for the support library's playback state and its builder.
package android.support.v4.media.session;

/**
 * Keeps state, position, actions, active item and error message only; no speed, update time,
 * buffered position or custom actions, so toString prints fewer fields than the library's.
 */
public class m {
    private final int state;
    private final long position;
    private final long actions;
    private final long activeQueueItemId;
    private final String errorMessage;

    private m(a builder) {
        state = builder.state;
        position = builder.position;
        actions = builder.actions;
        activeQueueItemId = builder.activeQueueItemId;
        errorMessage = builder.errorMessage;
    }

    public int a() {
        return state;
    }

    @Override
    public String toString() {
        return "PlaybackState {state=" + state + ", position=" + position + ", actions=" + actions
                + ", active item id=" + activeQueueItemId + ", error=" + errorMessage + "}";
    }

    public static class a {
        private int state;
        private long position;
        private long actions;
        private long activeQueueItemId = -1;
        private String errorMessage;

        public a() {}

        public a(m source) {
            state = source.state;
            position = source.position;
            actions = source.actions;
            activeQueueItemId = source.activeQueueItemId;
            errorMessage = source.errorMessage;
        }

        public a a(int state, long position) {
            this.state = state;
            this.position = position;
            return this;
        }

        public a a(long actions) {
            this.actions = actions;
            return this;
        }

        public a b(long activeQueueItemId) {
            this.activeQueueItemId = activeQueueItemId;
            return this;
        }

        public a a(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public m a() {
            return new m(this);
        }
    }
}
