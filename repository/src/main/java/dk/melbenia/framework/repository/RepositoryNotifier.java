package dk.melbenia.framework.repository;

/**
 * Interface defining methods for notifying and preemption capable repositories.
 * 
 */
public interface RepositoryNotifier {
    /**
     * BaseRepository stores listeners weakly, so callers must keep a strong reference.
     */
    void addListener(RepositoryListener listener);
    void removeListener(RepositoryListener listener);
}
