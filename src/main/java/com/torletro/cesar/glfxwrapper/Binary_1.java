/*
 * Adds nothing to Evaporate; the constructor only forwards its parameters.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Binary_1 extends Evaporate {

    public Binary_1(Map<String, Object> params) {
        super(params);
    }

}
