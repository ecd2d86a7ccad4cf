/*
 * Empty subclass that places the Beauty Circle WeChat entry activity under this app's package.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.wxapi;

public class WXEntryActivity extends com.perfectcorp.beautycircle.wxapi.WXEntryActivity {

}
