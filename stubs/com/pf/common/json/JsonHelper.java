// Stands in for com.pf.common.json.JsonHelper of the vendor common library: the same helpers as com.pf.common.utility.JsonHelper.
package com.pf.common.json;

public final class JsonHelper extends com.pf.common.utility.JsonHelper {
    private JsonHelper() {
    }
}
