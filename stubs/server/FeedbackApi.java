// Part of the content server's stand-in (see ContentServer): the messages the app sends (the user's feedback, mailed
// as an HTML text to the receivers it names).
//
// Calls: sendMessage (sender, receivers ("receviers", as the app spells it), subject and text): the message is kept as
// a file of content/feedback (its time and a number name it), which holds what came; a message without a subject or
// a text, or without a receiver, is refused.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

final class FeedbackApi {
    static final String FEEDBACK = "feedback";

    private final Content content;
    private final AtomicLong received = new AtomicLong();

    private FeedbackApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        FeedbackApi api = new FeedbackApi(server.getContent());
        server.serve("sendMessage", api::send);
    }

    private Reply send(Request request) throws IOException {
        String subject = request.get("subject", "").trim();
        String text = request.get("text", "").trim();
        if (subject.isEmpty() || text.isEmpty() || request.list("receviers").isEmpty()) {
            return Reply.refused(400, "a message needs its receivers, a subject and a text");
        }
        Map<String, Object> message = new LinkedHashMap<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        message.put("received", format.format(new Date()));
        message.put("sender", request.get("sender", ""));
        message.put("receivers", request.list("receviers"));
        message.put("subject", subject);
        message.put("text", text);
        File folder = content.file(FEEDBACK);
        if (folder == null || !(folder.isDirectory() || folder.mkdirs())) {
            throw new IOException("cannot keep the message in " + folder);
        }
        String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "-"
                + received.incrementAndGet() + ".json";
        Files.write(new File(folder, name).toPath(), Json.write(message).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("messageId", name.substring(0, name.length() - ".json".length()));
        return Reply.ok(out);
    }
}
