/*
 * Runs one polling pass over a paged alert feed: up to MAX_PAGES fetches, each from the stored
 * cursor, showing every item before advancing the cursor. Each read or write of State happens
 * under the caller's lock after checking that the run's token is still the stored one, so the pass
 * stops once alerts are disabled or re-enabled with another token. Fetches run outside the lock;
 * 401 or 403 disables alerts, and any other non-200 status ends the pass.
 */
package ir.ixbezo.panel;

import java.net.HttpURLConnection;
import java.util.List;

final class NativeAlertPoll {
    static final int PAGE_SIZE = 10;
    static final int MAX_PAGES = 5;

    private NativeAlertPoll() {}

    interface Fetcher<T> {
        Page<T> fetch(long after) throws Exception;
    }

    interface State<T> {
        String token();
        long cursor();
        void cursor(long value);
        void show(T item);
        void disable();
    }

    static final class Page<T> {
        final int status;
        final long cursor;
        final List<T> items;

        Page(int status, long cursor, List<T> items) {
            this.status = status;
            this.cursor = cursor;
            this.items = items;
        }
    }

    static <T> void run(Object lock, String token, State<T> state, Fetcher<T> fetcher) throws Exception {
        for (int page = 0; page < MAX_PAGES; page += 1) {
            long after;
            synchronized (lock) {
                if (!token.equals(state.token())) {
                    return;
                }
                after = state.cursor();
            }

            Page<T> result = fetcher.fetch(after);
            if (result.status == HttpURLConnection.HTTP_UNAUTHORIZED
                    || result.status == HttpURLConnection.HTTP_FORBIDDEN) {
                synchronized (lock) {
                    if (token.equals(state.token())) {
                        state.disable();
                    }
                }
                return;
            }
            if (result.status != HttpURLConnection.HTTP_OK) {
                return;
            }

            // Items are shown before the cursor is saved, so a pass that stops partway fetches the
            // same page again next time instead of skipping it.
            for (T item : result.items) {
                synchronized (lock) {
                    if (!token.equals(state.token())) {
                        return;
                    }
                    state.show(item);
                }
            }

            long next;
            synchronized (lock) {
                if (!token.equals(state.token())) {
                    return;
                }
                // max keeps the cursor from moving backwards if the server returns an older value.
                next = Math.max(state.cursor(), result.cursor);
                state.cursor(next);
            }

            // Example: after 40, ten items with cursor 50 lead to a fetch from 50; three items, or
            // a cursor still at 40, end the pass.
            if (result.items.size() < PAGE_SIZE || next <= after) {
                return;
            }
        }
    }
}
