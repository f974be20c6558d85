/*
 * Creates one instance at class load; the private constructor blocks construction elsewhere.
 */
package com.selvilia.core.doughminion;

class IapManager {
    private static final IapManager ourInstance = new IapManager();

    private IapManager() {
    }

}
