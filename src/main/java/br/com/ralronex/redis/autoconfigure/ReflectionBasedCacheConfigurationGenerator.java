/*
 * Collects every cache name declared through Spring's cache annotations in the configured packages
 * and gives each one the same settings: the passed defaults, with keys prefixed by application and
 * cache name, and the configured TTL. Method-level @Cacheable, @CachePut and @CacheEvict are read
 * first, then class-level @CacheConfig, and a name seen more than once keeps a single entry. Each
 * call builds a fresh map, ordered by first discovery.
 */
package br.com.ralronex.redis.autoconfigure;

import br.com.ralronex.redis.CacheConfigurationGenerator;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.data.redis.cache.RedisCacheConfiguration;

/**
 * Finds the cache names that Spring's cache annotations declare in the classes under the given
 * packages, so the cache manager knows those caches from the start.
 */
public class ReflectionBasedCacheConfigurationGenerator implements CacheConfigurationGenerator {

    private final String basePackages;
    private final String applicationName;
    private final Duration defaultTtl;

    public ReflectionBasedCacheConfigurationGenerator(String basePackages, String applicationName, Duration defaultTtl) {
        this.basePackages = basePackages;
        this.applicationName = applicationName;
        this.defaultTtl = defaultTtl;
    }

    @Override
    public Map<String, RedisCacheConfiguration> generate(RedisCacheConfiguration defaults) {
        // A comma-separated list is split and trimmed, so "no.such.package, cachefixture" scans
        // two prefixes, and a package with no classes just adds nothing.
        Object[] packages = Arrays.stream(basePackages.split(",")).map(String::trim).toArray();
        var reflections = new Reflections(packages, Scanners.MethodsAnnotated, Scanners.TypesAnnotated);

        // AnnotatedElementUtils resolves the value/cacheNames alias.
        Stream<String> methodNames = Stream.of(Cacheable.class, CachePut.class, CacheEvict.class)
                .flatMap(annotation -> reflections.getMethodsAnnotatedWith(annotation).stream()
                        .map(method -> AnnotatedElementUtils.findMergedAnnotationAttributes(method, annotation, false, false)))
                .flatMap(attributes -> Arrays.stream(attributes.getStringArray("cacheNames")));
        Stream<String> classNames = reflections.getTypesAnnotatedWith(CacheConfig.class, true).stream()
                .flatMap(type -> Arrays.stream(type.getAnnotation(CacheConfig.class).cacheNames()));

        Map<String, RedisCacheConfiguration> configurations = new LinkedHashMap<>();
        // Each distinct name, such as "books" with application "scan", gets keys starting
        // "scan:books:" and the fixed TTL; the with-methods return new configurations, so the
        // passed defaults stay unchanged.
        Stream.concat(methodNames, classNames).distinct().forEach(cacheName ->
                configurations.put(cacheName, defaults
                        .computePrefixWith(name -> "%s:%s:".formatted(applicationName, name))
                        .entryTtl(defaultTtl)));
        return configurations;
    }
}
