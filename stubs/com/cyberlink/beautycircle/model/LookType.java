// Stand-in for the social (beauty circle) SDK LookType (not rebuilt): a look category, as plain data.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class LookType extends Model {
    public Long id;
    public String name;
}
