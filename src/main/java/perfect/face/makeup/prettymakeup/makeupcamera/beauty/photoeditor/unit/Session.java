/*
 * A closeable handle whose close throws no checked exception. NONE is a shared handle that does
 * nothing. SessionHolder keeps at most one session. Replacing one that is still held only logs a
 * warning, and the earlier session is dropped without being closed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import com.pf.common.utility.Log;

public interface Session extends AutoCloseable {
    /**
     * close方法应该是Autoclosable的实现
     * close implement
     */
    @Override
    void close();

    Session NONE = new Session() {
        @Override
        public void close() {  }
    };

    final class SessionHolder implements Session {
        private Session session;

        public void setSession(Session session) {
            // The warning carries an exception for its stack trace, but nothing is thrown and the
            // old session is overwritten unclosed.
            if (this.hasSession()) {
                Log.warn("BusySession#Holder", "[set]", new IllegalStateException("Previous session is not closed."));
            }

            this.session = session;
        }

        /** Holds the given session (same as setSession). */
        public void set(Session session) {
            setSession(session);
        }

        public boolean hasSession() {
            return this.session != null;
        }

        /** The held session; {@link Session#NONE} while none is held. */
        public Session getSession() {
            final Session held = this.session;
            // Callers never get null, so close can be called on the result without a check.
            return held != null ? held : Session.NONE;
        }

        @Override
        public void close() {
            if (this.hasSession()) {
                this.session.close();
                // Clearing the field makes a second close do nothing.
                this.session = null;
            }

        }
    }
}
