package com.vmware.vcac.platform.rest.client;

import java.net.URI;

import org.springframework.web.client.RestTemplate;

/**
 * Gives the means to call a REST server.
 */
public interface RestClientFactory {

    /**
     * @return the base URI of the server
     */
    URI getUri();

    /**
     * @return a template that can call the server
     */
    RestTemplate getRestTemplate();
}
