/*
 * Builds the Redis wiring from properties: a Lettuce connection factory in standalone or cluster
 * mode, and, each behind its own property set to "true", a Redis-backed cache manager, a
 * reflection-based per-cache configuration generator and a RedisTemplate. The factory picked by
 * ralronex.redis.mode is the one the cache manager and template receive. The generator bean, when
 * present, reaches the cache manager through an Optional parameter. Cache keys and template keys
 * are both prefixed with spring.application.name, so several applications can share one Redis
 * without key clashes.
 */
package br.com.ralronex.redis;

import br.com.ralronex.core.config.MappingConverters;
import br.com.ralronex.redis.autoconfigure.ReflectionBasedCacheConfigurationGenerator;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.BatchStrategies;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
@EnableConfigurationProperties(RalronexRedisProperties.class)
public class RedisBaseConfiguration {

    @Configuration
    @EnableCaching
    @ConditionalOnProperty(
            name = "ralronex.redis.cache.enabled",
            havingValue = "true"
    )
    static class CacheEnablerConfiguration {
        /**
         * Combines a writer, a value serializer, shared defaults and optional per-cache overrides
         * into one manager. Keys get the prefix "<application>:<cache>:". For example, application
         * "orders", cache "users" and key "42" are stored as "orders:users:42", and each entry
         * expires after the configured default TTL unless a per-cache configuration overrides it.
         */
        @Bean
        public CacheManager cacheManager(LettuceConnectionFactory redisConnectionFactory,
                                         RalronexRedisProperties ralronexRedisProperties,
                                         @Value("${spring.application.name}") String applicationName,
                                         Optional<CacheConfigurationGenerator> cacheConfigurationGenerator,
                                         Optional<CacheSerializerGenerator> serializerGenerator) {
            // The non-locking writer writes without a lock key. Cache clears go through SCAN in
            // batches of batchSize rather than one KEYS call, so clearing a large cache does not
            // block Redis on a single command.
            RedisCacheWriter cacheWriter = RedisCacheWriter.nonLockingRedisCacheWriter(redisConnectionFactory,
                    BatchStrategies.scan(ralronexRedisProperties.getCache().getBatchSize()));

            // A CacheSerializerGenerator bean replaces the default serializer. Without one, the
            // generic Jackson serializer stores the class name with each value, so cached objects
            // read back as their original types.
            RedisSerializer<Object> serializer = serializerGenerator.map(CacheSerializerGenerator::generate)
                    .orElse(new GenericJackson2JsonRedisSerializer());

            RedisCacheConfiguration defaultCacheConfig = RedisCacheConfiguration.defaultCacheConfig()
                    .computePrefixWith(cacheName ->
                            "%s:%s:".formatted(applicationName, cacheName))
                    .entryTtl(ralronexRedisProperties.getCache().getDefaultTtl())
                    .serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(new StringRedisSerializer()))
                    .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(serializer));

            // The generator receives the finished defaults, so per-cache configurations can keep
            // the prefix and serializers while changing only fields such as the TTL. With no
            // generator the map is empty and every cache uses the defaults.
            Map<String, RedisCacheConfiguration> cacheConfigurations = cacheConfigurationGenerator
                    .map(generator -> generator.generate(defaultCacheConfig))
                    .orElseGet(HashMap::new);

