package unnamed;

/** Jobs of the push client. */
public class JobScheduler {
    public abstract static class Job implements Runnable {
        public abstract void execute();

        @Override
        public void run() {
            execute();
        }
    }
}
