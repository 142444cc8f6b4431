/*
 * Holds Spring Boot settings bound from keys under ralronex.redis: the connection mode, timeouts
 * and SSL flags at the top level, plus nested cache, cluster pool and template groups. Lombok
 * @Data generates the getters and setters the binder uses. The nested groups are created up front,
 * so their defaults still apply when none of their keys are set.
 */
package br.com.ralronex.redis;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * Binds keys under ralronex.redis; field defaults apply to absent keys.
 */
@Data
@ConfigurationProperties(prefix = "ralronex.redis")
@Validated
public class RalronexRedisProperties {
    /**
     * Mode has no default, so it stays null unless it is configured.
     */
    private RedisMode mode;
    private Duration commandTimeout = Duration.ofSeconds(10);
    private Duration shutdownTimeout = Duration.ofMillis(100);
    /**
     * SSL is on by default, and disablePeerVerification is off by default.
     */
    private Boolean useSsl = Boolean.TRUE;
    private Boolean disablePeerVerification = Boolean.FALSE;
    private CacheConfiguration cache = new CacheConfiguration();
    private ClusterConfiguration cluster = new ClusterConfiguration();
    private TemplateConfiguration template = new TemplateConfiguration();

    @Data
    public static class CacheConfiguration {
        private Boolean enabled = Boolean.FALSE;
        private Duration defaultTtl = Duration.ofMinutes(10);
        private Integer batchSize = 1000;
        private AutoScanConfiguration autoScan = new AutoScanConfiguration();
    }

    @Data
    public static class AutoScanConfiguration {
        private Boolean enabled = Boolean.FALSE;
        /**
         * No default is set, so this stays null when the key is absent.
         */
        private String basePackages;
    }

    @Data
    public static class ClusterConfiguration {
        /**
         * No constraint annotations are declared on these pool sizes, so any bound values are kept
         * as given.
         */
        private Integer poolMaxTotal = 20;
        private Integer poolMaxIdle = 10;
        private Integer poolMinIdle = 5;
        private Boolean testOnBorrow = Boolean.TRUE;
        /**
         * Starts as an empty list rather than null when no nodes are configured.
         */
        private List<String> nodes = new ArrayList<>();
    }

    @Data
    public static class TemplateConfiguration {
        private Boolean enabled = Boolean.FALSE;
    }
}
