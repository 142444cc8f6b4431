package br.com.ralronex.redis;

import java.util.Map;

import org.springframework.data.redis.cache.RedisCacheConfiguration;

/**
 * Supplies per-cache settings to the cache manager, derived from the given defaults.
 */
public interface CacheConfigurationGenerator {
    Map<String, RedisCacheConfiguration> generate(RedisCacheConfiguration defaults);
}
