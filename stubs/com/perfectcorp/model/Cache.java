// Stand-in for the vendor service SDK Cache (not rebuilt): a cached raw response, as a plain record.
package com.perfectcorp.model;

import java.util.Date;

public class Cache {
    /** A response that can be stored as a {@link Cache} record. */
    public interface Cacheable {
        /** The id the record is stored under. */
        String getCacheId();

        Cache toCache();
    }

    public String id;
    public String type;
    public Date lastModified;
    public String data;
}
