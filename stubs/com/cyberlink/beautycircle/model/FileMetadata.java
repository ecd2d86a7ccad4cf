// Stand-in for the social (beauty circle) SDK FileMetadata (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class FileMetadata extends Model {
}
