/*
 * Callback for banner load results. It comes with one shared no-op implementation, which wrappers
 * install at construction and on clear so that callbacks have something to call until a real
 * listener is set.
 */
package ad.wrapper;

/**
 * バーナー広告ラッパーリスナ
 */
public interface AdListener {

    void onLoadFinished(boolean success);

    final class NoOpListener implements AdListener {

        @Override
        public void onLoadFinished(boolean success) {

        }
    }

    final class DefaultListeners {
        private DefaultListeners() {
        }

        static final DefaultListeners instance = new DefaultListeners();
        private static final NoOpListener noOpListener = new NoOpListener();

        public NoOpListener getNoOpListener() {
            return noOpListener;
        }
    }

    DefaultListeners defaults = DefaultListeners.instance;
}
