/*
 * Stand-in for the Nimbus SDK's NimException (the SDK is the maker's and no registry serves it).
 */
package com.brivedex.nimbus;

public class NimException extends Exception {

    public NimException(int code, String message) {
        super(message);
    }
}