            // Statistics let hit, miss and put counts be read per cache. The initial
            // configurations create their caches at startup, and any other cache name is created
            // on first use with the defaults.
            return RedisCacheManager
                    .builder(cacheWriter)
                    .cacheDefaults(defaultCacheConfig)
                    .withInitialCacheConfigurations(cacheConfigurations)
                    .enableStatistics()
                    .build();
        }
    }

    /**
     * Created only when auto-scan is enabled. The cache manager then uses it, with the scanned
     * package, the application name and the default TTL, to build per-cache configurations.
     */
    @Bean
    @ConditionalOnProperty(name = "ralronex.redis.cache.auto-scan.enabled", havingValue = "true")
    public CacheConfigurationGenerator reflectionBasedCacheConfigurationGenerator(
            RalronexRedisProperties properties,
            @Value("${spring.application.name}") String applicationName) {
        var packagesToScan = properties.getCache().getAutoScan().getBasePackages();
        // A blank base-package setting falls back to "br.com.ralronex".
        return new ReflectionBasedCacheConfigurationGenerator(StringUtils.defaultIfBlank(packagesToScan, "br.com.ralronex"), applicationName, properties.getCache().getDefaultTtl());
    }

    /**
     * Exactly one of the two factories is created, chosen by ralronex.redis.mode. Any other value,
     * or none, creates no factory here.
     */
    @Bean
    @ConditionalOnProperty(name = "ralronex.redis.mode", havingValue = "STANDALONE")
    public LettuceConnectionFactory redisConnectionFactory(RedisProperties redisProperties, RalronexRedisProperties ralronexRedisProperties) {

        // spring.data.redis.timeout wins. The ralronex command timeout applies only when that one
        // is unset.
        var config = LettuceClientConfiguration.builder()
                .commandTimeout(Optional.ofNullable(redisProperties.getTimeout())
                        .orElse(ralronexRedisProperties.getCommandTimeout()))
                .shutdownTimeout(ralronexRedisProperties.getShutdownTimeout());

        configureSsl(ralronexRedisProperties, config);

        // Host, port and credentials come from the standard spring.data.redis properties. No pool
        // is configured here, unlike the cluster factory.
        var standaloneConfiguration = new RedisStandaloneConfiguration(redisProperties.getHost(), redisProperties.getPort());
        standaloneConfiguration.setUsername(redisProperties.getUsername());
        standaloneConfiguration.setPassword(redisProperties.getPassword());
        return new LettuceConnectionFactory(
                standaloneConfiguration, config.build());
    }

    @Bean
    @ConditionalOnProperty(name = "ralronex.redis.mode", havingValue = "CLUSTER")
    public LettuceConnectionFactory redisClusterConnectionFactory(RedisProperties redisProperties, RalronexRedisProperties ralronexRedisProperties) {

        // The pool limits apply only to the cluster factory. testOnBorrow validates each
        // connection before it is handed out, at the cost of an extra round trip.
        GenericObjectPoolConfig<?> poolConfig = new GenericObjectPoolConfig<>();
        poolConfig.setMaxTotal(ralronexRedisProperties.getCluster().getPoolMaxTotal());
        poolConfig.setMaxIdle(ralronexRedisProperties.getCluster().getPoolMaxIdle());
        poolConfig.setMinIdle(ralronexRedisProperties.getCluster().getPoolMinIdle());
        poolConfig.setTestOnBorrow(ralronexRedisProperties.getCluster().getTestOnBorrow());

        LettucePoolingClientConfiguration.LettucePoolingClientConfigurationBuilder configBuilder = LettucePoolingClientConfiguration.builder()
                .commandTimeout(Optional.ofNullable(redisProperties.getTimeout())
                        .orElse(ralronexRedisProperties.getCommandTimeout()))
                .shutdownTimeout(ralronexRedisProperties.getShutdownTimeout())
                .poolConfig(poolConfig);

        configureSsl(ralronexRedisProperties, configBuilder);

        // An empty node list falls back to a single seed node built from the standard host and
        // port, for example "localhost:6379". The client discovers the other cluster members from
        // that seed.
        var hosts = ralronexRedisProperties.getCluster().getNodes().isEmpty() ? List.of(String.format("%s:%s", redisProperties.getHost(), redisProperties.getPort())) : ralronexRedisProperties.getCluster().getNodes();
        var clusterConfiguration = new RedisClusterConfiguration(hosts);
        clusterConfiguration.setUsername(redisProperties.getUsername());
        clusterConfiguration.setPassword(redisProperties.getPassword());
        return new LettuceConnectionFactory(
                clusterConfiguration, configBuilder.build());
    }

    /**
     * Changes the given builder in place, so it must run before build(). The pooling builder is a
     * subclass, so both factories share this logic. Peer verification can only be switched off
     * when SSL is on; with useSsl false the second flag has no effect.
     */
    private void configureSsl(RalronexRedisProperties ralronexRedisProperties, LettuceClientConfiguration.LettuceClientConfigurationBuilder configBuilder) {
        if (ralronexRedisProperties.getUseSsl()) {
            var sslConfig = configBuilder
                    .useSsl();

            if (ralronexRedisProperties.getDisablePeerVerification()) {
                sslConfig.disablePeerVerification();
            }
        }
    }

    /**
     * Created only when ralronex.redis.template.enabled is "true". It uses whichever
     * RedisConnectionFactory is in the context.
     */
    @Bean
    @ConditionalOnProperty(name = "ralronex.redis.template.enabled", havingValue = "true")
    public RedisTemplate<?, ?> redisTemplate(RedisConnectionFactory factory, @Value("${spring.application.name}") String applicationName) {
        RedisTemplate<?, ?> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);

        var prefix = "%s:".formatted(applicationName);

        // Adds the prefix on write and strips it on read, so callers see plain keys. For example,
        // in application "orders", key "user:1" is stored as "orders:user:1" and read back as
        // "user:1". A stored key without the prefix is returned unchanged.
        var keySerializer = new StringRedisSerializer() {

            @Override
            public byte[] serialize(String key) {
                return super.serialize(prefix + key);
            }

            @Override
            public String deserialize(byte[] bytes) {
                final String key = super.deserialize(bytes);
                if ((key != null) && key.startsWith(prefix)) {
                    return key.substring(prefix.length());
                }
                return key;
            }
        };

        ObjectMapper objectMapper = MappingConverters.configureObjectMapper(new ObjectMapper());
        // Writes each non-final value's type as a JSON property, so values stored through this
        // template are read back as their original classes rather than as maps.
        objectMapper.activateDefaultTyping(objectMapper.getPolymorphicTypeValidator(), ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY);

        template.setKeySerializer(keySerializer);
        // Hash field names also go through the prefixing serializer, so each field is stored with
        // the application prefix too.
        template.setHashKeySerializer(keySerializer);
        template.setValueSerializer(new GenericJackson2JsonRedisSerializer(objectMapper));

        return template;
    }
}
