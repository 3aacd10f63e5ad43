package com.dx.mobile.risk;

import java.lang.reflect.Method;

/**
 * Replaces, or drops by returning null, an exception thrown through a proxy invocation.
 */
public interface ProxyExceptionFilter {

    Throwable filter(Throwable throwable, Object proxy, Object target, Method method, Object[] args);
}
