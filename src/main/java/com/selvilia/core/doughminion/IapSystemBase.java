/*
 * Public class whose no-argument constructor sets up no state.
 */
package com.selvilia.core.doughminion;

public class IapSystemBase {

    public IapSystemBase() {

    }
}
