/*
 * Holds the single error string read from a service reply.
 */
package com.ellador.aitoytools.bean;

public class ErrorResult {

    private String error;

    public String getError() {
        return error;
    }
}
