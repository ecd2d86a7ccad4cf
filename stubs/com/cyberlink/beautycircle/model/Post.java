// Stand-in for the social (beauty circle) SDK Post (not rebuilt): a post, as plain data.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class Post extends Model {
}
