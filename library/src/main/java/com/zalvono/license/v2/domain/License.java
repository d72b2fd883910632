package com.zalvono.license.v2.domain;

/**
 * A licence, as handed to the application's licence validator. The callers read none of its contents, so it holds
 * none.
 */
public class License {
}
