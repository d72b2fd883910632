package com.zalvono.maintenance;

/**
 * Interface to test interface functionality.
 *
 */
public interface TestInterface {

}
