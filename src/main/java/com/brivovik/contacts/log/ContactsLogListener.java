/*
 * Callbacks that receive what ContactsLog passes on: method traces, data, errors and plain
 * messages.
 */
package com.brivovik.contacts.log;

public interface ContactsLogListener {
    public void method(Object viewController, String methodName);

    public void data(Object data);

    public void error(Object exception);

    public void error(String message);

    public void message(String message);
}
