package br.com.ralronex.redis;

import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * An application's bean of this type supplies the serializer for every cache value.
 */
public interface CacheSerializerGenerator {
    RedisSerializer<Object> generate();
}
