/*
 * Outcome posted to a task: either data with code SUCCESS, or null data with an error code.
 * ERROR_CANCEL, Integer.MAX_VALUE, is the marker that TaskExecutor turns into deliverCancel.
 */
package com.brivanix.kuaiya.remote.manager;

public class Result<T> {

    public final static int SUCCESS = 0;
    public final static int ERROR_CANCEL = Integer.MAX_VALUE;
    public final static int ERROR_ALL_FAILED = 1;

    public final T data;
    public int errorCode;

    private Result(T data) {
        this.data = data;
        this.errorCode = SUCCESS;
    }

    private Result(int errorCode) {
        this.data = null;
        this.errorCode = errorCode;
    }

    public static <T> Result<T> success(T data) {
        return new Result<T>(data);
    }

    public static <T> Result<T> error(int errorCode) {
        return new Result<T>(errorCode);
    }
}
