/*
 * Checks RedisBaseConfiguration from the outside: which connection factory it builds for each mode
 * and how properties shape it, how caching stores, expires and counts entries, how generator beans
 * and auto-scan change the caches, and how the template prefixes keys. The connection tests
 * inspect the factory's configuration and open a connection only in the first case. The cache and
 * template tests write to a live Redis and first remove their application's keys. Each cache test
 * uses its own application name so that its keys stay apart.
 */
package br.com.ralronex.redis;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.example.ExampleApplication.Holiday;
import br.com.ralronex.redis.autoconfigure.ReflectionBasedCacheConfigurationGenerator;

import cachefixture.LibraryService;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Runs RedisBaseConfiguration as an application joins it, against the Redis on localhost:6379.
 */
class RedisBaseConfigurationTest {

    /**
     * Spring Boot's Redis auto-configuration is included so that the spring.data.redis properties
     * and the StringRedisTemplate used for checks are present.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
            .withUserConfiguration(RedisBaseConfiguration.class);

    /**
     * SSL is turned off because the local Redis speaks plain text; runs that leave use-ssl unset
     * expect it on.
     */
    private final ApplicationContextRunner standalone = runner
            .withPropertyValues("ralronex.redis.mode=STANDALONE", "ralronex.redis.use-ssl=false");

    /**
     * Caching on, for the application named, with the test service as a bean.
     */
    private ApplicationContextRunner cache(String applicationName) {
        // LibraryService is registered as a bean so that calls go through the caching proxy; 60s
        // is the TTL the cache tests expect to see.
        return standalone.withPropertyValues("spring.application.name=" + applicationName,
                        "ralronex.redis.cache.enabled=true", "ralronex.redis.cache.default-ttl=60s")
                .withBean(LibraryService.class);
    }

    /**
     * Removes the application's keys, so that no earlier run's values remain.
     */
    private static StringRedisTemplate cleanRedis(ApplicationContext context, String applicationName) {
        var redis = context.getBean(StringRedisTemplate.class);
        redis.delete(redis.keys(applicationName + ":*"));
        return redis;
    }

    @Test
    void standaloneConnectsToSpringHostAndAppliesTimeoutAndSslRules() {
        standalone.withPropertyValues("spring.data.redis.host=127.0.0.1", "ralronex.redis.command-timeout=3s").run(context -> {
            var factory = context.getBean(LettuceConnectionFactory.class);
            assertThat(factory.getHostName()).isEqualTo("127.0.0.1");
            try (var connection = factory.getConnection()) {
                // A live PING proves that the host came from spring.data.redis.host.
                assertThat(connection.ping()).isEqualTo("PONG");
            }
            assertThat(factory.getClientConfiguration().getCommandTimeout()).isEqualTo(Duration.ofSeconds(3));
            assertThat(factory.getClientConfiguration().isUseSsl()).isFalse();
        });
        // When spring.data.redis.timeout is set, it wins over ralronex.redis.command-timeout (2s,
        // not 3s). With use-ssl unset, SSL and peer verification are on. No connection is opened,
        // so the plain local Redis does not matter.
        runner.withPropertyValues("ralronex.redis.mode=STANDALONE", "spring.data.redis.timeout=2s", "ralronex.redis.command-timeout=3s").run(context -> {
            var client = context.getBean(LettuceConnectionFactory.class).getClientConfiguration();
            assertThat(client.getCommandTimeout()).isEqualTo(Duration.ofSeconds(2));
            assertThat(client.isUseSsl()).isTrue();
            assertThat(client.isVerifyPeer()).isTrue();
        });
        // Peer verification can be disabled on its own, and Spring's username and password reach
        // the standalone configuration.
        runner.withPropertyValues("ralronex.redis.mode=STANDALONE", "ralronex.redis.disable-peer-verification=true",
                "spring.data.redis.username=reader", "spring.data.redis.password=secret").run(context -> {
            var factory = context.getBean(LettuceConnectionFactory.class);
            assertThat(factory.getClientConfiguration().isVerifyPeer()).isFalse();
            assertThat(factory.getStandaloneConfiguration().getUsername()).isEqualTo("reader");
            assertThat(factory.getStandaloneConfiguration().getPassword().get()).isEqualTo("secret".toCharArray());
        });
    }

    @Test
    void clusterIsPooledWithConfiguredNodesOrHostPortAsSeed() {
        var cluster = runner.withPropertyValues("ralronex.redis.mode=CLUSTER", "ralronex.redis.cluster.pool-max-total=7",
                "ralronex.redis.cluster.pool-max-idle=6", "ralronex.redis.cluster.pool-min-idle=2", "ralronex.redis.cluster.test-on-borrow=false");
        // Explicit nodes become the cluster nodes as given, and the pool sizes and test-on-borrow
        // flag reach the pooling client configuration.
        cluster.withPropertyValues("ralronex.redis.cluster.nodes=node-a:7001,node-b:7002").run(context -> {
            var factory = context.getBean(LettuceConnectionFactory.class);
            var pool = ((LettucePoolingClientConfiguration) factory.getClientConfiguration()).getPoolConfig();
            assertThat(List.of(pool.getMaxTotal(), pool.getMaxIdle(), pool.getMinIdle())).containsExactly(7, 6, 2);
            assertThat(pool.getTestOnBorrow()).isFalse();
            assertThat(factory.getClusterConfiguration().getClusterNodes()).map(RedisNode::asString)
                    .containsExactlyInAnyOrder("node-a:7001", "node-b:7002");
        });
        // Without a nodes list, spring.data.redis.host with the default port 6379 is the only
        // seed, and the credentials are copied over.
        cluster.withPropertyValues("spring.data.redis.host=seed", "spring.data.redis.username=reader", "spring.data.redis.password=secret").run(context -> {
            var configuration = context.getBean(LettuceConnectionFactory.class).getClusterConfiguration();
            assertThat(configuration.getClusterNodes()).map(RedisNode::asString).containsExactly("seed:6379");
            assertThat(configuration.getUsername()).isEqualTo("reader");
            assertThat(configuration.getPassword().get()).isEqualTo("secret".toCharArray());
        });
    }

