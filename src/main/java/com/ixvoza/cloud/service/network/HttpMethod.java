/*
 * HTTP verbs NetworkEngine can send; executeRequest picks its httpEngine call by this value.
 */
package com.ixvoza.cloud.service.network;

public enum HttpMethod {
    GET, POST, DELETE
}
