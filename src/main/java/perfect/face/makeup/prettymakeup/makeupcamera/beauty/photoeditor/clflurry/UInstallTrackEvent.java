/*
 * Builds an analytics event named after a STATUS constant, with one parameter: the current
 * locale's country.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.common.utility.LocaleUtility;

import java.util.HashMap;
import java.util.Map;

public class UInstallTrackEvent extends AnalyticsEvent{

  public enum STATUS{
    UInstallTrack_Tile_Clicked,
    UInstallTrack_Installed,
    UInstallTrack_Uninstalled
  }

  public UInstallTrackEvent(STATUS status) {
    // The event name is the constant's identifier, such as "UInstallTrack_Installed".
    super(status.toString());
    Map<String, String> map = new HashMap<>();

    map.put("Country", LocaleUtility.getCurrentLocale().getCountry());
    setParams(map);
  }

}
