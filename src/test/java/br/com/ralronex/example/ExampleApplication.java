/*
 * Starts a small Spring Boot application with caching, cache auto-scan and the shared template all
 * switched on, exercises each once and prints what happened. A cached method on a service bean
 * shows hits and misses, a value object goes through the template and back, and the Redis keys
 * under the application's prefix are listed before the context closes.
 */
package br.com.ralronex.example;

import br.com.ralronex.redis.RedisBaseConfiguration;

import java.time.LocalDate;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * A Spring Boot application that brings in ralronex-redis and uses its cache manager and template
 * against the Redis on localhost:6379, prints what they did, then exits.
 */
@SpringBootApplication
@Import(RedisBaseConfiguration.class)
public class ExampleApplication {

    @Service
    public static class Squares {
        @Cacheable("squares")
        public int square(int number) {
            return number * number;
        }
    }

    /**
     * Lombok supplies equals, for comparing a value read back, and a no-argument constructor for
     * JSON deserialization.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Holiday {
        private String name;
        private LocalDate date;
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        try (var context = new SpringApplicationBuilder(ExampleApplication.class).properties(
                "spring.application.name=example",
                "ralronex.redis.mode=STANDALONE",
                "ralronex.redis.use-ssl=false",
                "ralronex.redis.cache.enabled=true",
                "ralronex.redis.cache.auto-scan.enabled=true",
                "ralronex.redis.template.enabled=true",
                "spring.main.banner-mode=off",
                "logging.level.root=warn").run(args)) {
            var cacheManager = context.getBean(CacheManager.class);
            System.out.println("caches at start: " + cacheManager.getCacheNames());
            var cache = (RedisCache) cacheManager.getCache("squares");
            // Clearing first stops values from an earlier run from turning the first square(4)
            // into a hit.
            cache.clear();
            var squares = context.getBean(Squares.class);
            // The calls must go through the bean, not a new Squares(), for @Cacheable to apply:
            // square(4) misses and stores 16, the second square(4) hits, and square(5) misses, so
            // the next line should report 1 hit and 2 misses.
            System.out.printf("square(4) = %d, square(4) = %d, square(5) = %d%n", squares.square(4), squares.square(4), squares.square(5));
            System.out.printf("squares: %d hits, %d misses%n", cache.getStatistics().getHits(), cache.getStatistics().getMisses());

            RedisTemplate<String, Object> template = context.getBean("redisTemplate", RedisTemplate.class);
            template.opsForValue().set("holiday", new Holiday("carnival", LocalDate.of(2027, 2, 9)));
            System.out.println("read back: " + template.opsForValue().get("holiday"));
            // Sorted so that the cache entries and the template's holiday key print in a stable
            // order.
            System.out.println("Redis keys: " + new TreeSet<>(context.getBean(StringRedisTemplate.class).keys("example:*")));
        }
    }
}
