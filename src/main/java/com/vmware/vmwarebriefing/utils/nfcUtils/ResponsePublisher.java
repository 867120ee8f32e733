/*
 * Fans API results out to observers: callers register them, and each callback on this publisher is
 * passed on, in registration order, to every observer in the list. Because it implements the
 * interface it forwards, one publisher can be registered as an observer of another. Registration
 * keeps duplicates, so an observer added twice is called twice, and unregistering removes only its
 * first entry.
 */
package com.vmware.vmwarebriefing.utils.nfcUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Hands each result of an API call to every registered observer.
 */
public class ResponsePublisher<T extends BaseResponse> implements IResponsePublisher<T> {

    /**
     * Observers must not register or unregister from inside a callback: the for-each loops iterate
     * this ArrayList, and changing it mid-loop throws ConcurrentModificationException.
     */
    private final List<IResponsePublisher<T>> observers = new ArrayList<>();

    public void registerResponsePublisher(IResponsePublisher<T> observer) {
        observers.add(observer);
    }

    public void unregisterResponsePublisher(IResponsePublisher<T> observer) {
        observers.remove(observer);
    }

    public void unregisterAllResponsePublisher() {
        observers.clear();
    }

    @Override
    public void onSuccess(int requestType, Call call, T response) {
        for (IResponsePublisher<T> observer : observers) observer.onSuccess(requestType, call, response);
    }

    @Override
    public void onSuccess(int requestType, String tag, Call call, T response) {
        for (IResponsePublisher<T> observer : observers) observer.onSuccess(requestType, tag, call, response);
    }

    @Override
    public void onError(int requestType, Call call, Throwable throwable) {
        for (IResponsePublisher<T> observer : observers) observer.onError(requestType, call, throwable);
    }

    @Override
    public void onError(int requestType, Call call, Throwable throwable, String macId) {
        for (IResponsePublisher<T> observer : observers) observer.onError(requestType, call, throwable, macId);
    }

    @Override
    public void onUnauthorised(int requestType, Call call, T response) {
        for (IResponsePublisher<T> observer : observers) observer.onUnauthorised(requestType, call, response);
    }
}
