/*
 * Parses an events response into a map from event ID to Event. The constructor parses through
 * BaseResponse2 and builds the map only on an OK status; otherwise the map stays empty.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.EventUnit.Event;

public class EventsResponse extends BaseResponse2 {
    private final Map<String, Event> events = new HashMap<>();

    public EventsResponse(final String rspStr) throws IOException, JSONException {
        super(rspStr);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        events.putAll(parseEvents(json));
    }

    public Map<String, Event> getEvents() {
        return events;
    }

    private static Map<String, Event> parseEvents(final JSONObject json) {

        final Map<String, Event> events = new HashMap<>();
        try {
            // A missing results array throws here; the catch logs it and an empty map is returned.
            final JSONArray jArray = json.getJSONArray("results");
            for (int i = 0; i < jArray.length(); i++) {
                final Event event = new Event((JSONObject) jArray.get(i));

                // Keyed by event ID, so a later event with the same ID replaces an earlier one.
                // For example, two entries with ID a give one map entry holding the second.
                events.put(event.getEventId(), event);
            }
        } catch (final JSONException e) {
            // A JSONException part way through keeps the events already put.
            Log.e("GetEventsResponse", "parse json exception", e);
        }
        return events;
    }
}
