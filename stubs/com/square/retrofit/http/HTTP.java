// Stand-in for the repackaged Retrofit's @HTTP: the method's request uses this HTTP method and path, with or without a body.
package com.square.retrofit.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HTTP {
    String method();

    String path();

    boolean hasBody();
}
