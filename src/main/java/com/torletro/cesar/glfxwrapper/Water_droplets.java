/*
 * Reuses Evaporate's rendering unchanged; the only member is a constructor that passes the data
 * map through.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Water_droplets extends Evaporate{
    public Water_droplets(Map<String, Object> data){
        super(data);
    }
}
