/*
 * Builds the request for the notices published since a date, and the converter that turns the
 * server's reply into a NoticeListResponse. dateRangeRequest captures its arguments and builds the
 * URL only when get() runs: the common parameters first, then the language, the UTC start date,
 * the offset and the limit. A fresh UrlBuilder and formatter are made on every get() call, so
 * nothing is shared between calls.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.NoticeListResponse;

/**
 * The notices published since a date, a page at a time.
 */
public final class DateRangeRequests {
    /**
     * No instances: the class only holds static factories.
     */
    private DateRangeRequests() {
    }

    /**
     * The page of notices from the one-based offset, of at most limit notices, published since the
     * start date (sent as "beginDate", UTC, yyyy-MM-dd HH:mm:ss).
     */
    public static UrlProvider dateRangeRequest(final Date start, final int offset, final int limit) {
        // start, offset and limit are captured here, and start is formatted only when get() runs,
        // so the date is read at that moment.
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getNoticeUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);
                // Made per call because SimpleDateFormat is not thread-safe. Locale.US keeps the
                // digits ASCII whatever the device locale is.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // The local time is shifted to UTC: a start at 08:00 in a UTC+8 zone is sent as
                // 00:00:00 of the same day.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                urlBuilder.addParameter("lang", Value.getLanguage());
                urlBuilder.addParameter("beginDate", format.format(start));
                urlBuilder.addParameter("offset", String.valueOf(offset));
                urlBuilder.addParameter("limit", String.valueOf(limit));
                return urlBuilder;
            }
        };
    }

    /**
     * A converter for the notice list replies.
     */
    public static ResponseConverter<NoticeListResponse> dateRangeConverter() {
        return new ResponseConverter<NoticeListResponse>() {
            @Override
            public NoticeListResponse convert(String response) {
                try {
                    return new NoticeListResponse(response);
                } catch (Exception e) {
                    // Any parse failure, such as malformed JSON, becomes an unchecked
                    // IllegalStateException carrying the cause, since convert declares no checked
                    // exceptions.
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