    @Test
    void noModeCreatesNoFactory() {
        // Neither a mode nor Spring's Redis auto-configuration is present: the context must still
        // start, just without any connection factory.
        new ApplicationContextRunner().withUserConfiguration(RedisBaseConfiguration.class).run(context ->
                assertThat(context).hasNotFailed().doesNotHaveBean(RedisConnectionFactory.class));
    }

    @Test
    void cacheStoresPrefixedKeysWithTtlCountsHitsAndClears() {
        cache("cache").run(context -> {
            var redis = cleanRedis(context, "cache");
            var service = context.getBean(LibraryService.class);
            // find counts its real calls, so "1#1" twice means the second call came from the
            // cache, and "2#2" means the third call ran the method.
            assertThat(List.of(service.find("1"), service.find("1"), service.find("2"))).containsExactly("1#1", "1#1", "2#2");
            // Keys take the form application:cache:key, and the value is stored as JSON text,
            // hence the quotes.
            assertThat(redis.opsForValue().get("cache:books:1")).isEqualTo("\"1#1\"");
            // Any TTL from 1 to 60 seconds shows that the 60s default was applied; the lower bound
            // rules out a key with no expiry.
            assertThat(redis.getExpire("cache:books:1")).isBetween(1L, 60L);

            var books = (RedisCache) context.getBean(CacheManager.class).getCache("books");
            // This matches the three calls above: one hit and two misses.
            assertThat(books.getStatistics().getHits()).isEqualTo(1);
            assertThat(books.getStatistics().getMisses()).isEqualTo(2);
            books.clear();
            assertThat(redis.keys("cache:books:*")).isEmpty();
        });
    }

    @Test
    void generatorBeansSetTheValueSerializerAndPerCacheTtl() {
        cache("generated")
                .withBean(CacheSerializerGenerator.class, () -> RedisSerializer::java)
                .withBean(CacheConfigurationGenerator.class, () -> defaults -> Map.of("books", defaults.entryTtl(Duration.ofSeconds(20))))
                .run(context -> {
                    var redis = cleanRedis(context, "generated");
                    context.getBean(LibraryService.class).find("1");
                    // The raw bytes are fetched through the connection because StringRedisTemplate
                    // would decode them as text; Java deserialization then proves that the
                    // serializer bean was used.
                    byte[] raw = redis.execute((RedisCallback<byte[]>) connection -> connection.stringCommands().get("generated:books:1".getBytes()));
                    assertThat(RedisSerializer.java().deserialize(raw)).isEqualTo("1#1");
                    // A TTL of at most 20 seconds shows that the per-cache TTL overrode the 60s
                    // default. The key still carries the application prefix, although the
                    // generator only set the TTL.
                    assertThat(redis.getExpire("generated:books:1")).isBetween(1L, 20L);
                });
    }

    @Test
    void autoScanFindsTheDeclaredCaches() {
        // Called directly: the unknown package and the space after the comma must not matter.
        var configurations = new ReflectionBasedCacheConfigurationGenerator("no.such.package, cachefixture", "scan", Duration.ofSeconds(42))
                .generate(RedisCacheConfiguration.defaultCacheConfig());
        // There is one name per declaring style: @Cacheable, @CachePut, @CacheEvict through its
        // value alias, and class-level @CacheConfig.
        assertThat(configurations).containsOnlyKeys("books", "authors", "loans", "configured");
        configurations.forEach((name, configuration) -> {
            assertThat(configuration.getKeyPrefixFor(name)).isEqualTo("scan:%s:".formatted(name));
            // A fixed TTL ignores key and value, so nulls are enough to read it.
            assertThat(configuration.getTtlFunction().getTimeToLive(null, null)).isEqualTo(Duration.ofSeconds(42));
        });

        // Through the context, the cache manager knows all four names before any cached method
        // runs.
        cache("scan").withPropertyValues("ralronex.redis.cache.auto-scan.enabled=true", "ralronex.redis.cache.auto-scan.base-packages=cachefixture")
                .run(context -> assertThat(context.getBean(CacheManager.class).getCacheNames())
                        .containsExactlyInAnyOrder("books", "authors", "loans", "configured"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void templatePrefixesKeysAndHashFieldsAndKeepsTypedValues() {
        standalone.withPropertyValues("spring.application.name=template", "ralronex.redis.template.enabled=true").run(context -> {
            var redis = cleanRedis(context, "template");
            RedisTemplate<String, Object> template = context.getBean("redisTemplate", RedisTemplate.class);
            var holiday = new Holiday("carnival", LocalDate.of(2027, 2, 9));
            template.opsForValue().set("holiday", holiday);
            template.opsForHash().put("days", "first", "monday");

            assertThat(template.opsForValue().get("holiday")).isEqualTo(holiday);
            // The stored value is JSON, with the date written as quoted ISO-8601 text rather than
            // a timestamp number.
            assertThat(redis.opsForValue().get("template:holiday")).contains("\"2027-02-09\"");
            // keys returns names without the prefix, even though the stored keys carry it.
            assertThat(template.keys("*")).containsExactlyInAnyOrder("holiday", "days");
            // Hash fields are prefixed too, so "first" is stored as "template:first".
            assertThat(redis.opsForHash().keys("template:days")).containsExactly("template:first");
        });
    }
}
