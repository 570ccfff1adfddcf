package com.galdebex.vimo.model.activeservice;

/**
 * Base class for storing models of active services,
 * such as extensions and packages
 */

public class ActiveInfo {
}
