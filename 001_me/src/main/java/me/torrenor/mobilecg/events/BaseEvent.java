/*
 * data starts null and changes only through setData, which subclass constructors call.
 */
package me.torrenor.mobilecg.events;

/**
 * An event that carries one piece of data of type T; subclasses fix T.
 */
public class BaseEvent<T> {
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
