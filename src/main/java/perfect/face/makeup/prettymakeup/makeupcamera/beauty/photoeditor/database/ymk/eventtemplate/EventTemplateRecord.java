/*
 * Holds one event id and template GUID pair and turns it into ContentValues keyed by the
 * EventTemplate column names that EventTemplateDao reads and writes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate;

import android.content.ContentValues;

public class EventTemplateRecord {

    private final String eventId;
    private final String templateGuid;

    public EventTemplateRecord(String eventId, String templateGuid) {
        this.eventId = eventId;
        this.templateGuid = templateGuid;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("EventId", eventId);
        cv.put("TemplateGUID", templateGuid);
        return cv;
    }
}
