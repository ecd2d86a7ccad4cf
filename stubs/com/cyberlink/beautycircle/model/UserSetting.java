// Stand-in for the social (beauty circle) SDK UserSetting (not rebuilt): a user's privacy settings, as plain data.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class UserSetting extends Model {
    public Boolean messageNotFollowed;
    public Boolean autoFollow;
}
