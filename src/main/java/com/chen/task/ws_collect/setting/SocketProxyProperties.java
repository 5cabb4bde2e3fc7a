package com.chen.task.ws_collect.setting;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The HTTP proxy that exchange connections go through when enabled, bound from socket-proxy.*.
 */
@Data
@Component
@ConfigurationProperties(prefix = "socket-proxy")
public class SocketProxyProperties {

    private Boolean enabled;

    private String hostName;

    private Integer port;
}
