/*
 * Listener type that is also an AdRequest2, so initAd accepts it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad;

public interface AdListener2 extends AdInitParams.AdRequest2
{}
