/*
 * Holds the skin-care status response, whose only own field is the last-modified time of the
 * skin-care list, 0 when the JSON omits it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare;

import com.pf.common.annotation.JsonKeep;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;

@JsonKeep
public final class SkinCareListResponse extends BaseResponse {
   private final long skincareListLastModified;

   public SkinCareListResponse() {
      this.skincareListLastModified = 0L;
   }

   public long getSkincareListLastModified() {
      return this.skincareListLastModified;
   }
}
