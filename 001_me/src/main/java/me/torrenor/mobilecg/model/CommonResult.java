/*
 * Generic over the payload type. The answer's other fields come from BaseResult, and data stays
 * null when the answer has no "data".
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.net.protocol.BaseResult;

/**
 * A server answer whose payload is under "data".
 */
@KeepAll
public class CommonResult<T> extends BaseResult {
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
