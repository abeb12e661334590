package co.mellevel.lib.proxy.core;

public abstract class ProxyLoadTask {

    /**
     * On completion, the parent task is processed with its own listener, so completion climbs
     * the chain of parents.
     */
    protected final OnCompleteListener completeListener = new OnCompleteListener() {
        @Override
        public void onComplete() {
            if (getParent() != null) getParent().process(getParent().completeListener);
        }
    };
    private volatile boolean completed;

    public interface OnCompleteListener {
        void onComplete();
    }

    public void run() {
        process(completeListener);
    }

    protected abstract void process(OnCompleteListener onCompleteListener);
    public abstract ProxyLoadTask getParent();

    /**
     * Completes at most once; later calls are ignored.
     */
    protected void complete() {
        if (completed) {
            return;
        }
        completed = true;
        completeListener.onComplete();
    }
}
