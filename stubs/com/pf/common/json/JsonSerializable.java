// Stands in for com.pf.common.json.JsonSerializable of the vendor common library: marks a class read and written as JSON.
package com.pf.common.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonSerializable {
}
