/*
 * Static logging facade. Each call is passed to one shared listener if one is set, and is dropped
 * silently otherwise, so anything logged before setListener is lost.
 */
package com.brivovik.contacts.log;

public class ContactsLog {

    /**
     * A null listener means no output, so setListener(null) turns logging off.
     */
    public static ContactsLogListener listener;

    public static void setListener(ContactsLogListener logListener){
        listener = logListener;
    }

    public static void method(Object viewController, String methodName) {
        if (listener != null) {
            listener.method(viewController, methodName);
        }
    }

    public static void data(Object data) {
        if (listener != null) {
            listener.data(data);
        }
    }

    /**
     * A String argument selects error(String), and any other object selects this overload.
     */
    public static void error(Object exception) {
        if (listener != null) {
            listener.error(exception);
        }
    }

    public static void error(String message) {
        if (listener != null) {
            listener.error(message);
        }
    }

    public static void message(String message) {
        if (listener != null) {
            listener.message(message);
        }
    }

}
