/*
 * Spring bean that is an HTTP-type java.net.Proxy, built once from the host name and port in
 * SocketProxyProperties.
 */
package com.chen.task.ws_collect;

import com.chen.task.ws_collect.setting.SocketProxyProperties;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SocketProxy extends Proxy {
    @Autowired
    public SocketProxy(SocketProxyProperties properties) {
        super(Type.HTTP, new InetSocketAddress(properties.getHostName(), properties.getPort()));
    }
}
