package br.com.ralronex.redis;

/**
 * Bound from ralronex.redis.mode; chooses which connection factory RedisBaseConfiguration creates.
 */
public enum RedisMode {
    STANDALONE,
    CLUSTER
}
