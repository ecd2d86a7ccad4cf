// Stands in for com.pf.common.annotation.JsonKeep of the vendor common library: marks a class or member whose names JSON
// (de)serialization needs, so that shrinking keeps them.
package com.pf.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface JsonKeep {
}
