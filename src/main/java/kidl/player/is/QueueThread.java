package kidl.player.is;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One background thread that runs posted runnables in order. It starts itself, and a runnable
 * that throws is logged and does not stop the ones after it.
 */
public class QueueThread extends Thread {

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    public QueueThread(String name) {
        super(name);
        setDaemon(true);
        start();
    }

    public void postRunnable(Runnable runnable) {
        queue.add(runnable);
    }

    @Override
    public void run() {
        while (true) {
            Runnable runnable;
            try {
                runnable = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable e) {
                Log.e("QueueThread", getName() + ": " + e);
            }
        }
    }
}
