package cachefixture;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;

/**
 * Declares caches in each way that auto-scan reads; kept outside br.com.ralronex so the example's
 * scan does not find it. find() numbers its real calls, so a cached answer shows.
 */
@CacheConfig(cacheNames = "configured")
public class LibraryService {
    private final AtomicInteger calls = new AtomicInteger();

    @Cacheable("books")
    public String find(String id) {
        return id + "#" + calls.incrementAndGet();
    }

    @CachePut(cacheNames = "authors")
    public String save(String id) {
        return id;
    }

    @CacheEvict(value = "loans")
    public void evict(String id) {
    }
}
